package com.mivorio.dev455392.app959679;

final class Audio520512$17 implements InfoCallback {

    final Audio520512 audio;
    final AudioItem item;

    Audio520512$17(Audio520512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year
        // instead of keeping stale values.
        audio.removeDialog(3);
        audio.dismissTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here the state is reset after the views are updated. Audio520512$18 does it before.
        audio.resetTrackInfoState();
        audio.showDialog(2);
    }

    /** The tags could not be read: the error result class tells the user. */
    @Override
    public final void onError(String text, int code) {
        new Audio520512$19(audio).run();
    }
}
