/*
 * Shows dialog 2 for an item without looked-up tags: it closes dialog 3 and the progress
 * indicator, resets the lookup state, and fills the track-info fields from the item's title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev455392.app959679;

final class Audio520512$18 implements Runnable {

    final Audio520512 activity;
    final AudioItem item;

    Audio520512$18(Audio520512 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
