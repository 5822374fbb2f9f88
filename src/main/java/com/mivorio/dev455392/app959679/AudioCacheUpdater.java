/*
 * Marks one entry of a named cache file as downloaded. It uses the map registered under that name
 * if there is one, else loads it from disk, else starts an empty map. It then sets the path, pins
 * the entry, sets DOWNLOADED and saves. The result broadcast carries back every extra of the
 * request.
 */
package com.mivorio.dev455392.app959679;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the downloaded file PATH of KEY in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, and saves it; answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startSavingInForeground(this);
        String prefix = AudioCacheSaver.PREFIX;
        String fileName = intent.getStringExtra(prefix + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(prefix + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.lookup(fileName);
            if (map == null) {
                try {
                    // A map loaded here is not registered, so it is dropped after the save. A
                    // corrupt file throws IOException and ends as ERROR without being overwritten.
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException none) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(prefix + "extra.PATH"));
            map.setPinned(key, true);
            // setStatus notifies the map's statusCallback when one is set, which a map loaded here
            // never has.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(prefix + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
        stopForeground(true);
    }
}
