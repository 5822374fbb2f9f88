/*
 * Holds cache entries in insertion order, guarded by the map's own monitor, and converts them to
 * and from JSON in the app's private files. Setters create an entry on first use through entry(),
 * so any set call on an unknown URL adds one. Readers return the shared empty CacheItem instead of
 * null. merge folds in a newer map and deletes files the newer entries no longer point to.
 */
package com.mivorio.dev455392.app959679;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The audio cache's entries, keyed by track URL, kept in a private file of the app. */
public class AudioCacheMap {
    /** Told when the map deletes a cached file itself. */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance created with no delete callback, so every holder of EMPTY sees the same
     * entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both callbacks are package-visible and not final, so they can be attached or replaced after
     * construction; a map built by load starts with both null.
     */
    DeleteCallback deleteCallback;
    AudioCacheController.StatusListener statusCallback;
    /**
     * LinkedHashMap keeps first-insertion order, so save writes entries in the order they were
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Get-or-create runs under the map's lock, so two threads setting the same new URL share one
     * CacheItem.
     */
    private synchronized CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** The map has an entry for the URL. */
    public synchronized boolean isDownloaded(String url) {
        // Any entry counts, whatever its state, so an entry created only by setProgress or
        // setStatus also makes this true.
        return url != null && items.containsKey(url);
    }

    /** The map holds a file for the URL. */
    public synchronized boolean isInCache(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // It does not check that the file exists on disk; AudioService.cachedPath checks that
        // separately.
        return item != null && item.pinned && !item.filePath.isEmpty();
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // Never returns null, which lets getItemPath and getStatus read fields directly.
        return item == null ? CacheItem.empty() : item;
    }

    public String getItemPath(String url) {
        return getItem(url).filePath;
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        // The entry is updated first. The listener is read once into a local, so a concurrent
        // reset to null cannot slip between the check and the call. The listener runs on the
        // caller's thread, outside the lock.
        entry(url).state = state;
        AudioCacheController.StatusListener listener = statusCallback;
        if (listener != null)
            listener.onStatusChanged(url, state);
    }

    /**
     * Unlike setStatus, this setter and the next two notify no listener.
     */
    public void setPinned(String url, boolean pinned) {
        entry(url).pinned = pinned;
    }

    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setPath(String url, String path) {
        entry(url).filePath = path;
    }

    /** The folder of the cached files. */
    public String getDirectory() {
        File dir = CachePreferences.getDirectory();
        // mkdirs creates the folder and its parents when they are missing and leaves an existing
        // folder as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A path in the folder, named after the URL, that no entry and no file uses yet. */
    public synchronized String makeFilePath(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty())
            name = "audio";
        int dot = name.lastIndexOf('.');
        // A leading dot (dot == 0) is not taken as an extension, so ".mp3" stays whole and its
        // variants become ".mp3-1", ".mp3-2".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        File file = new File(directory, name);
        // Tries name, then base-1, base-2 and so on, until a candidate neither exists on disk nor
        // is any entry's path.
        for (int n = 1; file.exists() || usesPath(file.getAbsolutePath()); n++)
            file = new File(directory, base + "-" + n + extension);
        return file.getAbsolutePath();
    }

    /**
     * A linear scan of all entries; it is called only from makeFilePath, which already holds the
     * lock.
     */
    private boolean usesPath(String path) {
        for (CacheItem item : items.values())
            if (item.filePath.equals(path))
                return true;
        return false;
    }

    /**
     * Takes in the entries of src, which are newer and win. A file of this map that src's entry no
     * longer uses is deleted, and deleteCallback told.
     */
    public void merge(AudioCacheMap src) {
        // src is copied under src's lock, then each entry is put under this map's lock, so the two
        // locks are never held together. The CacheItem objects themselves end up shared by both
        // maps.
        Map<String, CacheItem> newer;
        synchronized (src) {
            newer = new LinkedHashMap<>(src.items);
        }
        for (Map.Entry<String, CacheItem> e : newer.entrySet()) {
            CacheItem old;
            synchronized (this) {
                old = items.put(e.getKey(), e.getValue());
            }
            // The old file is deleted only when it had a path, the newer entry points elsewhere,
            // and the file is still on disk. Example: old "a.mp3" and new "" delete a.mp3 and call
            // onDeleted(key, "a.mp3", true) when the delete works. Entries found only in this map
            // are kept.
            if (old != null && !old.filePath.isEmpty() && !old.filePath.equals(e.getValue().filePath) && new File(old.filePath).exists()) {
                boolean deleted = new File(old.filePath).delete();
                if (deleteCallback != null)
                    deleteCallback.onDeleted(e.getKey(), old.filePath, deleted);
            }
        }
    }

    /** Writes the map to the app's private file of that name. */
    public synchronized void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole file. The lock is held while writing, so concurrent
        // setters cannot change entries mid-save.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // Each entry is stored as pinned, state by enum name, filePath and progress; load
                // reads the same four keys.
                json.put(e.getKey(), new JSONObject().put("pinned", item.pinned).put("state", item.state.name())
                        .put("filePath", item.filePath).put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map from the app's private file of that name; FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        StringBuilder text = new StringBuilder();
        // The explicit check makes a missing file a FileNotFoundException. AudioCacheLoader
        // reports that as FILE_NOT_FOUND, and AudioCacheUpdater treats it as an empty map.
        if (!context.getFileStreamPath(fileName).exists())
            throw new FileNotFoundException(fileName);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            // Lines are joined without separators, which is enough because save writes one line of
            // JSON.
            for (String line; (line = in.readLine()) != null; )
                text.append(line);
            JSONObject json = new JSONObject(text.toString());
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String url = keys.next();
                JSONObject o = json.getJSONObject(url);
                // The loaded map has no delete callback and no status listener.
                CacheItem item = map.entry(url);
                item.pinned = o.getBoolean("pinned");
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.filePath = o.getString("filePath");
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
    }
}
