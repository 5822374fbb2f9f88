package com.mivorio.dev455392.app959679;

/** One track's entry in the audio cache. */
public class CacheItem {
    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    /** The cached file is kept, and played instead of the remote one. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    /** Where playback of the track was left, in ms. */
    public int progress;

    /** An entry for a track the cache doesn't know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
