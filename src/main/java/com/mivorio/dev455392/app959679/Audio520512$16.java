package com.mivorio.dev455392.app959679;

final class Audio520512$16 implements LiveMetadataTask.Callback {

    final Audio520512 audio;
    final AudioItem item;

    Audio520512$16(Audio520512 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StationInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -3 and -1 keep the error text in lastBadHtml. Every other status is
        // ignored.
        if((status == -3) || (status == -1)) {
            audio.lastBadHtml = error;
        }
    }
}
