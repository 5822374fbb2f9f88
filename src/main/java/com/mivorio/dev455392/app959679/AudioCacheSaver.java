/*
 * Saves a map that another component has registered with AudioCacheService under the file name. It
 * never loads one, so an unregistered name reports ERROR without touching the file. Each intent is
 * handled on the worker thread while a foreground notification shows, then the result is broadcast
 * locally with the file name.
 */
package com.mivorio.dev455392.app959679;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache map registered under FILENAME to that private file; answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    /**
     * The shared prefix of the cache services' extra keys and broadcast actions.
     */
    static final String PREFIX = "com.mivorio.dev455392.app959679.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A cache service started in the foreground says so while it writes a cache file. */
    static void startSavingInForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(service.getString(R.string.status_saving_cache)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startSavingInForeground(this);
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.lookup(fileName);
        // The result stays ERROR when nothing is registered under the name or the save throws.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", fileName));
        // true removes the notification after each intent, so it shows only while a save runs.
        stopForeground(true);
    }
}
