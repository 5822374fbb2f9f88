package com.mivorio.dev455392.app959679;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads the status page of a live item's station, at the root of its stream's server. */
public class LiveMetadataTask extends AsyncLoadTask<String, StationInfo> {
    /** Told, on the main thread, the station's status, or why it could not be read and then StationInfo.empty(). */
    public interface Callback {
        void onResult(StationInfo info);

        /** code is one of AsyncLoadTask's ERROR_ codes. */
        void onError(String text, int code);
    }

    private final Callback callback;

    public LiveMetadataTask(Callback callback) {
        this.callback = callback;
    }

    /** The status page of the station that serves a stream URL. */
    static String statusUrl(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
    }

    @Override
    protected StationInfo load(String streamUrl) throws LoadException {
        String page;
        try {
            page = fetch(statusUrl(streamUrl), LiveMetadataTask::read);
        } catch (IOException e) {
            throw new LoadException(String.valueOf(e.getMessage()), ERROR_IO);
        }
        StationInfo info = StationInfo.parse(page);
        if (info == null)
            throw new LoadException(page, ERROR_BAD_CONTENT);
        return info;
    }

    static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0 && out.size() < 65536; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void onLoaded(StationInfo info) {
        callback.onResult(info);
    }

    /** A station that can't be read is told as the error, then as no station info. */
    @Override
    protected void onFailed(String text, int code) {
        callback.onError(text, code);
        callback.onResult(StationInfo.empty());
    }
}
