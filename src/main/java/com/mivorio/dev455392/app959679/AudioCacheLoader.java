/*
 * Runs on the IntentService worker thread, one intent at a time. It reads a cache map from the
 * app's private file with AudioCacheMap.load and registers it with AudioCacheService under the
 * same file name, so later lookups by that name find it. It then reports the outcome by local
 * broadcast.
 */
package com.mivorio.dev455392.app959679;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name; answers LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.PREFIX + "extra.FILENAME");
        String result;
        try {
            // load runs before register, so in either failure case nothing is registered and any
            // earlier map under that name stays. A missing file is reported as FILE_NOT_FOUND,
            // apart from other read errors.
            AudioCacheService.register(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The merge flag is only echoed back, and it is false when the request did not carry it.
        String mergeAndDelete = AudioCacheSaver.PREFIX + "extra.MERGE_AND_DELETE";
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AudioCacheSaver.PREFIX + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.PREFIX + "extra.FILENAME", fileName)
                .putExtra(mergeAndDelete, intent.getBooleanExtra(mergeAndDelete, false)));
    }
}
