package com.mivorio.dev455392.app959679;

/** Told, on the main thread, the tags an AssetMetadataTask or RemoteMetadataTask read, or why it could not. */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);

    /** code is one of AsyncLoadTask's ERROR_ codes. */
    void onError(String text, int code);
}
