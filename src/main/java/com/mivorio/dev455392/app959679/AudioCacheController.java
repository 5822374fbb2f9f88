package com.mivorio.dev455392.app959679;

import android.app.PendingIntent;

/** What the screens ask of the audio cache. */
public interface AudioCacheController {
    /** Told of each change of an item's state, by the item's key (its URL). */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getItem(String url);

    String getItemPath(String url);

    /** The cache has an entry for the URL. */
    boolean isDownloaded(String url);

    /** The cache holds a file for the URL. */
    boolean isInCache(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    void setItemPinned(String url, boolean pinned);

    void setCurrentFile(String audioFileName);

    void setItemStatus(String url, CacheItem.CacheState status);

    void setItemProgress(String url, int progress);

    void loadFileIfNeeded(String audioFileName);
}
