package com.mivorio.dev455392.app959679;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the ID3 tags (artist, album, year) at the start of a remote audio file. */
public class RemoteMetadataTask extends AsyncLoadTask<String, TrackInfo> {
    private final InfoCallback callback;

    public RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(String url) throws LoadException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() / 100 != 2)
                    throw new LoadException(connection.getResponseCode() + " " + connection.getResponseMessage(), ERROR_HTTP);
                return AssetMetadataTask.readTags(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new LoadException(String.valueOf(e.getMessage()), ERROR_IO);
        }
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
