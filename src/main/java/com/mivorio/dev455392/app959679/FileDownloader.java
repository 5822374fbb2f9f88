/*
 * Runs queued download requests one at a time on a worker thread and reports each stage through
 * local broadcasts. Each request names a source URL and a destination file or folder.
 * onHandleIntent hands these to downloadFile, which holds a Wi-Fi lock while FileFetcher.fetch
 * writes the file and feeds progress to a DownloadProgressListener. onStartCommand reads CANCEL
 * intents on the main thread as they arrive, so it can flag the running download through shared
 * volatile fields instead of waiting in the queue. Each broadcast copies the request's extras,
 * which lets receivers match replies to requests.
 */
package com.mivorio.dev455392.app959679;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * These identify the download now running. onStartCommand reads them on the main thread to
     * decide whether a CANCEL applies, which is why they are volatile.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy and reset at the start of each download;
     * onHandleIntent checks it after the fetch returns.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, and each broadcast method needs it to be set first.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download so that a cancel can also reach the fetch in progress.
     */
    volatile DownloadProgressListener progressListener;
    
    /**
     * Relays FileFetcher progress as PROGRESS broadcasts and carries the cancel request into the
     * fetch.
     */
    private final class DownloadProgressListener implements FileFetcher.TransferListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Written on the main thread by onStartCommand or onDestroy and read on the fetching
         * thread.
         */
        volatile boolean cancelRequested;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Receives the byte count so far. It broadcasts progress only while no cancel is set and
         * returns the cancel flag, so no PROGRESS goes out once a cancel is set.
         */
        @Override
        public final boolean isCancelled(long bytesDownloaded) {
            if (!cancelRequested) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
            }
            return cancelRequested;
        }

        /**
         * Example: a 100 MiB total gives 5,242,880 bytes. A 10 MiB total gives 524,288, so the
         * 2,097,152 floor applies, as it does while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total bytes to download, but no less than 2 MB
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    public FileDownloader() {
        // Names the worker thread that IntentService creates.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // A CANCEL has to be read here on arrival, because queued intents wait until the
                // running download ends.
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side disables this check; otherwise an older cancel is
                    // ignored. Example: with a running timestamp of 500, a cancel tagged 400 does
                    // nothing, while 500 or 600 stops it.
                    boolean timestampMatches = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                    // A cancel without FROM_URI stops whatever is running; otherwise its URI must
                    // be non-empty and equal the running sourceUrl.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUrl) && timestampMatches) {
                        // Only the running download stops; onHandleIntent reports it CANCELLED
                        // and the queued ones run after it.
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelRequested = true;
                    }
                }
            }
        }
        // Each intent, CANCEL included, still goes to the queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a fetch that is still running when the service is destroyed.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelRequested = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Published before the fetch so that CANCEL intents arriving meanwhile can match it.
        sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Clears a flag left over from an earlier cancelled download.
        cancelled = false;
        String destinationFolder = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUrl != null && destinationFolder != null) {
            File downloaded = downloadFile(sourceUrl, destinationFolder, acceptType, unacceptableTypes, overwrite, intent);
            // Checked even when the fetch failed, so a cancelled download always sends CANCELLED.
            // A null file otherwise means an ERROR was already broadcast, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(sourceUrl, intent);
            } else {
                if (downloaded != null) {
                    broadcastCompletion(sourceUrl, downloaded.getAbsolutePath(), intent);
                }
            }
        } else {
            // sourceUrl may be null here, and the error still goes out with whatever extras the
            // request carried.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the file written, or the existing file when overwriting is off, or null after an
     * IOException has been broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String pathTo, String acceptType, Collection<String> unacceptableMimeTypes, boolean overwriteExistingFile, Intent originalIntent) {
        if (fromUri == null || pathTo == null)
            return null;

        File dest = new File(pathTo);
        // A folder target gets a file name guessed from the URL; any other path is used as the
        // file itself.
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }
        if (!overwriteExistingFile) {
            // Skips the download entirely, and onHandleIntent then reports the existing file as
            // DOWNLOADED.
            if (dest.exists())
                return dest;
        }
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // Because the lock is not reference counted, the single release in finally frees
                // it.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, dest.getAbsolutePath(), originalIntent);

            // Gets a copy of the request so that its extras ride along on each PROGRESS broadcast.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, dest, acceptType, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // isHeld covers the case where acquire threw.
            if (wl != null && wl.isHeld())
                wl.release();
        }
        return dest;
    }

    /**
     * Like the other broadcast methods, this copies the request's extras first and then sets its
     * own keys, so its values override same-named ones from the request.
     */
    Intent broadcastProgress(String src, long bytes, long total, Intent originalIntent) {
        Intent dl = new Intent();
        dl.setAction(ACTION_PROGRESS);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            dl.putExtras(originalIntent.getExtras());
        dl.putExtra(EXTRA_FROM_URI, src);
        dl.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        dl.putExtra(EXTRA_TOTAL_BYTES, total);
        localBroadcastManager.sendBroadcast(dl);
        return dl;
    }

    Intent broadcastCancelled(String src, Intent originalIntent) {
        Intent dl = new Intent();
        dl.setAction(ACTION_CANCELLED);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            dl.putExtras(originalIntent.getExtras());
        dl.putExtra(EXTRA_FROM_URI, src);
        localBroadcastManager.sendBroadcast(dl);
        return dl;
    }

    Intent broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent dl = new Intent();
        dl.setAction(ACTION_ERROR);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            dl.putExtras(originalIntent);
        dl.putExtra(EXTRA_FROM_URI, uri);
        dl.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(dl);
        return dl;
    }

    Intent broadcastDownloading(String src, String dest, Intent originalIntent) {
        Intent dl = new Intent();
        dl.setAction(ACTION_DOWNLOADING);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            dl.putExtras(originalIntent.getExtras());
        dl.putExtra(EXTRA_FROM_URI, src);
        // Example: a request whose TO_PATH is a folder gets back the resolved file path inside
        // that folder.
        dl.putExtra(EXTRA_TO_PATH, dest);
        localBroadcastManager.sendBroadcast(dl);
        return dl;
    }

    Intent broadcastCompletion(String src, String filename, Intent originalIntent) {
        Intent dl = new Intent();
        dl.setAction(ACTION_DOWNLOADED);
        dl.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            dl.putExtras(originalIntent.getExtras());
        dl.putExtra(EXTRA_FROM_URI, src);
        dl.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(dl);
        return dl;
    }

    /**
     * Actions of the outgoing local broadcasts; ACTION_CANCEL is the only incoming request action.
     */
    public static final String ACTION_PROGRESS = "com.mivorio.dev455392.app959679.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_ERROR = "com.mivorio.dev455392.app959679.FileDownloader.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev455392.app959679.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev455392.app959679.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev455392.app959679.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app959679.FileDownloader.action.CANCEL";
    /**
     * Keys shared by requests and broadcasts. EXTRA_TIMESTAMP tags a request so that a CANCEL can
     * tell which download it targets.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app959679.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app959679.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app959679.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app959679.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app959679.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app959679.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app959679.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app959679.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app959679.extra.ERROR_MESSAGE";
    
}
