/*
 * Handles a track-info lookup for one AudioItem: a result fills the activity's track-info fields
 * from the item and the returned tags, refreshes the views and shows dialog 2, while an error is
 * passed on to Audio520512$19.
 */
package com.mivorio.dev455392.app959679;

final class Audio520512$17 implements InfoCallback {

    final Audio520512 activity;
    final AudioItem item;

    Audio520512$17(Audio520512 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so that values
        // from an earlier lookup are not shown.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }

    /** The tags could not be read: the error result class tells the user. */
    @Override
    public final void onError(String text, int code) {
        new Audio520512$19(activity).run();
    }
}
