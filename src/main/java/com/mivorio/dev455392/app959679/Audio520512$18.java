package com.mivorio.dev455392.app959679;

final class Audio520512$18 implements Runnable {

    final Audio520512 audio;
    final AudioItem item;

    Audio520512$18(Audio520512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: only the item's own title and description are
        // shown.
        audio.removeDialog(3);
        audio.dismissTrackInfoProgress();
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
