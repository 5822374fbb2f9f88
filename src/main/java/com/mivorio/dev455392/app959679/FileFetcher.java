package com.mivorio.dev455392.app959679;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, in buffers of the listener's size, asking the listener after
 * each buffer whether to stop.
 */
public final class FileFetcher {

    public interface TransferListener {
        /** Called after each buffer with the bytes so far; true stops the transfer. */
        boolean isCancelled(long bytesDownloaded);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /** Opens fromUrl; a reply other than 2xx is an IOException that names its status. */
    static HttpURLConnection connect(String fromUrl, String acceptType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        if (acceptType != null)
            connection.setRequestProperty("Accept", acceptType);
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            IOException failure = new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
            connection.disconnect();
            throw failure;
        }
        return connection;
    }

    /**
     * GETs fromUrl into dest. A response whose MIME type is in unacceptableMimeTypes is refused with
     * an IOException; a cancelled or failed transfer leaves no file behind.
     */
    public static void fetch(String fromUrl, File dest, String acceptType, Collection<String> unacceptableMimeTypes,
                             TransferListener listener) throws IOException {
        HttpURLConnection connection = connect(fromUrl, acceptType);
        try {
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
            listener.setTotalBytes(connection.getContentLengthLong());
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[Math.max(1, listener.getBufferSize())];
                long total = 0;
                while (true) {
                    int filled = 0;
                    int n = 0;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0)
                        filled += n;
                    out.write(buffer, 0, filled);
                    total += filled;
                    if (listener.isCancelled(total))
                        break;
                    if (n < 0) {
                        complete = true;
                        break;
                    }
                }
            } finally {
                if (!complete)
                    dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
