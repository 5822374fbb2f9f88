/*
 * Copies an audio item's bytes into the shared Alarms, Notifications or Ringtones folder that
 * matches the requested type, registers the copy with MediaStore flagged as that kind of sound,
 * and makes it the system default for the type. On API 29 and up MediaStore creates the entry
 * first and the bytes are written through its URI; below that the file is written straight to disk
 * and then inserted with its path. The result goes out as a local broadcast, RINGTONE_SET with the
 * new URI or ERROR with a message, each carrying the type. open chooses where the bytes come from,
 * and copy streams them and closes both ends.
 */
package com.mivorio.dev455392.app959679;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (the asset, its
 * cached copy, or a download) to shared storage, registers it in MediaStore as that kind of sound
 * and makes it the default; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast action shares this prefix, so senders and receivers must build
     * names from these constants.
     */
    static final String PREFIX = "com.mivorio.dev455392.app959679.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        // IntentService handles queued intents one at a time on its worker thread, so
        // onHandleIntent runs off the main thread and two requests never overlap.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra gives null here; the first use of item.uri inside the try then
        // throws NullPointerException, which is reported as an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // Alarm goes to Alarms and notification to Notifications; every other type value, the
            // default included, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last path segment without its query or fragment, e.g.
            // "sounds/tone.mp3?v=2" becomes "sounds/tone.mp3" and then "tone.mp3"; a URI with no
            // slash is kept whole, since lastIndexOf gives -1 and the substring starts at 0.
            String name = item.uri.replaceFirst("[?#].*$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is fixed and is not read from the track.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // For the three known types exactly one of these flags is true, and the entry is never
            // marked as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore makes the file in the shared folder and we fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH is just the folder name, such as the Ringtones directory, so the
                // file goes into that top-level shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When insert returns null nothing is copied, and the null check after the branch
                // turns it into an error.
                if (uri != null) {
                    try {
                        copy(open(item, folder), getContentResolver().openOutputStream(uri));
                    } catch (IOException | RuntimeException e) {
                        // A failed fetch leaves no entry behind.
                        getContentResolver().delete(uri, null, null);
                        // Rethrown so the outer catch reports it as ERROR once the half-made entry
                        // has been removed.
                        throw e;
                    }
                }
            } else {
                // Before API 29 the file is written directly. If mkdirs cannot create the folder,
                // FileOutputStream throws FileNotFoundException, which is reported as ERROR. A
                // file that already has the same name is overwritten.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                dir.mkdirs();
                // The copy finishes before the insert, so the MediaStore row never points at a
                // partly written file.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Both branches reach this point, and a null URI from either insert becomes an
            // IOException that carries the item's title.
            if (uri == null)
                throw new IOException(getString(R.string.unable_to_register_sound, item.title));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null", so receivers
            // always get a non-null string.
            answer = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // An IntentFilter matches only when it lists every category the intent has, so a
        // receiver's filter must include CATEGORY_DEFAULT to see either answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * try-with-resources closes both streams even when a read or write fails. The loop ends when
     * read returns -1 at end of stream.
     */
    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    /** The track's bytes: the asset, else its cached copy, else the download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths sit under the folder when one is given, e.g. folder "Audio520227" and uri
        // "tone.mp3" open "Audio520227/tone.mp3"; a null or empty folder opens the uri as it is.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        // lookup can return null when no cache is registered under that file name. The cached copy
        // is used only when the map lists the URI and the file is still on disk.
        AudioCacheMap cache = AudioCacheService.lookup(AudioService.CACHE_FILE);
        if (cache != null && cache.isInCache(item.uri) && new File(cache.getItemPath(item.uri)).isFile())
            return new FileInputStream(cache.getItemPath(item.uri));
        // Otherwise the bytes are read from the connection FileFetcher opens for the URI.
        return FileFetcher.connect(item.uri, null).getInputStream();
    }
}
