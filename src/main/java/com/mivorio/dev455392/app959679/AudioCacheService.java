/*
 * Keeps the in-memory cache map of audio downloads for the audio file that is current, and runs
 * saving, loading, downloading and cross-file updates through separate worker services. Requests
 * arrive through onStartCommand actions or the controller methods; each starts a worker with an
 * intent. Four inner receivers, registered on the local broadcast manager in onCreate, take the
 * workers' result broadcasts, update the live map and counters, and re-announce outcomes under
 * this service's own AudioCache broadcast actions. A static registry maps audio file names to
 * cache maps, so a map can be handed to a worker by name alone. savingFileName, loadingFileName
 * and pendingFileName order save and load of the same file; activeDownloads and pendingDownloads
 * decide when to leave the foreground; lastUpdateTime against lastSaveTime decides whether a save
 * is due.
 */
package com.mivorio.dev455392.app959679;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev455392.app959679.CacheItem.CacheState;
import com.mivorio.dev455392.app959679.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements AudioCacheController
{
    /**
     * Name of the audio file whose map is live. Downloader events compare against it to set
     * isCurrent, and download and cancel intents carry it. It stays empty until setCurrentFile or
     * switchCache assigns a name.
     */
    private String currentFileName = "";

    /**
     * Static, so the name-to-map table is shared by all instances and outlives one service
     * instance; register creates it lazily on first use. ConcurrentHashMap accepts no null key or
     * value, which is why register turns a null map into a removal.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * File whose save is in flight. startSave sets it and refuses a second save of the same name
     * while it is set; the saver receiver clears it on any outcome, and results for other names
     * are ignored.
     */
    private String savingFileName;
    /**
     * File handed to AudioCacheLoader by loadFile. A repeat request for the same name is dropped
     * while it is set, and the loader receiver clears it on LOADED, CANCELLED or an error.
     */
    private String loadingFileName;
    /**
     * One deferred load, asked for while that same file was being saved. The saver receiver starts
     * it once the save ends, whatever the outcome; a later deferral overwrites an earlier one.
     */
    private String pendingFileName = "";
    /**
     * Given to every map this service creates or adopts, so each delete result from a map becomes
     * either a DELETED broadcast or an ERROR broadcast carrying the formatted
     * unable_to_delete_file text.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleted( String key, String path, boolean success )
        {
            if (success)
            {
                AudioCacheService.this.sendDeleted( key, path );
            }
            else
            {
                AudioCacheService.this.sendFileError( key,
                        AudioCacheService.this.getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };
    /**
     * Live map. It is replaced in onCreate when null or EMPTY, swapped by switchCache and by the
     * merge-and-delete load, and set to null in onDestroy; every controller method checks it for
     * null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( deleteCallback );

    /**
     * Stores or drops the map for a file name; a null or empty name does nothing. Example:
     * register("x", m) then register("x", null) leaves no entry for "x".
     */
    public static void register(String audioFileName, AudioCacheMap cacheMap)
    {
        if (audioFileName != null && audioFileName.length() > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheRegistry != null)
            {
                if (cacheMap != null)
                {
                    cacheRegistry.put( audioFileName, cacheMap );
                }
                else
                {
                    cacheRegistry.remove( audioFileName );
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and when register has never run, so callers must treat
     * null as "no map yet".
     */
    public static AudioCacheMap lookup( String audioFileName )
    {
        if (audioFileName != null && audioFileName.length() > 0)
        {
            if (cacheRegistry != null)
            {
                return cacheRegistry.get( audioFileName );
            }
        }
        return null;
    }

    /**
     * Starts a save of the live map under currentFileName only when a status change came after the
     * last successful save. startSave ignores an empty currentFileName, so nothing is written
     * before a file is chosen.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSave( currentFileName, cacheMap );
        }
    }

    /**
     * Handles outcomes of saves started by startSave. Each outcome is acted on only when its
     * FILENAME matches savingFileName; each one clears savingFileName and then runs any load that
     * was deferred while the save was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev455392.app959679.AudioCacheSaver.broadcast.SAVED".equals( action ))
            {
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
                if (fileName != null && fileName.equals( savingFileName ))
                {
                    // Only a successful save advances lastSaveTime; after CANCELLED or ERROR,
                    // hasChanged stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    sendSaved( fileName );
                    // Cleared before loadFile runs: loadFile defers again whenever the name still
                    // equals savingFileName, so keeping the old value would stall the pending
                    // load.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
            {
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
                if (fileName != null && fileName.equals( savingFileName ))
                {
                    sendCancelled( fileName );
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.AudioCacheSaver.broadcast.ERROR".equals( action ))
            {
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
                if (fileName != null && fileName.equals( savingFileName ))
                {
                    sendGenericError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile( pendingFileName );
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of two kinds of load, told apart by the MERGE_AND_DELETE extra: normal
     * loads started by loadFile, which track loadingFileName, and background merge loads started
     * by loadFileIfNeeded, which do not.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            String fileName;
            if ("com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.LOADED".equals( action ))
            {
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
                if (fileName != null && fileName.length() > 0)
                {
                    // Merge path: the loaded map of another file is folded together with the live
                    // one and becomes live; then that file's stored cache is deleted and the file
                    // is marked not found, so loadFileIfNeeded never loads it again.
                    if (intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.MERGE_AND_DELETE", false ))
                    {
                        boolean doDelete = false;
                        // A merge load of the file that is already current does nothing and sends
                        // no LOADED broadcast.
                        if (!fileName.equals( currentFileName ))
                        {
                            AudioCacheMap otherMap = lookup( fileName );
                            if (otherMap != null)
                            {
                                // The adopted map takes this service's callbacks, so its status
                                // changes and deletes are broadcast like the live map's.
                                otherMap.deleteCallback = deleteCallback;
                                otherMap.statusCallback = statusCallback;
                                if (otherMap != cacheMap && cacheMap != null)
                                {
                                    // The live map's entries go into the loaded map, not the other
                                    // way round; the loaded object is the one kept. The identity
                                    // check avoids merging a map into itself.
                                    otherMap.merge( cacheMap );
                                }
                                cacheMap = otherMap;
                                // Registered under the current file's name, so the merged map now
                                // belongs to the current file; the other file's registry entry is
                                // removed below.
                                AudioCacheService.register( currentFileName, cacheMap );
                                final File cacheFile = getFileStreamPath( fileName );
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    // The delete result is ignored; the not-found mark and
                                    // registry removal below happen whether or not the file is
                                    // removed.
                                    new FileDeleteTask( new FileDeleteCallback()
                                    {
                                        @Override
                                        public void onResult( boolean success )
                                        {
                                        }
                                    } ).execute( path );
                                }
                                markNotFound( AudioCacheService.this, fileName );
                                if (fileName != null && fileName.length() > 0
                                        && cacheRegistry != null)
                                {
                                    cacheRegistry.remove( fileName );
                                }
                                // Only set when a registered map was found. When lookup returns
                                // null, no file is deleted, nothing is marked and no LOADED
                                // broadcast goes out.
                                doDelete = true;
                            }
                        }
                        if (doDelete)
                        {
                            // Bumping lastUpdateTime makes hasChanged true, so the merged map is
                            // saved on the next saveIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoaded( fileName );
                        }
                    }
                    else
                    {
                        // A normal load counts only for the current file. switchCache with
                        // copyFromCurrent true merges the live entries into the registered map or,
                        // when none is registered, keeps the live map. In that second case its
                        // loadFile call is dropped, because loadingFileName still equals this name
                        // until the line after sendLoaded.
                        if (fileName.equals( currentFileName ))
                        {
                            switchCache( fileName, true );
                            if (fileName.equals( pendingFileName ))
                            {
                                // A load that was deferred for this same file is now satisfied, so
                                // it is dropped rather than replayed after a save.
                                pendingFileName = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoaded( fileName );
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
            {
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
                // Matched against loadingFileName so that a cancel for a load this service no
                // longer waits on is ignored.
                if (fileName != null && fileName.equals( loadingFileName ))
                {
                    sendCancelled( fileName );
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
            {
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
                // A missing file in a background merge load is only recorded, with no error
                // broadcast; a later loadFileIfNeeded then skips that file.
                if (intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.MERGE_AND_DELETE", false ))
                {
                    markNotFound( AudioCacheService.this, fileName );
                }
                else
                {
                    if (fileName != null && fileName.equals( loadingFileName ))
                    {
                        sendGenericError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.ERROR".equals( action ))
            {
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
                // Errors from background merge loads are dropped silently; only the tracked normal
                // load becomes a generic ERROR broadcast.
                if (!intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.MERGE_AND_DELETE", false ))
                {
                    if (fileName != null && fileName.equals( loadingFileName ))
                    {
                        sendGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Writes "notfound_" plus the file name as true in the private preferences file
     * "AudioCacheService", the same key loadFileIfNeeded reads; for file "x" the key is
     * "notfound_x". apply() writes in the background. Static, so it needs the context passed in.
     */
    private static void markNotFound( Context context, String audioFileName )
    {
        if (audioFileName != null && audioFileName.length() > 0)
        {
            SharedPreferences prefs = context
                    .getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean( "notfound_" + audioFileName, true );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, because the saver intent
     * carries only the name. Skips a null or empty name, a null map, or a name already being
     * saved. Saving a different name replaces savingFileName, so the earlier save's result is then
     * ignored by the saver receiver.
     */
    private void startSave( String fileName, AudioCacheMap srcCache )
    {
        if (fileName != null && fileName.length() > 0 && srcCache != null
                && !fileName.equals( savingFileName ))
        {
            final Intent saveIntent = new Intent( this, AudioCacheSaver.class );
            AudioCacheService.register( fileName, srcCache );
            saveIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILENAME", fileName );
            savingFileName = fileName;
            // Started as a foreground service, so on API 26 and later the saver must call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService( this, saveIntent );
        }
    }

    /**
     * Each send method builds a local broadcast with a default category and the AudioCache action,
     * so only receivers in this process registered on the LocalBroadcastManager get it; onCreate
     * must have set broadcastManager first.
     */
    void sendSaved( String fileName )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.SAVED" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    /**
     * Sent after a normal load of the current file or a merge load that found a map.
     */
    void sendLoaded( String fileName )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.LOADED" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    /**
     * Used for both cancelled saves and cancelled loads; listeners tell them apart only by the
     * file name.
     */
    void sendCancelled( String fileName )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.CANCELLED" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    /**
     * Handles FileDownloader events. AUDIO_CACHE_FILENAME is the file that was current when the
     * download started, so isCurrent tells whether that file's map is still live. An event for
     * another file is still applied to the live map when the live map's isDownloaded reports its
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            final String audioFileName = intent
                    .getStringExtra( "com.mivorio.dev455392.app959679.extra.AUDIO_CACHE_FILENAME" );
            final boolean isCurrent = audioFileName != null && audioFileName.equals( currentFileName );
            if ("com.mivorio.dev455392.app959679.FileDownloader.broadcast.DOWNLOADING".equals( action ))
            {
                String from = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI" );
                if (from != null && from.length() > 0)
                {
                    // Tracking the URL here makes download() return early for it and lets the
                    // finish handlers know to lower activeDownloads; ArraySet keeps each URL once,
                    // so tracking it again is harmless.
                    if (isCurrent || cacheMap.isDownloaded( from ))
                    {
                        String fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH" );
                        cacheMap.setStatus( from, CacheState.DOWNLOADING );
                        trackPending( from );
                        sendDownloading( from, fileName );
                    }
                }
            }
            if ("com.mivorio.dev455392.app959679.FileDownloader.broadcast.DOWNLOADED".equals( action ))
            {
                String from = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI" );
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isDownloaded( from ))
                    {
                        String fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH" );
                        // A finished download is pinned and marked DOWNLOADED in the live map
                        // before any autoplay runs.
                        cacheMap.setPinned( from, true );
                        cacheMap.setStatus( from, CacheState.DOWNLOADED );
                        if (intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY", false ))
                        {
                            // A PendingIntent whose target was cancelled throws CanceledException;
                            // it is swallowed, so autoplay is skipped without affecting the
                            // bookkeeping.
                            PendingIntent pending = intent
                                    .getParcelableExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT" );
                            if (pending != null)
                            {
                                try
                                {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Worked out before the URL leaves pendingDownloads, because isPending
                        // returns false once it is removed.
                        final boolean finishing = isCurrent || isPending( from );
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove( from );
                            if (pendingDownloads.isEmpty())
                            {
                                // The set goes back to null when empty; isPending treats null as
                                // empty and trackPending creates a new one.
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded( from, fileName );

                        // activeDownloads counts downloads started by download() and is held at
                        // zero or more. Example: two started, one finishes, and the count goes 2
                        // to 1 with nothing else done; when the second finishes it reaches 0, the
                        // changed map is saved, and stopForeground(true) removes the notification.
                        if (finishing)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
                // The download belongs to another audio file's map, for example after the current
                // file changed while it ran. AudioCacheUpdater is asked to record it in that
                // file's map, and the outcome comes back through AudioCacheUpdaterReceiver.
                if (!isCurrent)
                {
                    final String fileName = intent
                            .getStringExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH" );
                    if (audioFileName != null && !audioFileName.isEmpty()
                            && from != null && !from.isEmpty()
                            && fileName != null && !fileName.isEmpty())
                    {
                        // Use the audio cache updater to add the newly-downloaded file to the other cache
                        final Intent updaterIntent = new Intent(
                                "com.mivorio.dev455392.app959679.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class );
                        if (intent != null)
                        {
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, onto the updater intent before the key and path are
                            // set.
                            updaterIntent.putExtras( intent.getExtras() );
                        }
                        updaterIntent
                                .putExtra( "com.mivorio.dev455392.app959679.extra.AUDIO_CACHE_FILENAME", audioFileName );
                        updaterIntent.putExtra( "com.mivorio.dev455392.app959679.extra.KEY", from );
                        updaterIntent.putExtra( "com.mivorio.dev455392.app959679.extra.PATH", fileName );
                        ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.FileDownloader.broadcast.PROGRESS".equals( action ))
            {
                String from = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI" );
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isDownloaded( from ))
                    {
                        long current = intent
                                .getLongExtra( "com.mivorio.dev455392.app959679.extra.PROGRESS_BYTES", 0 );
                        long total = intent.getLongExtra( "com.mivorio.dev455392.app959679.extra.TOTAL_BYTES", 0 );
                        String fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH" );
                        if (fileName != null)
                        {
                            // Shows only the last path segment, trying '/' first and '\\' only
                            // when there is no '/'. Example: "/data/cache/a.mp3" becomes "a.mp3";
                            // a name with neither separator is shown whole.
                            int slash = fileName.lastIndexOf( '/' );
                            if (slash < 0)
                            {
                                slash = fileName.lastIndexOf( '\\' );
                            }
                            if (slash >= 0)
                            {
                                fileName = fileName.substring( slash + 1 );
                            }
                        }
                        else
                        {
                            fileName = "";
                        }
                        // The builder is shared, so this content text and progress stay on it
                        // until download() resets the text for the next download.
                        final Notification notification = buildNotification()
                                .setContentText( fileName )
                                .setProgress( (int)total, (int)current, false )
                                .build();
                        // Posting with the id given to startForeground updates the foreground
                        // notification in place rather than adding another.
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.FileDownloader.broadcast.CANCELLED".equals( action ))
            {
                String from = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI" );
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isDownloaded( from ))
                    {
                        // CANCELLED and ERROR keep the same counting as DOWNLOADED but send no
                        // DOWNLOADED broadcast and do no autoplay.
                        cacheMap.setStatus( from, CacheState.CANCELLED );
                        if (isCurrent || isPending( from ))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove( from );
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.FileDownloader.broadcast.ERROR".equals( action ))
            {
                String from = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI" );
                if (from != null && from.length() > 0)
                {
                    if (isCurrent || cacheMap.isDownloaded( from ))
                    {
                        cacheMap.setStatus( from, CacheState.ERROR );
                        String errorMessage = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.ERROR_MESSAGE" );
                        // With a message, the ERROR broadcast names the URL; without one, the
                        // generic form goes out with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            sendFileError( from, errorMessage );
                        }
                        else
                        {
                            sendGenericError();
                        }
                        if (isCurrent || isPending( from ))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove( from );
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground( true );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of the SET_DOWNLOADED handoff. KEY holds the download URL; an event without
     * one is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            String from = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.KEY" );
            String fileName;
            if ("com.mivorio.dev455392.app959679.AudioCacheUpdater.broadcast.SAVED".equals( action ))
            {
                if (from == null || from.length() == 0)
                {
                    return;
                }
                fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.PATH" );
                if (intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY", false ))
                {
                    PendingIntent pending = intent
                            .getParcelableExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT" );
                    if (pending != null)
                    {
                        try
                        {
                            pending.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                    }
                }
                // True only for URLs still tracked, which are those not already settled by the
                // downloader receiver's own branch. This keeps one download from lowering
                // activeDownloads twice when both branches handled it.
                final boolean finishing = isPending( from );
                if (finishing)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove( from );
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded( from, fileName );
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
                else
                {
                    // Untracked URLs still get a DOWNLOADED broadcast so listeners learn the other
                    // file's map now holds the item.
                    sendDownloaded( from, fileName );
                }
            }
            else if ("com.mivorio.dev455392.app959679.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
            {
                if (from == null || from.length() == 0)
                {
                    return;
                }
                // A cancelled or failed handoff sends no broadcast of its own; only the counting
                // happens.
                final boolean finishing = isPending( from );
                if (finishing)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove( from );
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
            else if ("com.mivorio.dev455392.app959679.AudioCacheUpdater.broadcast.ERROR".equals( action ))
            {
                if (from == null || from.length() == 0)
                {
                    return;
                }
                final boolean finishing = isPending( from );
                if (finishing)
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove( from );
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground( true );
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URLs with a download in flight; null stands for empty.
     */
    private Set<String> pendingDownloads;
    private void trackPending(String url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add( url );
    }

    /**
     * False for a null URL or when nothing is tracked.
     */
    boolean isPending(String url)
    {
        return (pendingDownloads != null && url != null && pendingDownloads.contains( url ));
    }

    void sendDownloading( String fromUri, String toPath )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.DOWNLOADING" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI", fromUri );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH", toPath );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    void sendDownloaded( String fromUri, String toPath )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.DOWNLOADED" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI", fromUri );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH", toPath );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    void sendDeleted( String fromUri, String toPath )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.DELETED" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI", fromUri );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH", toPath );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    /**
     * Listeners get the same ERROR action from both error senders; this form carries the URL in
     * FILE and a message, the generic form an empty FILE and no message.
     */
    void sendFileError( String fromUri, String errorMessage )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.ERROR" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.ERROR_MESSAGE", errorMessage );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILE", fromUri );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    void sendGenericError()
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.ERROR" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILE", "" );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    /**
     * Optional outside listener; it is called after the status broadcast for each change.
     */
    private AudioCacheController.StatusListener statusListener;

    // Callback we provide to the AudioCacheMap so we can handle status changes
    private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener()
    {
        @Override
        public void onStatusChanged( String audioFileName, CacheState state )
        {
            // Every status change in a map advances lastUpdateTime, which is what makes hasChanged
            // true and a later save happen.
            lastUpdateTime = System.currentTimeMillis();
            AudioCacheService.this.sendStatus( audioFileName, state );
            if (statusListener != null)
            {
                statusListener.onStatusChanged( audioFileName, state );
            }
        }
    };

    void sendStatus( String audioFileName, CacheState status )
    {
        final Intent serviceIntent = new Intent();
        serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.STATUS_CHANGE" );
        serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The state is sent as the enum constant's name string.
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.STATUS", status.name() );
        serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILE", audioFileName );
        broadcastManager.sendBroadcast( serviceIntent );
    }

    /**
     * Both times are in milliseconds and start at 0, so a new service reports no change until a
     * status change. Example: update at 1000, save at 900, and hasChanged is true; after saving at
     * 1200 it is false.
     */
    private long lastUpdateTime;
    private long lastSaveTime;

    private boolean hasChanged()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once and reused by every caller. It uses channel "audio_cache", which onCreate creates
     * on API 26 and later; it is ongoing, alerts only once and shows no time.
     */
    private NotificationCompat.Builder buildNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" ).setContentTitle(
                    getResources().getString( R.string.status_downloading ) )
                    .setCategory( NotificationCompat.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
        }
        return notificationBuilder;
    }

    /**
     * Downloads started by download() that have not finished; zero means the service may leave the
     * foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every send method and receiver registration depend on it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind( Intent intent )
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioCacheService>( this );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created first, because the receivers below register on it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );

        // On API 26 and later a channel must exist before the foreground notification can be
        // shown. This one is low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel audioCacheChannel = new NotificationChannel(
                    "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );
            audioCacheChannel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            audioCacheChannel.setShowBadge( false );
            audioCacheChannel.enableLights( false );
            audioCacheChannel.enableVibration( false );
            notificationManager.createNotificationChannel( audioCacheChannel );
        }
        // Fix up cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            // A null or EMPTY map is replaced with a fresh one carrying this service's delete
            // callback.
            cacheMap = new AudioCacheMap( deleteCallback );
        }
        // Attached in every case, so the map's status changes reach statusCallback.
        cacheMap.statusCallback = statusCallback;
        // Each receiver is created and registered only once, guarded by its null field, and its
        // filter lists exactly the actions its onReceive handles.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app959679.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev455392.app959679.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.mivorio.dev455392.app959679.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.mivorio.dev455392.app959679.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev455392.app959679.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver( downloaderReceiver, filter );
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app959679.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.mivorio.dev455392.app959679.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev455392.app959679.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver( saverReceiver, filter );
                // A new saver receiver starts with no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            filter.addAction( "com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev455392.app959679.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver( loaderReceiver, filter );
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app959679.AudioCacheUpdater.broadcast.SAVED" );
            filter.addAction( "com.mivorio.dev455392.app959679.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev455392.app959679.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver( updaterReceiver, filter );
            }
        }
    }

    @Override
    public boolean onUnbind( Intent intent )
    {
        // Returning true asks the platform to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent )
    {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so the save started below reports to no receiver of
        // this instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            // Clearing savingFileName here lets saveIfChanged below start even if a save of the
            // same name was running.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // Save updated status
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may stay in the static registry after this service is gone, so its callbacks
            // are detached so it no longer calls into this instance.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Dispatches on the action; START_NOT_STICKY means the platform does not restart the
        // service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals( "com.mivorio.dev455392.app959679.AudioCache.action.START" ))
        {
            // We just wake up
        }
        else if (action.equals( "com.mivorio.dev455392.app959679.AudioCache.action.SAVE_CACHE" ))
        {
            String fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
            // A missing FILENAME falls back to the current file; if neither is set, the null or
            // empty name makes the later save or load do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.ONLY_IF_CHANGED", false );
            // With ONLY_IF_CHANGED the save is skipped unless hasChanged; without it the live map
            // is always saved.
            if (!onlyIfChanged || hasChanged())
            {
                saveCache( fileName );
            }
        }
        else if (action.equals( "com.mivorio.dev455392.app959679.AudioCache.action.LOAD_CACHE" ))
        {
            String fileName = intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FILENAME" );
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            loadFile( fileName );
        }
        else if (action.equals( "com.mivorio.dev455392.app959679.AudioCache.action.SET_ITEM" ))
        {

        }
        else if (action.equals( "com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD" ))
        {
            // Missing extras default to no overwrite, no autoplay and no PendingIntent.
            download( intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI" ),
                    intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.OVERWRITE", false ),
                    intent.getBooleanExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY", false ),
                    intent.getParcelableExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT" ) );
        }
        else if (action.equals( "com.mivorio.dev455392.app959679.AudioCache.action.DELETE" ))
        {
            deleteItem( intent.getStringExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI" ) );
        }

        return START_NOT_STICKY;
    }

    //<editor-fold desc="Impl">
    private void switchCache( String fileNameToSwitch, boolean copyFromCurrent )
    {
        AudioCacheMap newCache = lookup( fileNameToSwitch );
        if (newCache == null)
        {
            cacheMap = copyFromCurrent && cacheMap != null ? cacheMap : new AudioCacheMap( deleteCallback );
            cacheMap.statusCallback = statusCallback;
            register( fileNameToSwitch, cacheMap );
            loadFile( fileNameToSwitch );
        }
        else
        {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (copyFromCurrent && cacheMap != null && newCache != cacheMap)
            {
                newCache.merge( cacheMap );
            }
            cacheMap = newCache;
        }
        currentFileName = fileNameToSwitch;
    }

    private void saveCache( String fileName )
    {
        // Always saves the live map, whatever file name is given.
        startSave( fileName, cacheMap );
    }

    void loadFile( String fileName )
    {
        // A null or empty name, or the file already being loaded, is ignored. A file being saved
        // is deferred through pendingFileName and loaded by the saver receiver when the save ends.
        if (fileName != null && fileName.length() > 0 && !fileName.equals( loadingFileName ))
        {
            // A file still being written is loaded once its save has ended.
            if (fileName.equals( savingFileName ))
            {
                pendingFileName = fileName;
                return;
            }
            Intent loadIntent = new Intent( this, AudioCacheLoader.class );
            loadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILENAME", fileName );
            loadingFileName = fileName;
            startService( loadIntent );
            if (fileName.equals( pendingFileName ))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true when the URL is already in flight, is served from the cache, or a download was
     * started. Returns false with no map, an empty URL, or no storage. overwrite only decides
     * whether a cached copy may be reused.
     */
    public boolean download( String url, boolean overwrite, boolean autoplay, PendingIntent intent )
    {
        if (isPending( url ))
        {
            return true;
        }
        // Load if already in cache
        if (cacheMap == null)
        {
            return false;
        }
        if (url != null && url.length() > 0)
        {
            // A cached entry counts only if its file still exists; otherwise the item is
            // downloaded again into a freshly made path.
            if (!overwrite && cacheMap.isInCache( url ))
            {
                String path = cacheMap.getItemPath( url );
                final File cacheFile = new File( path );
                if (cacheFile.exists())
                {
                    // The item is set READY and ALREADY_IN_CACHE is broadcast with its path, but
                    // it is not tracked or counted, because no downloader events follow.
                    cacheMap.setStatus( url, CacheState.READY );
                    final Intent serviceIntent = new Intent();
                    serviceIntent.setAction( "com.mivorio.dev455392.app959679.AudioCache.broadcast.ALREADY_IN_CACHE" );
                    serviceIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI", url );
                    serviceIntent.putExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH", path );
                    broadcastManager.sendBroadcast( serviceIntent );
                    // The cached copy plays, as it does after a download.
                    if (autoplay && intent != null)
                    {
                        try
                        {
                            intent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                    }
                    return true;
                }
            }
            if (CachePreferences.isStorageAvailable())
            {
                // The item is QUEUED and its path stored before the downloader starts, so TO_PATH
                // is read back from the map.
                cacheMap.setStatus( url, CacheState.QUEUED );
                new File( cacheMap.getDirectory() ).mkdirs();
                String path = cacheMap.makeFilePath( url );
                cacheMap.setPath( url, path );
                Intent downloadIntent = new Intent( this, FileDownloader.class );
                downloadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI", url );
                downloadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.TO_PATH", cacheMap.getItemPath( url ) );
                downloadIntent
                        .putExtra( "com.mivorio.dev455392.app959679.extra.ACCEPT_HEADER", "audio/*" );
                downloadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY", autoplay );
                // The download is tagged with the file that is current now, so its events can
                // later tell whether that file's map is still live.
                downloadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.AUDIO_CACHE_FILENAME", currentFileName );
                downloadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.TIMESTAMP", System.currentTimeMillis() );
                if (intent != null)
                {
                    downloadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT", intent );
                }
                downloadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.OVERWRITE", false );
                final ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add( "text/html" );
                downloadIntent.putStringArrayListExtra( "com.mivorio.dev455392.app959679.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable );
                // Counted and put in the foreground only for a download that starts, so the
                // finish events that lower the count always follow.
                final Notification notification = buildNotification()
                        .setContentText( "" )
                        .build();
                activeDownloads++;
                startForeground( R.id.audio_download_notification, notification );
                startService( downloadIntent );
                trackPending( url );
                return true;
            }
        }
        return false;
    }
    //</editor-fold>

    //<editor-fold desc="AudioCacheController">

    public CacheItem getItem( String url )
    {
        // Without a map the caller gets CacheItem.empty() rather than null.
        return (cacheMap != null) ? cacheMap.getItem( url ) : CacheItem.empty();
    }

    @Override
    public boolean isDownloaded( String url )
    {
        return (cacheMap != null) ? cacheMap.isDownloaded( url ) : false;
    }

    @Override
    public boolean isInCache( String url )
    {
        return (cacheMap != null) ? cacheMap.isInCache( url ) : false;
    }

    public String getItemPath( String url )
    {
        return (cacheMap != null) ? cacheMap.getItemPath( url ) : "";
    }

    @Override
    public boolean queueDownload( String url )
    {
        // Plain queueing: reuse a cached copy, no autoplay.
        return download( url, false, false, null );
    }

    @Override
    public void cancelDownload( String url )
    {
        if (cacheMap != null && url != null && url.length() > 0)
        {
            CacheState status = cacheMap.getStatus( url );
            // Only a queued or running download is cancelled; the request goes to FileDownloader
            // with the URL and current file name, and no status changes here.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
            {
                Intent intent = new Intent( "com.mivorio.dev455392.app959679.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class );
                intent.putExtra( "com.mivorio.dev455392.app959679.extra.FROM_URI", url );
                intent.putExtra( "com.mivorio.dev455392.app959679.extra.TIMESTAMP", System.currentTimeMillis() );
                intent.putExtra( "com.mivorio.dev455392.app959679.extra.AUDIO_CACHE_FILENAME", currentFileName );
                startService( intent );
            }
        }
    }

    @Override
    public boolean deleteItem( final String url )
    {
        // Returns true whenever the item is in the live cache, even if its path is empty. Returns
        // false with no map, an empty URL, no storage, or an item not in the cache.
        if (cacheMap != null && url != null && url.length() > 0)
        {
            if (CachePreferences.isStorageAvailable())
            {
                if (cacheMap.isInCache( url ))
                {
                    final String path = cacheMap.getItemPath( url );
                    if (path != null && path.length() > 0)
                    {
                        File file = new File( path );
                        if (file.exists())
                        {
                            // The map is captured now because the delete finishes later, when
                            // cacheMap may already point elsewhere.
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask( new FileDeleteCallback()
                            {
                                @Override
                                public void onResult( boolean success )
                                {
                                    if (success)
                                    {
                                        // Runs when the delete task finishes, on the map that held
                                        // the item, even if another map is live by then.
                                        map.setPinned( url, false );
                                        map.setStatus( url, CacheState.READY );
                                        sendDeleted( url, path );
                                    }
                                    else
                                    {
                                        sendFileError( url,
                                                getString( R.string.unable_to_delete_file,
                                                        path ) );
                                    }
                                }
                            } ).execute( path );
                        }
                        else
                        {
                            // The file is already gone, so the item is unpinned and set READY at
                            // once, with no DELETED broadcast.
                            cacheMap.setPinned( url, false );
                            cacheMap.setStatus( url, CacheState.READY );
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setItemPinned( String url, boolean pinned )
    {
        if (cacheMap != null)
        {
            cacheMap.setPinned( url, pinned );
        }
    }

    @Override
    public void setCurrentFile( String audioFileName )
    {
        // Cases: the same file returns at once. With no current file, the live entries are kept by
        // switchCache(name, true). Otherwise the file being left is registered and saved, then
        // switchCache(name, false) makes the new file's map live. With no map at all, only
        // switchCache(name, false) runs.
        if (audioFileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (audioFileName.equals( currentFileName ))
                {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCache( audioFileName, true );
                    return;
                }
                // Save the map of the file being left before switching
                AudioCacheService.register( currentFileName, cacheMap );
                saveCache( currentFileName );
            }
            switchCache( audioFileName, false );
        }
    }

    @Override
    public void setItemStatus( String audioUrl, CacheState status )
    {
        if (cacheMap != null)
        {
            // With no map, status and progress updates are dropped.
            cacheMap.setStatus( audioUrl, status );
        }
    }

    @Override
    public void setItemProgress( String audioUrl, int progress )
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress( audioUrl, progress );
        }
    }

    @Override
    public void loadFileIfNeeded( String audioFileName )
    {
        // Starts a background merge load only for a file that is not current and not marked not
        // found; it does not set loadingFileName, so loadFile's duplicate check never sees it.
        if (audioFileName.length() > 0)
        {
            // Don't reload if we already loaded and didn't exist
            boolean notFound = false;
            if (audioFileName != null && audioFileName.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences( "AudioCacheService",
                        Context.MODE_PRIVATE );
                if (prefs != null)
                {
                    notFound = prefs.getBoolean( "notfound_" + audioFileName, false );
                }
            }
            if (!notFound && !audioFileName.equals( currentFileName ))
            {
                Intent loadIntent = new Intent( this, AudioCacheLoader.class );
                loadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.FILENAME", audioFileName );
                // MERGE_AND_DELETE makes the loader receiver fold this file's map into the live
                // one and delete the stored cache, instead of making it live.
                loadIntent.putExtra( "com.mivorio.dev455392.app959679.extra.MERGE_AND_DELETE", true );
                startService( loadIntent );
            }
        }
    }

    //</editor-fold>
}
