package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/** The caching settings, read from the app's default preferences, and the cache's storage. */
public final class CachePreferences {
    public static final String KEY_CACHING_ENABLED = "caching_enabled";
    public static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";

    private static Context context;

    private CachePreferences() {
    }

    /** Called once as the app starts. */
    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Downloaded tracks are kept and played from the cache (default on). */
    public static boolean isCachingEnabled() {
        return preferences().getBoolean(KEY_CACHING_ENABLED, true);
    }

    /** Downloads left queued are started again (default on). */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    /** The shared storage that holds the cache is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getDirectory() != null;
    }

    /** The folder of the cached files. */
    static File getDirectory() {
        File music = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return music == null ? null : new File(music, "audio_cache");
    }
}
