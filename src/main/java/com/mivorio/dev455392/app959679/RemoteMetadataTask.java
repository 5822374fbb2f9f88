package com.mivorio.dev455392.app959679;

/** Reads the ID3 tags (artist, album, year) at the start of a remote audio file. */
public class RemoteMetadataTask extends AsyncLoadTask<String, TrackInfo> {
    private final InfoCallback callback;

    public RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(String url) throws LoadException {
        return fetch(url, AssetMetadataTask::readTags);
    }

    @Override
    protected void onLoaded(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    @Override
    protected void onFailed(String text, int code) {
        callback.onError(text, code);
    }
}
