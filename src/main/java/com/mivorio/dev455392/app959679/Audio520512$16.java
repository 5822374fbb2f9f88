package com.mivorio.dev455392.app959679;

final class Audio520512$16 implements LiveMetadataTask.Callback {

    final Audio520512 activity;
    final AudioItem item;

    Audio520512$16(Audio520512 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StationInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int status) {
        // Only HTTP and bad-content errors keep the error text in lastBadHtml. Every other status
        // is ignored.
        if((status == AsyncLoadTask.ERROR_HTTP) || (status == AsyncLoadTask.ERROR_BAD_CONTENT)) {
            activity.lastBadHtml = error;
        }
    }
}
