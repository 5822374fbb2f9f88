/*
 * Soundboard playback service built on AudioService. onStartCommand routes intents carrying
 * soundboard action strings to play, pause, skip, stop, rewind, URL and conditional play/pause
 * handlers. It requests and abandons audio focus through audioFocusHelper and records the result
 * in audioFocus. On API 26+ it uses one cached AudioFocusRequest; below that it makes a
 * stream-based request. A receiver registered in onCreate and removed in onDestroy turns the
 * "becoming noisy" broadcast into a pause command. The title, progress and playback-change
 * callbacks are empty, and a killed service is not restarted.
 */
package com.mivorio.dev455392.app959679;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * On ACTION_AUDIO_BECOMING_NOISY, builds a PAUSE intent with the IGNORE_PAUSE_IF_STOPPED extra
     * set to true. It passes that intent straight to this instance's onStartCommand with zero
     * flags and start id, instead of sending it through the system.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev455392.app959679.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev455392.app959679.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    /**
     * These AudioService callbacks do nothing here, so this service updates no title, progress or
     * playback-change display.
     */
    @Override
    protected final void onTitleChanged(String fullTitle) {
    }

    @Override
    protected final void onProgressUpdate(String progress, long value) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    /**
     * Reports full, non-transient focus gain to the base class; the API 26+ request built in
     * getAudioFocusRequest uses its own transient may-duck type.
     */
    @Override
    final int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * START_NOT_STICKY means a service killed by the system is not recreated until a new start
     * command arrives; onStartCommand returns the same value.
     */
    @Override
    final int getServiceMode() {
        return Service.START_NOT_STICKY;
    }

    /**
     * These action strings must stay identical to the literals onStartCommand compares against;
     * changing one here requires changing it there too.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev455392.app959679.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev455392.app959679.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev455392.app959679.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev455392.app959679.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev455392.app959679.soundboard.action.REWIND";
    }

    /**
     * Bound clients receive a ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    /**
     * If a sound is already playing and the player can seek, it is moved back to position 0 before
     * the base class handles the new play request. A player without SEEK_TO skips that step.
     */
    @Override
    final void playIntent(Intent intent) {
        if (playerState == PlaybackState.Playing && player != null) {
            if (player.supports(AudioPlayer.Capability.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.playIntent(intent);
    }

    /**
     * Created lazily and cached, so the same request object is passed both when focus is requested
     * and when it is abandoned on API 26+.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    final AudioFocusRequest getAudioFocusRequest() {
        // The first call builds the request. It asks for transient focus that allows ducking and
        // accepts a delayed gain. It asks to be paused rather than ducked and sends focus changes
        // to audioFocusHelper.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    @SuppressWarnings("deprecation")
    final void abandonAudioFocus() {
        // Focus is abandoned only while FOCUSED and only if a helper exists. audioFocus changes to
        // NO_FOCUS only when the helper reports success; otherwise it stays FOCUSED and a later
        // call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.FOCUSED) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                        audioFocus = AudioFocus.NO_FOCUS;
                    }
                }
            }
        } else if (audioFocus == AudioFocus.FOCUSED) {
            if (audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioFocus.NO_FOCUS;
                }
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    final void requestAudioFocus() {
        // Requests focus only when not already FOCUSED and sets FOCUSED only when the helper
        // reports success, so a failed request leaves audioFocus unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioFocus.FOCUSED) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                        audioFocus = AudioFocus.FOCUSED;
                    }
                }
            }
        } else {
            if (audioFocus != AudioFocus.FOCUSED) {
                if (audioFocusHelper != null) {
                    // AudioFocusRequest does not exist below API 26, so the stream-based overload
                    // is called with STREAM_MUSIC.
                    if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                        audioFocus = AudioFocus.FOCUSED;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Create the Service.
        super.onCreate();
        // The receiver is registered on the application context, the same context onDestroy
        // unregisters from. Any exception during registration is caught, so creation still
        // completes.
        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        super.onDestroy();
        // Unregistering a receiver that was never registered throws; the catch lets onDestroy
        // finish in that case.
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once the MediaPlayer is prepared. It sets the state to Playing, then shows "<title>
     * (<playing text>)" in the notification, then starts playback.
     */
    @Override
    public void onPrepared(final MediaPlayer player) {
        setPlayerState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")"); //NON-NLS
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and an unknown action matches no branch; START_NOT_STICKY is
        // returned in every case.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app959679.soundboard.action.PLAY".equals(action)) {
                playIntent(intent);
            } else if ("com.mivorio.dev455392.app959679.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev455392.app959679.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev455392.app959679.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev455392.app959679.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev455392.app959679.soundboard.action.URL".equals(action)) {
                openUrl(intent);
            } else if ("com.mivorio.dev455392.app959679.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev455392.app959679.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return Service.START_NOT_STICKY;
    }
}
