/*
 * Holds an ordered list of audio tracks with a current position, where -1 means no track is
 * current, and moves that position according to the repeat mode. Builder turns a screen's string
 * arrays into a playlist as they stand. PlaylistExpander does the same on a worker thread, but
 * replaces each feed track with episodes fetched over HTTP and parsed as RSS, newest first and
 * trimmed by age and count. It can be cancelled from another thread. PlaylistFile writes a
 * playlist as JSON, with its save time, to a private app file and reads it back. Each PlaylistFile
 * or PlaylistExpander instance does its work only once: a second call returns without doing
 * anything.
 */
package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** A playlist of AudioItems with its feed fields, play order, repeat mode, player state and current track. */
public class Playlist {

    /**
     * Saved by its constant's name in the JSON file, so renaming a constant stops files saved
     * earlier from matching it.
     */
    public enum PlaylistOrder {SEQUENTIAL, SHUFFLE}

    /**
     * moveNext and movePrevious act on these: ONE_TRACK only repeats a track that ended, and
     * ALL_TRACKS wraps around at both ends of the list.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** Who asked for a playlist: the screen on its own, or the user. */
    public enum PlaylistTrigger {AUTOMATIC, MANUAL}

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * The key that isSamePlaylist compares, so two playlists with the same id count as the same
     * list even if their tracks differ.
     */
    public String id = "";
    public String name = "";
    /** The asset folder of the playlist's asset tracks. */
    public String folder = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String image = "";
    public String genre = "";
    public String author = "";
    public String description = "";
    public String imageUrl = "";
    public String link = "";
    /**
     * Copied from the expander and saved to the file; the expander reads 0 or less as no limit.
     */
    public int maxNumTracks;
    /**
     * Filled from the expander's numDays, where 0 or less means no age limit.
     */
    public int totalDays;
    public boolean requiresServices;
    public boolean usesArchive;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Read by the list rows to choose the play or pause mark on the current track, and saved by
     * name with the playlist.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Its order is the play order; only this class and its nested classes add tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index in items: setCurrentIndex, shuffle and the move methods keep it
     * so.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track instead of clamping it; for example, 5 on
        // a three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current track" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, -1 if absent. */
    public int indexOf(AudioItem item) {
        // Compares by identity, not by uri, so shuffle finds the same object even when two tracks
        // share a uri.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) == item)
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        // Returns the first track with that uri when several share it.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /**
     * Moves to the next track. A track that ended repeats itself in ONE_TRACK; past the last track
     * the list starts again in ALL_TRACKS, and otherwise ends (false, no current track) when the
     * track ended, or stays on the last track when the user asked.
     */
    public boolean moveNext(AdvanceReason reason) {
        // With no tracks there is nothing to move to, and currentIndex is left as it is.
        if (items.isEmpty())
            return false;
        // The track that just ended stays current, so it plays again; a manual skip still moves on
        // in ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // With no current track (-1) this moves to index 0, so the first call starts the list.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // For example, on the last of 3 tracks (index 2) this wraps to 0.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // A finished list clears the current track; a manual skip on the last track stays there
        // and reports false.
        if (reason == AdvanceReason.COMPLETED)
            currentIndex = -1;
        return false;
    }

    /** Moves to the previous track; before the first one it wraps in ALL_TRACKS, else stays. */
    public boolean movePrevious() {
        // Leaves currentIndex unchanged on an empty list.
        if (items.isEmpty())
            return false;
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Reached at index 0, and also with no current track (-1); either case jumps to the last
        // track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        // Settles on the first track but still reports false; with no current track this also
        // makes track 0 current.
        currentIndex = 0;
        return false;
    }

    /** Puts the tracks in a random order; the current track stays current, at its new place. */
    public void shuffle() {
        // The current object is taken before shuffling, because its index means nothing once the
        // order changes.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        // indexOf compares by identity, so this finds the same object even when several tracks
        // share a uri.
        currentIndex = current == null ? -1 : indexOf(current);
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // The lengths must match; after that, tracks are compared pairwise with isSameItem in list
        // order.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameItem(other.items.get(i)))
                return false;
        return true;
    }

    /** The same logical list (same id), whatever its tracks' order; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared; the tracks are not looked at.
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** True when one of the tracks in the arrays is a feed, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Reads the two arrays of a screen's tracks: their types and their files.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        int files = res.getStringArray(filesRes).length;
        // Only indices found in both arrays count, so types past the end of the files array are
        // ignored.
        for (int i = 0; i < types.length && i < files; i++)
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED)
                return true;
        return false;
    }

    private static void addTracks(Playlist playlist, String[] files, String[] titles, String[] descriptions, String[] types) {
        // Adds one track for each file; a title, description or type missing from a shorter or
        // null array is given as "".
        for (int i = 0; i < files.length; i++)
            playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
    }

    /** The folder part of a "folder/name" path. */
    private static String folderOf(String path) {
        // For example, "shows/news" gives "shows", "a/b/c" gives "a/b", and "news" with no slash
        // gives "".
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private static String at(String[] values, int i) {
        // A null array or an index past its end gives "" rather than an exception.
        return values != null && i < values.length ? values[i] : "";
    }

    /** Builds a screen's playlist from its four string arrays. */
    public static class Builder {
        /** "folder/name": the playlist's name, whose folder part is the asset folder of its tracks. */
        public String path = "";
        public String id = "";
        public PlaylistTrigger trigger = PlaylistTrigger.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Starts empty, so build() without fromResources gives a playlist with no tracks; the
         * other arrays may stay null because at() handles null.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The context is not kept or used.
         */
        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            types = res.getStringArray(typesRes);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // The whole path serves as both name and title; only its folder part is split off.
            playlist.name = path;
            playlist.folder = folderOf(path);
            playlist.title = path;
            playlist.id = id;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            addTracks(playlist, files, titles, descriptions, types);
            return playlist;
        }
    }

    /**
     * Expands a playlist's feed tracks into the feed's episodes, newest first, within maxNumTracks
     * and numDays where set (0 = no limit), keeping the other tracks. Runs on a worker thread and
     * can be cancelled from another.
     */
    public static class PlaylistExpander {
        /**
         * Moves from PENDING to RUNNING to DONE once; cancel() can set CANCELLED at any point.
         */
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        private final String id;
        private final String name;
        public String title = "";
        public String artist = "";
        public String album = "";
        public String image = "";
        public String genre = "";
        public String author = "";
        public String description = "";
        public String imageUrl = "";
        public String link = "";
        public int maxNumTracks;
        public int numDays;
        public boolean requiresServices;
        public boolean usesArchive;
        /**
         * Volatile because the worker thread reads it in its loops while cancel() writes it from
         * another thread.
         */
        private volatile State state = State.PENDING;
        /**
         * The feed connection now open, so that cancel() can disconnect it and end a read that is
         * blocked.
         */
        private volatile HttpURLConnection connection;
        private Playlist result;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The state is set before the disconnect, so the worker treats the IOException that
         * follows as a cancel.
         */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null)
                open.disconnect();
        }

        /** Expands the tracks; getResult() is then the playlist, or null if it failed or was cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A second call, or a call after cancel(), returns at once and changes nothing.
            if (state != State.PENDING)
                return this;
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folderOf(name);
            // An empty title falls back to the playlist's name.
            playlist.title = title.isEmpty() ? name : title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.image = image;
            playlist.genre = genre;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.maxNumTracks = maxNumTracks;
            // The expander's numDays goes into the playlist's totalDays field.
            playlist.totalDays = numDays;
            playlist.requiresServices = requiresServices;
            playlist.usesArchive = usesArchive;
            try {
                // Each pass checks the state, so a cancel stops the loop before the next feed is
                // fetched.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    // A feed track is replaced by its episodes; every other track is wrapped in
                    // one-element arrays so that addTracks and at() handle it.
                    if (AudioItem.TrackType.parse(at(types, i)) == AudioItem.TrackType.FEED)
                        playlist.items.addAll(fetchEpisodes(files[i]));
                    else
                        addTracks(playlist, new String[]{files[i]}, new String[]{at(titles, i)}, new String[]{at(descriptions, i)}, new String[]{at(types, i)});
                }
            } catch (IOException | XmlPullParserException e) {
                // A disconnect from cancel() also ends in an IOException here, so the trace is
                // printed only when the expander was still running.
                if (state == State.RUNNING)
                    e.printStackTrace();
                // If any one feed fails, the whole playlist is dropped and the result is null.
                playlist = null;
            }
            // The result is stored only if the expander is still running, so a cancel that came
            // first leaves it null; a cancel that comes later is still seen, because getResult
            // checks isCancelled.
            synchronized (this) {
                if (state == State.RUNNING) {
                    result = playlist;
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * Null while the expander is pending or running, after a failure, and after any cancel,
         * even one that came once it was DONE.
         */
        public Playlist getResult() {
            return isCancelled() ? null : result;
        }

        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection open = (HttpURLConnection) new URL(feedUrl).openConnection();
            // A server that hangs makes the connect or a read fail after 15 seconds, and that
            // failure ends the whole expansion.
            open.setConnectTimeout(15000);
            open.setReadTimeout(15000);
            // The connection is stored before the state is checked: if cancel() ran between
            // creating it and storing it, the check below still disconnects it.
            connection = open;
            if (state != State.RUNNING)
                open.disconnect();
            final List<Date> dates = new ArrayList<>();
            final List<AudioItem> episodes = new ArrayList<>();
            // The stream is closed by try-with-resources, and the connection is disconnected in
            // finally, whether parsing ends or fails.
            try (InputStream in = open.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the feed's encoding itself.
                parser.setInput(in, null);
                // Holds the latest TEXT event, which each END_TAG below takes as that element's
                // content.
                String text = "";
                String episodeTitle = "";
                String episodeDescription = "";
                String episodeAlbum = "";
                String channelTitle = "";
                String enclosure = null;
                Date date = null;
                boolean inItem = false;
                // Also stops when the expander is cancelled, so episodes parsed so far are
                // returned without the rest.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                    String tag = parser.getName();
                    // A new item clears the fields of the one before it, so values never carry
                    // over between episodes.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        episodeTitle = episodeDescription = episodeAlbum = "";
                        enclosure = null;
                        date = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // The episode's audio address; it stays null when the enclosure has no url
                        // attribute.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText();
                    } else if (event == XmlPullParser.END_TAG && !inItem && "title".equals(tag) && channelTitle.isEmpty()) {
                        channelTitle = text.trim();
                    } else if (event == XmlPullParser.END_TAG && inItem) {
                        // Inside an item, title, album, description and pubDate are taken from the
                        // text just read; a pubDate that does not parse leaves the date null.
                        if ("title".equals(tag))
                            episodeTitle = text.trim();
                        else if ("album".equals(tag))
                            episodeAlbum = text.trim();
                        else if ("description".equals(tag))
                            episodeDescription = text.trim();
                        else if ("pubDate".equals(tag))
                            date = parseDate(text.trim());
                        else if ("item".equals(tag)) {
                            inItem = false;
                            // Items with no enclosure url are skipped, so they add neither an
                            // episode nor a date, and the two lists stay aligned by index.
                            if (enclosure != null) {
                                AudioItem episode = new AudioItem(enclosure, episodeTitle, episodeDescription, AudioItem.TrackType.REMOTE);
                                // The expander's author is used as the episode artist when it is
                                // set; otherwise its artist is.
                                episode.artist = author.isEmpty() ? artist : author;
                                // An episode with no album of its own takes the channel title.
                                episode.album = episodeAlbum.isEmpty() ? channelTitle : episodeAlbum;
                                episodes.add(episode);
                                // An undated episode gets the epoch as its date, so it sorts last
                                // and is dropped whenever numDays is above 0.
                                dates.add(date == null ? new Date(0) : date);
                            }
                        }
                    }
                }
            } finally {
                open.disconnect();
            }
            // Indices are sorted instead of episodes, so that each date stays linked to its
            // episode through the shared index.
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < episodes.size(); i++)
                order.add(i);
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    // The arguments are in reverse order, which sorts newest first;
                    // Collections.sort is stable, so episodes with equal dates keep their feed
                    // order.
                    return dates.get(b).compareTo(dates.get(a));
                }
            });
            // The long literal keeps the multiplication out of int overflow; for example, numDays
            // 7 means 7 × 86400000 = 604800000 ms before now. With no limit, Long.MIN_VALUE keeps
            // every date.
            long oldest = numDays > 0 ? System.currentTimeMillis() - numDays * 86400000L : Long.MIN_VALUE;
            List<AudioItem> kept = new ArrayList<>();
            // Keeps episodes newest first until maxNumTracks is reached; for example, a limit of 5
            // keeps the five newest that are inside the age window.
            for (int i : order)
                if (dates.get(i).getTime() >= oldest && (maxNumTracks <= 0 || kept.size() < maxNumTracks))
                    kept.add(episodes.get(i));
            return kept;
        }

        /**
         * Returns null for text that does not match, and the caller then treats the episode as
         * undated.
         */
        private static Date parseDate(String rfc822) {
            try {
                // Locale.US lets English day and month names parse whatever the device's language
                // is; a new formatter is made on each call because SimpleDateFormat is not
                // thread-safe.
                return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(rfc822);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    /** A playlist saved with its save time as JSON in a private file, and loaded back. */
    public static class PlaylistFile {
        /**
         * load and save move an instance from PENDING to RUNNING, then to DONE or FAILED.
         */
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so that other threads see changes; the changes themselves go through the
         * synchronized begin and finish.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor that takes a playlist, or by a load that succeeds; null
         * otherwise.
         */
        private JSONObject json;

        /**
         * For loading: json stays null until load succeeds.
         */
        public PlaylistFile() {
        }

        /**
         * Converts the playlist now, so changes made to it later are not saved.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                json = toJson(playlist);
            } catch (JSONException e) {
                // The checked JSONException is wrapped in an unchecked exception, so callers of
                // this constructor need no catch.
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it can't be read. */
        public void load(Context context, String filename) throws IOException {
            // Each instance runs only one load or save; any later call returns without reading.
            if (!begin())
                return;
            StringBuilder text = new StringBuilder();
            // Reads from the app's private files, as UTF-8.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                // Reading stops early if the state leaves RUNNING.
                for (String line; (line = in.readLine()) != null && state == LoaderState.RUNNING; )
                    text.append(line).append('\n');
                JSONObject read = new JSONObject(text.toString());
                // A file with no timestamp throws JSONException, which is reported below as
                // unreadable.
                timestamp = read.getLong("timestamp");
                json = read;
            } catch (FileNotFoundException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // Becomes DONE only if the state is still RUNNING.
            finish(LoaderState.DONE);
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin())
                return;
            // MODE_PRIVATE replaces any file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is written into the same JSON object, so getPlaylist after a save
                // works from it too.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to save playlist " + filename, e);
            }
            finish(LoaderState.DONE);
        }

        /** The loaded playlist, or null when none was loaded. */
        public Playlist getPlaylist(Context context) {
            try {
                // Builds a new Playlist from the JSON on each call, and only after a load or save
                // has reached DONE.
                return json == null || state != LoaderState.DONE ? null : fromJson(json);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * Synchronized so that if two threads start together, only one of them gets true.
         */
        private synchronized boolean begin() {
            if (state != LoaderState.PENDING)
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState end) {
            // A state that has already left RUNNING is not overwritten.
            if (state == LoaderState.RUNNING)
                state = end;
        }

        /**
         * The order of these keys must match the values array in toJson.
         */
        private static final String[] TEXT_FIELDS = {"id", "name", "folder", "title", "artist", "album", "image", "genre",
                "author", "description", "imageUrl", "link"};

        private static JSONObject toJson(Playlist p) throws JSONException {
            String[] values = {p.id, p.name, p.folder, p.title, p.artist, p.album, p.image, p.genre, p.author, p.description, p.imageUrl, p.link};
            JSONObject o = new JSONObject();
            for (int i = 0; i < TEXT_FIELDS.length; i++)
                o.put(TEXT_FIELDS[i], values[i]);
            // The current index is saved as a number; fromJson restores it only after the tracks,
            // through setCurrentIndex.
            o.put("maxNumTracks", p.maxNumTracks).put("totalDays", p.totalDays).put("requiresServices", p.requiresServices)
                    .put("usesArchive", p.usesArchive).put("order", p.order.name()).put("repeatMode", p.repeatMode.name())
                    .put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items)
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
            return o.put("items", items);
        }

        /**
         * getString and the other getters throw when a key is missing, so every field must be
         * present; no defaults are filled in.
         */
        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.getString("id");
            p.name = o.getString("name");
            p.folder = o.getString("folder");
            p.title = o.getString("title");
            p.artist = o.getString("artist");
            p.album = o.getString("album");
            p.image = o.getString("image");
            p.genre = o.getString("genre");
            p.author = o.getString("author");
            p.description = o.getString("description");
            p.imageUrl = o.getString("imageUrl");
            p.link = o.getString("link");
            p.maxNumTracks = o.getInt("maxNumTracks");
            p.totalDays = o.getInt("totalDays");
            p.requiresServices = o.getBoolean("requiresServices");
            p.usesArchive = o.getBoolean("usesArchive");
            p.order = PlaylistOrder.valueOf(o.getString("order"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(j.getString("uri"), j.getString("title"), j.getString("description"),
                        AudioItem.TrackType.valueOf(j.getString("type")));
                item.artist = j.getString("artist");
                item.album = j.getString("album");
                item.year = j.getString("year");
                p.items.add(item);
            }
            // Set after the tracks are loaded, so an index outside the saved tracks turns into -1.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }
}
