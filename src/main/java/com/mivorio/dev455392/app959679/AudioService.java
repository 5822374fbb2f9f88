/*
 * Keeps one MediaPlayer at a time for the current item of the held Playlist, moving through
 * Preparing, Playing, Paused and Stopped. Each state change goes through setPlayerState, which
 * copies the state into the playlist and broadcasts it with the now-playing text. A play with no
 * playlist stores the wanted id and index, fires the load intent, and waits for a manager to hand
 * the list back through onPlaylistLoaded, which posts to the main thread. Track sources are tried
 * in order: a cached file from the map registered as CACHE_FILE, then an asset, then the URL.
 * Resume positions are kept as progress in that same map.
 */
package com.mivorio.dev455392.app959679;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service: plays the tracks of the playlist it holds with the platform's MediaPlayer,
 * moves on per the repeat mode, and tells the screens about it by local broadcast. Screens bind it
 * (audio.action.START) and start it with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Both paths in this class that set Stopped, stop and failTrack, release the player first.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    public enum AudioFocus {NO_FOCUS, FOCUSED}

    private static final String PREFIX = "com.mivorio.dev455392.app959679.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_URL = PREFIX + "extra.URL";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * startForeground and updateNotification use the same id, so they update one notification.
     */
    private static final int NOTIFICATION_ID = 4711;
    /** The audio cache file the screens make current. */
    static final String CACHE_FILE = "audio_cache.dat";
    /** Rewind within this time of a track's start goes to the track before. */
    private static final int RESTART_WINDOW_MS = 3000;

    /** The running service, for the playlist managers' worker threads. */
    private static volatile AudioService instance;

    /**
     * The handler is bound to the main looper, so position ticks and playlist hand-offs from
     * worker threads both run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every second only while Playing, so any other state ends
            // the chain at the next tick.
            if (playerState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                // The subclass hook gets the same position twice, formatted and in ms.
                onProgressUpdate(TimeFormatter.format(position), position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Package-visible so the focus helper and subclasses can read it; setPlayerState copies it
     * into playlist.playerState.
     */
    PlaybackState playerState = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocusHelper audioFocusHelper;
    /**
     * Records whether a grant is held, so requestAudioFocus and abandonAudioFocus skip calls that
     * would repeat.
     */
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    /** Where the next track starts, in ms; used once, then back to 0. */
    public int startPosition;
    /** Failed tracks since the screen last looked. */
    public int errorCount;
    private boolean resumeEnabled;
    private Playlist playlist;
    /** The playlist id the service waits for when it was asked to play with no playlist. */
    private String pendingPlaylistId;
    /**
     * -1 means no index was asked, so takePendingPlaylist then uses the playlist's current index.
     */
    private int pendingTrackIndex = -1;
    /**
     * Passed unchanged in each STATE_CHANGED broadcast; playIntent keeps the last value when the
     * extra is missing.
     */
    private int playerType;
    private String title = "";
    private LocalBroadcastManager broadcastManager;

    /** A MediaPlayer and what it can do with the track it plays. */
    static class AudioPlayer {
        enum Capability {SEEK_TO, PAUSE}

        final MediaPlayer mediaPlayer = new MediaPlayer();
        private final boolean live;

        AudioPlayer(boolean live) {
            this.live = live;
        }

        /**
         * Answers false for every capability on a live stream and true otherwise, whatever
         * capability is asked.
         */
        boolean supports(Capability capability) {
            return !live;
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }
    }

    /** Asks for and gives back audio focus; a loss of focus pauses playback. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * The helper is built in onCreate, after the service has a context, so getSystemService
         * works here.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        @TargetApi(26)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            // The pre-26 path registers this helper as the focus listener; the 26+ path sets it on
            // the request instead.
            return audioManager.requestAudioFocus(this, streamType, getFocusType()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(26)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Both permanent and transient loss pause. A loss that allows ducking matches neither
            // branch and leaves playback as it is. Regaining focus only records it and does not
            // resume.
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                audioFocus = AudioFocus.NO_FOCUS;
                pauseIfPlaying();
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        // Notification channels exist only from API 26, so older systems skip this.
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // Set after the broadcast manager and focus helper exist, since playlist managers reach
        // the service through it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points to this service, so a newer instance is not wiped.
        if (instance == this)
            instance = null;
        releasePlayer();
        abandonAudioFocus();
        // Removing every callback drops pending ticks and any playlist hand-off posted but not yet
        // run.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart can deliver, matches no action and only returns the
        // mode.
        String action = intent == null ? null : intent.getAction();
        // The action getters can be overridden, so a subclass can rename the actions this dispatch
        // accepts; any other action is ignored.
        if (getPlayAction().equals(action))
            playIntent(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            skip();
        else if (getPreviousAction().equals(action))
            rewind();
        // START_STICKY by default: the system may recreate the service after killing it.
        return getServiceMode();
    }

    // Hooks for subclasses

    protected void onTitleChanged(String fullTitle) {
    }

    protected void onProgressUpdate(String progress, long value) {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    /**
     * Called only when skip actually moved to another track.
     */
    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    int getServiceMode() {
        return START_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    @TargetApi(26)
    AudioFocusRequest getAudioFocusRequest() {
        return new AudioFocusRequest.Builder(getFocusType()).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper).build();
    }

    @SuppressWarnings("deprecation")
    void requestAudioFocus() {
        // Asks only when focus is not held. If the request is refused, audioFocus stays NO_FOCUS
        // and startPlayback still starts the player.
        if (audioFocus != AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.requestFocus(getAudioFocusRequest()) : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
            audioFocus = AudioFocus.FOCUSED;
    }

    void abandonAudioFocus() {
        // Marks NO_FOCUS only when focus was held and the platform confirms it was given back.
        if (audioFocus == AudioFocus.FOCUSED && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest()) : audioFocusHelper.abandonFocus()))
            audioFocus = AudioFocus.NO_FOCUS;
    }

    @TargetApi(21)
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    // The playlist manager side

    /** A playlist manager loaded a playlist: the service takes it when it waits for that list. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile instance once; with no running service, or a null list, the list is
        // dropped.
        final AudioService service = instance;
        if (service != null && loaded != null)
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(loaded);
                }
            });
    }

    /** A playlist manager expanded a playlist: the service takes it when it waits for that list. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePendingPlaylist(Playlist loaded) {
        // Taken only while no playlist is held and the id matches the awaited one. A later
        // delivery of the same list is ignored because playlist is then set.
        if (playlist == null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // Example: pendingTrackIndex 3 plays track 3; -1 with a current index of -1 plays
            // track 0.
            playTrack(pendingTrackIndex != -1 ? pendingTrackIndex : Math.max(0, loaded.getCurrentIndex()));
        }
    }

    // State for the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The new list takes the service's current state at once, before any broadcast.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = playerState;
    }

    public PlaybackState getState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public String getCurrentTitle() {
        return title;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || playerState == PlaybackState.Stopped)
            return "";
        // Preparing wraps the title in the preparing string; Playing and Paused show the bare
        // title.
        return playerState == PlaybackState.Preparing ? getString(R.string.audio_notification_preparing, item.title) : item.title;
    }

    public boolean hasTrack() {
        // True from prepare until release, including while Preparing.
        return player != null;
    }

    public boolean isPlaying() {
        return playerState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlaybackState.Stopped;
    }

    /** The player holds a prepared track, playing or paused. */
    public boolean isPrepared() {
        // Preparing is left out because a MediaPlayer gives no valid position or duration before
        // onPrepared.
        return player != null && (playerState == PlaybackState.Playing || playerState == PlaybackState.Paused);
    }

    /** The current track is a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLive() && playerState != PlaybackState.Stopped;
    }

    /** The track's length in ms, -1 when unknown. */
    public int getDuration() {
        // Live players report -1, so screens get no length for a stream.
        return isPrepared() && player.supports(AudioPlayer.Capability.SEEK_TO) ? player.mediaPlayer.getDuration() : -1;
    }

    /** The position in the track in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared() && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(ms);
            // The broadcast carries the requested ms, not a position read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist == null ? Playlist.PlaylistOrder.SEQUENTIAL : playlist.order;
    }

    /** With resume on, the next track starts where it was left; startPosition is then not used. */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    // Playback

    /**
     * Plays the TRACK_INDEX track of the playlist, or resumes what is paused. With no playlist, it
     * sends PLAYLIST_LOAD_INTENT and plays once the manager has loaded PLAYLIST_ID.
     */
    void playIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Keeps the previous player type when the intent has none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (intent.hasExtra(EXTRA_TITLE))
            title = intent.getStringExtra(EXTRA_TITLE);
        // With no playlist, the index is stored for takePendingPlaylist. A missing or cancelled
        // load intent reports error_no_playlist, but the pending id, when given, stays set.
        if (playlist == null) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            pendingTrackIndex = index;
            if (load != null && pendingPlaylistId != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(getString(R.string.error_no_playlist));
                }
            } else {
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // Only a play with no index resumes a paused track; an explicit index, even the current
        // one, prepares that track again from scratch.
        if (index == -1 && playerState == PlaybackState.Paused) {
            startPlayback();
            return;
        }
        // Example: no index and current index 2 replays track 2; a current index of -1 plays track
        // 0.
        playTrack(index != -1 ? index : Math.max(0, playlist.getCurrentIndex()));
    }

    /** Opens the URL extra (or the intent's data) as a stream of its own. */
    void openUrl(Intent intent) {
        // The URL extra wins over the intent's data.
        String url = intent.hasExtra(EXTRA_URL) ? intent.getStringExtra(EXTRA_URL) : intent.getDataString();
        if (url == null)
            return;
        Playlist single = new Playlist();
        single.id = url;
        setPlaylist(single);
        // The URL serves as the playlist id, title and uri; typed REMOTE, the track counts as
        // seekable and pausable.
        prepare(new AudioItem(url, url, "", AudioItem.TrackType.REMOTE));
    }

    private void playTrack(int index) {
        // An invalid index is ignored, with no error broadcast and no change to the current index.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // Any previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        // Whether the player is live is fixed from the item's type, and capabilities follow from
        // it.
        player = new AudioPlayer(item.type.isLive());
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            String cached = cachedPath(item);
            if (cached != null) {
                mediaPlayer.setDataSource(cached);
            } else if (item.isAsset()) {
                // openFd needs an uncompressed asset. Example: folder "tracks" and uri "a.mp3"
                // open "tracks/a.mp3"; an empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns; the player keeps its
                // own reference.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // State and TRACK_CHANGED go out before prepareAsync, so screens show Preparing until
            // onPrepared or onError.
            setPlayerState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            failTrack(getString(R.string.error_playing_track, item.title));
        }
    }

    /** The cached copy of a track when the audio cache holds one. */
    private String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.lookup(CACHE_FILE);
        String path = cache != null && cache.isInCache(item.uri) ? cache.getItemPath(item.uri) : null;
        // Needs a registered map, a pinned entry with a path, and a regular file at that path; a
        // null result sends prepare on to the asset or the URL.
        return path != null && new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set first because startPlayback only starts from Playing or Paused.
        setPlayerState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startPlayback();
    }

    /** Starts or resumes the prepared track, with focus, a foreground notification and position updates. */
    void startPlayback() {
        if (player == null)
            return;
        requestAudioFocus();
        if (playerState == PlaybackState.Paused || playerState == PlaybackState.Playing) {
            // With resume on, the cache's stored progress is used and startPosition is ignored,
            // though it is still reset to 0.
            int from = resumeEnabled ? resumePosition(getCurrentItem()) : startPosition;
            // Seeks only at position 0, so resuming a paused track mid-way does not jump. Example:
            // stored progress 42000 on a fresh track seeks to 42 s, but resuming after a pause at
            // 50 s stays at 50 s.
            if (from > 0 && player.supports(AudioPlayer.Capability.SEEK_TO) && player.mediaPlayer.getCurrentPosition() == 0)
                player.seekTo(from);
            startPosition = 0;
            player.mediaPlayer.start();
            setPlayerState(PlaybackState.Playing);
            // Calling startForeground on each start puts the service back in the foreground after
            // a pause left it.
            startForeground(NOTIFICATION_ID, buildNotification(getNowPlayingText()));
            // Removing before posting keeps only one tick chain running.
            handler.removeCallbacks(positionUpdate);
            handler.post(positionUpdate);
        }
    }

    /** Where a track was left, as the audio cache keeps it, for resuming it. */
    private int resumePosition(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.lookup(CACHE_FILE);
        // 0 when there is no map, no item or no entry; otherwise the entry's stored progress.
        return cache == null || item == null || !cache.isDownloaded(item.uri) ? 0 : cache.getItem(item.uri).progress;
    }

    /** Keeps where the current track is left in the audio cache. */
    private void keepPosition() {
        AudioCacheMap cache = AudioCacheService.lookup(CACHE_FILE);
        AudioItem item = getCurrentItem();
        int position = getCurrentPosition();
        // Live streams and unknown positions (-1 when not prepared) are not kept. setProgress
        // creates an entry when there is none, which makes isDownloaded true for that uri.
        if (cache != null && item != null && position >= 0 && !item.type.isLive())
            cache.setProgress(item.uri, position);
    }

    /** Pauses what plays; a stop pauses nothing. The flag is true when the user asked. */
    void pause(boolean userRequest) {
        // Preparing, Paused and Stopped are left as they are.
        if (playerState != PlaybackState.Playing || player == null)
            return;
        // Live players cannot pause, so pausing a stream stops it.
        if (player.supports(AudioPlayer.Capability.PAUSE)) {
            // The position is saved before pausing so a later resume from the cache matches.
            keepPosition();
            player.mediaPlayer.pause();
            setPlayerState(PlaybackState.Paused);
            // false leaves the service's foreground but keeps the notification, which
            // updateNotification then redraws.
            stopForeground(false);
            updateNotification(getNowPlayingText());
            onPlaybackPaused();
        } else {
            stop();
        }
    }

    void pauseIfPlaying() {
        // Used for focus loss, hence userRequest false.
        if (isPlaying())
            pause(false);
    }

    void playIfPaused(Intent intent) {
        // The intent is not read; only a paused track resumes.
        if (isPaused())
            startPlayback();
    }

    void stop() {
        // The position is saved before release, because after release getCurrentPosition returns
        // -1.
        keepPosition();
        releasePlayer();
        setPlayerState(PlaybackState.Stopped);
        stopForeground(true);
        abandonAudioFocus();
        onPlaybackStopped();
    }

    /** Moves to the next track and plays it. */
    void skip() {
        // The playlist decides, per its repeat mode, whether a next track exists; when it refuses,
        // nothing changes.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
            onPlaybackSkipped();
        }
    }

    /** Restarts the track, or moves to the one before when it has just begun. */
    void rewind() {
        if (playlist == null)
            return;
        int position = getCurrentPosition();
        // Position is checked first, so player is dereferenced only when prepared. Example: at 5 s
        // the track restarts. At 2 s the previous track plays, or when there is none and playback
        // is stopped, the current track plays again. Otherwise it seeks to 0.
        if (position > RESTART_WINDOW_MS && player.supports(AudioPlayer.Capability.SEEK_TO))
            seekTo(0);
        else if (playlist.movePrevious() || isStopped())
            playTrack(playlist.getCurrentIndex());
        else
            seekTo(0);
        // The hook fires whichever branch ran, even when seekTo did nothing.
        onPlaybackRewound();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the list, or when the playlist refuses to advance, playback stops and the
        // position is kept.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        failTrack(getString(R.string.error_playing_track, item == null ? "" : item.title));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        return true;
    }

    private void failTrack(String message) {
        // The only place errorCount grows; it is public so screens can read and reset it.
        errorCount++;
        releasePlayer();
        setPlayerState(PlaybackState.Stopped);
        stopForeground(true);
        sendError(message);
    }

    private void releasePlayer() {
        // Ticks are removed before release, so none reads a released player.
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    // Telling the screens

    void setPlayerState(PlaybackState state) {
        playerState = state;
        if (playlist != null)
            playlist.playerState = state;
        // Each state change sends STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED, and passes the same
        // text to onTitleChanged.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        String text = getNowPlayingText();
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        onTitleChanged(text);
    }

    void updateNotification(String text) {
        // While Stopped nothing is posted, so a stop leaves the notification removed by
        // stopForeground(true).
        if (playerState != PlaybackState.Stopped)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(text));
    }

    private Notification buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title.isEmpty() ? getString(R.string.app_name) : title)
                .setContentText(text)
                .setOngoing(playerState == PlaybackState.Playing);
        // Shows Pause while Playing and Play otherwise; the notification is ongoing only while
        // Playing, so a paused one can be dismissed.
        if (playerState == PlaybackState.Playing)
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(getPauseAction()));
        else
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(getPlayAction()));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), actionIntent(getNextAction()));
        builder.addAction(android.R.drawable.ic_delete, getString(R.string.stop), actionIntent(getStopAction()));
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // Each button is a service intent to getClass(), so a subclass gets its own, with request
        // code 0; the actions differ, so each button gets a separate PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
