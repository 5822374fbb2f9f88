/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback, seeking, shuffle,
 * repeat, sharing, ringtone setting, track info and download caching for it. Playback and caching
 * go to AudioService and AudioCacheService, which onStart binds and onStop unbinds. The playlist
 * is either built straight from resource arrays or loaded, expanded and saved by
 * Audio520512_PlaylistManager, which reports back through local broadcasts. The playlist,
 * audioService and audioCacheService fields are the shared state, and many handlers first ask
 * isCurrentPlaying whether the service holds this screen's playlist before touching the controls.
 * Once both service connections have arrived, CacheSyncTask reconciles each track's cache entry
 * with the files on disk and with the player. Track info uses two managed dialogs: id 3 for the
 * fetch progress and id 2 for the result, and their state survives recreation through the saved
 * bundle.
 */
package com.mivorio.dev455392.app959679;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio520512 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Theme id for the screen, -1 until onCreate fills it from AppColors.getThemeId; the share
	 * actions pass it to AppColors.getThemeName for their fallback text.
	 */
	int appColor = -1;
	/**
	 * Toolbar swatch colour, stored by onToolbarSwatchReady only when it receives a value other
	 * than -1, and painted behind the music controls.
	 */
	private int swatchColor;

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * can be reached with the key "material".
	 */
	private static MivorioActivity.NavigationHelper parentNavigator = new MivorioActivity.NavigationHelper();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	private static boolean sEnabled = true;

	/**
	 * Context-menu action (1 ringtone, 2 notification, 3 alarm) and track index, carried across
	 * the confirm dialog, the write-settings screen and the permission result. -1 in both means
	 * nothing is pending, and each outcome path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Texts shown by the info dialog (id 2). showTrackInfo or the result classes fill them,
	 * onPrepareDialog copies them into views, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3), read by onPrepareDialog to start
	 * the fetch, saved as GettingTrackInfo, and cleared once a result or cancellation arrives.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
	 * can cancel it.
	 */
	AsyncLoadTask infoTask;
	/**
	 * Read by differsFromLastBad on the UI thread; volatile, so a write made from another thread
	 * is visible there.
	 */
	volatile String lastBadHtml;

	/**
	 * At most one sync pass exists. startCacheSync creates it only while this is null, and only
	 * onStop cancels and clears it, so a finished pass blocks a second one until the next start.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Each receiver is non-null while registered: onStart creates and registers it, and onStop
	 * unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * tintColor colours the active controls and brightened indicators; indicatorTint is the dimmer
	 * colour for inactive shuffle and repeat indicators. applyColors replaces both defaults.
	 */
	private int tintColor = 0xdfffffff;
	private int indicatorTint = 0xdfffffff;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * playerBinding marks a bind request already made, so onStart does not bind twice before the
	 * connection arrives; playerBound is set by the connection callback. onStop clears both after
	 * unbinding.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Toggled by each blink tick. The tick applies the value before flipping it, so the time view
	 * alternates between visible and invisible.
	 */
	private boolean timeVisible = false;

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of the
	 * player connection or refreshList first sees both a playlist and the service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the manager builds the playlist from expandable track types. It is restored from
	 * the saved bundle and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * refreshInProgress remembers a refresh spinner that must start once the menu item exists.
	 * refreshNeeded keeps the refresh item in the menu. retainingInstance is set while a
	 * non-configuration instance is handed over and cleared on pause.
	 */
	private boolean refreshInProgress, refreshNeeded, retainingInstance;
	/**
	 * True while the info dialog is up. It is saved across recreation and, when set, makes
	 * onCreate load the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	private MenuItem refreshItem;
	/**
	 * Last text given to setTrackTitle, kept even if the view is missing, so it can be saved and
	 * shown again after recreation.
	 */
	private String statusText;
	/**
	 * Content view of the latest info dialog, replaced each time onCreateDialog builds dialog 2.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured on save and reapplied after the dialog lays out;
	 * 0 opens it at the top.
	 */
	int trackInfoScrollY;
	private boolean mShareMenuEnabled = true;

	/**
	 * Builds the share text for an item: the title, then brackets holding the non-empty album,
	 * artist and year joined by ", ", then the uri for remote items, all wrapped in the
	 * listening_to string. For example, title "Song", no album, artist "Ann" and year "1999" give
	 * "Song (Ann, 1999)". An item with no title falls back to its uri; a null item, or one with
	 * neither, yields listening_to with an empty name.
	 */
	private String describeTrack(AudioItem audioItem) {
		String name = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Brackets appear only when at least one of the three parts is non-empty, so a
				// bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				// Remote items also get their uri after a space, so the shared text carries the
				// address.
				if (audioItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}

				name = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					name = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, name);
	}


	/**
	 * Runs when the bind from onStart or playTrack completes. It refreshes the controls, settles
	 * whose playlist the service and screen share, consumes any pending auto-play and tries to
	 * start the cache pass.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is taken from the binder's serviceRef; audioService is checked
			// for null before each later use in this callback.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			playerBound = true;

			updatePlayerUi();
			// A track of this playlist that is already paused when the screen reconnects starts
			// the time blinking, as a Paused broadcast would.
			if (audioService != null && isCurrentPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds the same playlist, its instance replaces the
					// local one, so the current index and order changed by the service show in
					// this list. A different playlist in the service is left playing untouched.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.errorCount = 0;
						audioService.setResumeEnabled(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is given this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumeEnabled(false);
				}

				// An explicit track from the launching intent wins over the pending flag, and both
				// are cleared so auto-play happens once. Unlike refreshList, this path plays
				// without checking the service's state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			startCacheSync();
		}


		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			playerBound = false;
		}
	};

	/** Runs the cache pass once both the playback and the cache service are bound. */
	private void startCacheSync() {
		// Each connection callback calls this, so the check lets the later arrival start the pass,
		// while a non-null cacheSyncTask keeps a repeat connection from starting another.
		if (audioService != null && audioCacheService != null && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The file names are set on the service before startCacheSync, so they are in place
			// when the pass runs.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfNeeded("Audio520512_cache.dat");
			startCacheSync();
		}


		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A null service makes the cache menu actions fall back to intents and makes
			// cacheFileExists report false.
			audioCacheService = null;
		}
	};

	private AudioCacheController cacheController;

	/**
	 * First step for the ringtone, notification and alarm actions once write-settings is granted.
	 * It records the request, then asks for storage permission, with a rationale dialog when the
	 * platform says one is due, or sets the sound at once if permission is already granted. The
	 * request code doubles as the permission request code, so onRequestPermissionsResult receives
	 * 1, 2 or 3 and finishes the job with pendingTrackIndex.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still holds this call's requestCode
										// here, because it was stored just before the dialog
										// opened.
										ActivityCompat.requestPermissions(Audio520512.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Codes 1, 2 and 3 match the context-menu groups and map to the ringtone, notification
			// and alarm types; any other code does nothing.
			switch (requestCode) {
				default:
					break;

				case 1: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// The request was handled synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds
	 * for the manager to apply. The outcome comes back as PLAYLIST_LOADED, which installs the
	 * list, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.action.LOAD", null,
				this, Audio520512_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520512_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Blinks the elapsed time while a track is paused, with each tick showing or hiding the view.
	 * It starts on a Paused state and is stopped by stopBlink, which leaves the view visible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the elapsed position once a second while playing. It reposts itself on the seek bar
	 * only while the service reports playing, so pausing ends the chain. onStop nulls seekBar,
	 * which also ends it on the next tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			// -1 means the service has no position, so the text shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Registered in onStart for the cache service's status, downloaded, deleted and loaded
	 * broadcasts. It reacts the same way to each, whatever the action or extras.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows' cache words follow the cache, as after the cache pass.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/** The progress dialog of the fetch is closed. */
	void dismissTrackInfoProgress() {
		// removeDialog also drops the managed instance, so the next showDialog(3) builds it again
		// through onCreateDialog and onPrepareDialog, which starts a new fetch.
		removeDialog(3);
	}

	/** The info dialog is built anew from the trackInfo fields at its next show. */
	void updateTrackInfoViews() {
		removeDialog(2);
	}

	/** The fetch is over: its task and item are dropped, and the dialog opens at its top. */
	void resetTrackInfoState() {
		infoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the result of a fetch in dialog 2. The fetch state is cleared at once, and the dialog
	 * work is posted to the handler. The handler was created with the activity, so the dialog
	 * calls run on the UI thread even when this is called from another thread.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
		infoTask = null;
		pendingTrackItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String title = "";
					String shoutcast = "";
					// The empty sentinel is recognised by identity. A null or empty station info
					// means only the item's own title and description are shown.
					if (stationInfo != null && stationInfo != StationInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// For example, item title "Radio" and song title "Tune" give "Radio", two
						// line separators, then "Tune"; an empty song title leaves just "Radio".
						title = stationInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stationInfo.getSongTitle() : item.title;
						// The station text has one line each for online or offline (any non-zero
						// status counts as online), current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						shoutcast = getString(stationInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners,
								stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners,
								stationInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners,
								stationInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,
								stationInfo.bitrate);
					} else {
						title = item.title;
					}

					trackInfoTitle = title;
					// Station results carry no tags, so artist, album and year are blanked and
					// their sections hide.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Applies a shuffle setting to both the local and the service playlist, updates the indicator
	 * and rows, stores the setting under PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
		if (playlist != null) {
			playlist.order = mode;
			// The local list is reshuffled each time SHUFFLE is chosen, even if shuffle was
			// already on.
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				// When the service holds the same instance, or a list already in the same order,
				// it was shuffled above, so only a list in a different order is shuffled here.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		// The rows follow the new order, which a tap, Next and Previous act on.
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning; getShuffleMode later parses the stored name with
				// valueOf.
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL, and any other value, restores the plain shuffle icon in the dim indicator tint.
	 * SHUFFLE keeps the drawable and switches to the bright tintColor.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
				default: {
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SEQUENTIAL: {
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SHUFFLE: {
					indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed. ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS to the plain icon, both in the bright tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
				default:
				case OFF: {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK: {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ALL_TRACKS: {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service first, then on the local playlist, refreshes the
	 * indicator, stores the mode under REPEAT_MODE and optionally shows a toast. Either target may
	 * be missing; the preference is still written, so a playlist built later picks up the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back or outside dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceller).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service's playlist is this
	 * screen's; otherwise the play button shows. For example, a service playing another screen's
	 * playlist leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isCurrentPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false without a bound cache service or a non-empty path, so callers treat the file
	 * as unavailable in those cases.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * A null uri returns false, so a live item without a uri shows plain info without a request.
	 */
	private boolean differsFromLastBad(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Used when the app may not write system settings. It stores the request and, on OK, opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * uses to continue with the storage step.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app
								// whose permission is shown.
								intent.setData(Uri.parse("package:com.mivorio.dev455392.app959679"));
								startActivityForResult(intent, 50);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/* Hands the loaded playlist to the service, keeping the current track selected. */
	private void adoptPlaylist(Playlist newPlaylist) {
		// A service without a playlist simply receives the new one. A service holding a different
		// playlist keeps it, so another screen's playback is not disturbed. When it holds the same
		// playlist in another object, the current index is carried over; when it holds this
		// screen's own instance, the index search is skipped.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only while it points at the item being
					// played in the new list. Otherwise the item is looked up in the new list, first by
					// identity and then by uri, because a reloaded list may hold fresh objects for
					// the same tracks.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, the service plays an item whose uri sits at index 5 of
							// the reloaded list while its stored index is 3. The identity lookup
							// fails for the fresh object, and indexOfUri returns 5.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied to the new list whenever the service had a
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// errorCount is reset to 0 each time a playlist is handed over, as in playTrack and
			// the connection callback.
			audioService.errorCount = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio520512_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets tintColor and indicatorTint and applies them to the controls. A colour of -1 means use
	 * the primary text colour of the toolbar theme; if there is no toolbar theme, tintColor keeps
	 * its earlier value. indicatorTint becomes the toolbar theme's secondary text colour, computed
	 * with tintColor, or tintColor itself without a toolbar theme.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		indicatorTint = tintColor;

		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorTint = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), tintColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(tintColor);
		}

		TextView current = findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(tintColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon brighten
		// them for active modes.
		ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}

		TextView total = findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(tintColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and the item at
	 * trackIndex exist, that the item is not a live stream and, for ringtones, that the device has
	 * telephony. Each failure shows a long toast. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the RingtoneManager type, and reports through the RINGTONE_SET or ERROR
	 * broadcast.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(Audio520512.this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio520512.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(Audio520512.this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Plays the row at position, which indexes both the adapter and the playlist. The local
	 * playlist's current index is set, the service receives the playlist with its error count
	 * reset and resume disabled, and a play intent with TRACK_INDEX starts it. Nothing is sent
	 * when the adapter has no item there or the service is not bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.errorCount = 0;

				audioService.setResumeEnabled(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", position);
				startService(intent);

				// Forgetting the view makes the next updatePlayerUi treat the title as unset and
				// show the service's now-playing text.
				trackTitleView = null;

				// Binding with the same play intent lets a screen that is not yet connected
				// receive the service; a bound screen just refreshes its controls.
				if (!playerBound) {
					playerBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private static String getEventName() {
		return "audio_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int type) {
		int id;

		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
			}
			break;
		}

		return getString(id);
	}


	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets up controls and the list, restores saved state, then obtains the playlist. It is built
	 * at once from resource arrays, or requested from the playlist manager when expandable, unless
	 * the manager is already loading or expanding one. Services are bound in onStart, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingOrGettingTrackInfo;
		Intent intent;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio520512_activity_title);

		/* Inflate music controls if available. */
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated view keep the id from its own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Becomes true only when a fetch was in progress at save time, which forces a fresh
		// playlist load below.
		showingOrGettingTrackInfo = false;

		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appColor == -1) {
			this.appColor = AppColors.getThemeId(this);
		}

		/* Restore any stored track info information. */
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch interrupted by recreation leaves its item here, and onPrepareDialog reads it
			// to run the fetch again.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingOrGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so that a running spinner starts again once the menu is created and the
			// refresh item is kept.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

		}

		this.autoPlayPending = false;

		/* Only set up the playlist here if the manager isn't already loading or expanding one. */
		if (!Audio520512_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the tracks need expanding is worked out from the track type and file arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520512_track_types, R.array.Audio520512_track_files);
			if (this.playlistExpandable) {
				// Expandable playlists get the refresh menu item. The load below uses an age limit
				// of 0 while the info dialog is shown or being fetched, otherwise 24*60*60*1000 =
				// 86,400,000 ms, one day.
				this.refreshNeeded = true;

				/* Try to load a saved playlist, if one exists, or expand if not. */
				startPlaylistLoad(showingTrackInfo || showingOrGettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A fixed playlist is built synchronously from the resource arrays with the stored
				// shuffle and repeat modes. Its id is this class's name, the same id
				// expandPlaylist gives.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Audio520512/playlist_959679_455392_520512";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio520512_track_files, R.array.Audio520512_track_titles, R.array.Audio520512_track_descriptions, R.array.Audio520512_track_types);
				playlistBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
				playlistBuilder.order = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.id = getClass().getName();
				this.playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			/* The manager is already busy; on a fresh start, find out whether the playlist is expandable. */
			if (savedInstanceState == null) {
				// On a fresh start the flag is computed; after recreation the restored value
				// stands. refreshNeeded follows it.
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520512_track_types, R.array.Audio520512_track_files);
			}

			// Only an expansion shows the spinner; a load in progress just waits for its
			// broadcast.
			if (Audio520512_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		/* Set music stream type. */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout, AdConfig.Placement.CONTENT);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			this.displayRotation = d.getRotation();
		}

		// -1 selects the toolbar theme's colours until onToolbarSwatchReady supplies a text
		// colour.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigator.canReachParent(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when the service is bound and isSamePlaylist says its playlist is this screen's.
	 * The receivers, the seek bar and prev/next use it to act only on this screen's playback.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Build.VERSION_CODES.M no runtime grant is needed to write settings, so the answer is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestSettingsPermission uses. If the grant was given, the
		// stored action continues to the storage step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a device
		// without a phone radio, where ringtones are refused.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Binds both services, registers the four local receivers and refreshes the controls; onStop
	 * undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		// The START intent with player type 0 is used only to bind; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent intent = new Intent("com.mivorio.dev455392.app959679.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			// LocalBroadcastManager delivers only broadcasts sent in this process through the same
			// manager.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		if (this.cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app959679.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev455392.app959679.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(this.cacheServiceReceiver, intentFilter);
		}

		// Before the connection arrives this may show the idle state; onServiceConnected calls it
		// again.
		updatePlayerUi();
	}

	/**
	 * Saves fetch, dialog, refresh and title state under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the bundle lacks the key and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A fresh empty
	 * playlist with path, modes and id is handed over through the static setCurrentPlaylist before
	 * the intent starts. The manager saves the result to the JSON file and replies with
	 * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio520512_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Audio520512/playlist_959679_455392_520512";
		playlistBuilder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		playlistBuilder.order = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio520512_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		/* Configure expansion settings. */
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520512_track_files);
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520512_track_titles);
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520512_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520512_track_types);
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520512_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		/* Expand in the playlist manager service. */
		startService(intent);
		startRefresh();
	}

	/**
	 * Installs the playlist in the list, creating the adapter on first use and swapping its
	 * playlist later. It restores the saved scroll position and, when the service is bound, runs a
	 * pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520512));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity-private file that saveListPosition writes; the stored index
		// defaults to 0, so the first start shows the top of the list.
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a track already playing is not cut off. For example, a service
				// paused on this same playlist is left alone. The request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else  if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preference file holding the REPEAT_MODE and PLAYLIST_MODE names; the list position
	 * goes to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app959679.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode, OFF by default, and valueOf throws if the stored name is not a
	 * RepeatMode constant. The fallbacks to the playlist, the service and OFF apply only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder mode = null;

		SharedPreferences sp = getPrefs();
		if (sp != null) {
			// As with the repeat mode, the stored name must match a Playlist.PlaylistOrder constant
			// exactly or valueOf throws; SEQUENTIAL is the default when nothing has been stored.
			mode = Playlist.PlaylistOrder.valueOf(sp.getString("PLAYLIST_MODE",
					Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}

		// Reached only when getPrefs returned null, since valueOf either returns a constant or
		// throws.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.order;
			} else if (audioService != null) {
				mode = audioService.getPlaylistOrder();
			} else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences, or 0 when none is
	 * fully visible (NO_POSITION). It also stores the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Builds the two managed dialogs. Id 2 inflates a new trackInfoView each time it is created;
	 * id 3 is an indeterminate progress dialog whose cancel stops the running fetch. Other ids go
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Both OK and cancel clear the flag, so a later save no longer
								// records the dialog as shown.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				return d;
			}

			case 3: {
				ProgressDialog d = new ProgressDialog(Audio520512.this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// The task is cancelled, the item cleared and the dialog removed, so the
						// next request rebuilds it from scratch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return d;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs before each showing. For id 2 it fills the views from the trackInfo fields; for id 3 it
	 * starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// The views are filled only while the flag is set and the view exists. The title
				// defaults to track_has_no_title, and each other section, with its heading and
				// divider, shows only when its text is non-empty.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String dialogTitle = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							dialogTitle = trackInfoTitle;
						}
						title.setText(dialogTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The saved offset is applied in a posted runnable, so it takes effect
							// after the pending layout.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// Live streams, assets and remote files each use their own task. Each task is
				// stored in infoTask so the dialog's cancel can stop it.
				if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if (item.type.isLive()) {
						if (differsFromLastBad(item.uri)) {
							pendingTrackItem = item;
							// Live streams ask the station for metadata in the background. A
							// stream whose uri failed before with a snooze request skips the
							// network call and shows plain info at once.
							// The station's status, or its error, goes to this screen's live result class.
							LiveMetadataTask metadataTask = new LiveMetadataTask(new Audio520512$16(this, item));
							this.infoTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						this.pendingTrackItem = item;

						// The tags, or the failure, go to this screen's result class.
						final InfoCallback listener = new Audio520512$17(this, item);

						if (item.isAsset()) {
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
							this.infoTask = assetMetadataTask;
							try {
								AssetFileDescriptor assetFileDescriptor;
								String fromUri = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
								// A playlist still loading after a rotation gives no folder.
								if (folder != null && !"".equals(folder)) {
									fromUri = folder + "/" + fromUri;
								}
								// openFd throws IOException when the asset is missing or cannot be
								// opened as a descriptor, which the catch below handles.
								assetFileDescriptor = getAssets().openFd(fromUri);
								assetMetadataTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								// On failure the fetch state is cleared, and this screen's result
								// class for the item is posted to the handler, so it runs after
								// this prepare call.
								this.infoTask = null;
								this.pendingTrackItem = null;
								if (this.handler != null) {
									handler.post(new Audio520512$18(this, item));
								}
							}
						} else {
							// Other items are fetched by their uri.
							RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
							this.infoTask = remoteMetadataTask;
							remoteMetadataTask.execute(this.pendingTrackItem.uri);
						}
					}
				} else {
					if (this.handler != null) {
						// With no item to fetch, the progress dialog is removed in a posted
						// runnable, which runs after the current showDialog has finished.
						this.handler.post(new Runnable() {
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Only expandable playlists are refreshed on return. A manager status of EXPANDED expands
	 * again, and SAVED reloads the saved file with a one-day age limit; other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio520512_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Codes 1, 2 and 3 finish the ringtone, notification and alarm actions using
	 * pendingTrackIndex. An empty grantResults, as from an interrupted request, counts as a
	 * denial. The pending fields are reset for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
	 * pass, unbinds both services and unregisters every receiver, so nothing from them reaches the
	 * stopped screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio520512_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Dropping seekBar ends progressRunnable's polling on its next tick, and dropping
		// trackTitleView makes updatePlayerUi set the title again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it sets
	 * refreshInProgress so onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefresh() {
		boolean refresh = true;
		if (refreshItem != null) {
			refreshItem.expandActionView();
			refresh = false;
		}

		refreshInProgress = refresh;
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		refreshInProgress = false;
	}

	/**
	 * Re-reads the seek bar and brings every control in line with the service. When the service is
	 * missing or plays another playlist, all controls reset to the idle state and the rows redraw.
	 * Otherwise a prepared track sets the bar's maximum to the duration, the times and, if needed,
	 * the title, and polling starts when it is playing.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			} else {
				seekBar.setEnabled(true);
			}

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when no view is cached, nothing has been set, or the
				// idle text is showing, so an error or status text set by a broadcast survives.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int length = audioService.getDuration();
				if (length != -1) {
					setTotalTime(TimeFormatter.format(length));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only moves made by the user seek, and only in this screen's playback; the time text
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
	 * intent is sent, so the manager writes this object to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.action.SAVE", null,
				this, Audio520512_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.FILENAME", "Audio520512_playlist.json");

		Audio520512_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void stopBlink() {
		// The blink is stopped only when the time view has been looked up. The view is then forced
		// visible, so a stop in the hidden phase leaves no blank time.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the scroll position current for refreshList and for the
		// refresh action.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and audioService is cleared, so a late callback finds no service.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour. textColor goes to applyColors, where -1 again means the
		// theme's colours.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyColors(textColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the toolbar with its own icon. Refresh stays only for expandable
		// playlists, and a spinner recorded in refreshInProgress starts now that the item exists.
		if (mShareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress) startRefresh();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);	
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
		if (shuffleParent != null) {
			SubMenu sm = shuffleParent.getSubMenu();
			if (sm != null) {
				Playlist.PlaylistOrder playlistMode = getShuffleMode();
				int itemId;
				// Any order other than SEQUENTIAL checks the shuffle-on item.
				if (playlistMode == Playlist.PlaylistOrder.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem mi = sm.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
		if (repeatParent != null) {
			SubMenu sm = repeatParent.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				// OFF, and any value not listed, leaves the off item checked.
				switch (repeatMode) {
					default:
					case OFF:
						break;

					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
				}

				MenuItem mi = sm.findItem(itemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that set processed are not passed on; any other item, including the shuffle items,
		// also reaches super.onOptionsItemSelected.
		boolean processed = false;
		Intent stopIntent;

		switch (item.getItemId()) {
			default:
				break;

			case R.id.stop: {
				if (audioService != null) {
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat changes need a loaded playlist; without one the item passes to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}

			case R.id.refresh: {
				// The list position is saved first so refreshList can restore it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}

			case R.id.share: {
				String name = "";

				// A prepared service supplies the text even when it plays another screen's list:
				// its now-playing text unless that is empty or the idle text, then the uri of a
				// remote item. Otherwise the local current item is described, and an empty result
				// falls back to the theme name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (name.length() > 0) name += " ";
						name += audioItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						name = describeTrack(playlist.getCurrentItem());
					}
				}

				if (name.length() == 0) {
					name = getString(R.string.listening_to,
							AppColors.getThemeName(this, appColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(shareIntent);
				processed = true;
				break;
			}
		}

		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play hands the playlist to the service and starts the
	 * current index, or 0 without a playlist. Prev and next drive the service only for this
	 * screen's playback and otherwise just move the local selection. The shuffle indicator
	 * toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
	 * with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds a track's menu. The menu item id is the track position and the group id names the
	 * action: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share, plus cache groups from the
	 * adapter. Ringtone is offered only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (this.notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}

				// The cache entries, groups 11 to 19, for a track that can be downloaded.
				if (audioItem != null && audioItem.isDownloadable()) {
					PlaylistAdapter.addCacheMenuItems(menu, position);
				}
			}
		}
	}

	/**
	 * Dispatches by group id, with the item id as the track index; -1 and unknown groups go to the
	 * superclass. Most groups return true at once, while groups 14 and 15, and a started download
	 * in group 11, end at the shared return below.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);

			case 1: {
				if (this.ringtoneEnabled) {
					// Writing settings comes first. Storage permission is asked for next, through
					// onActivityResult if the settings screen had to be shown.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}

				return true;
			}

			case 2: {
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}

				return true;
			}

			case 3: {
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}

				return true;
			}

			case 4: {
				Intent shareIntent = null;

				if (this.shareEnabled) {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String name = describeTrack(audioItem);
							if (name.length() == 0) {
								name = getString(R.string.listening_to,
										AppColors.getThemeName(this, appColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, name);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				return true;
			}

			case 6: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// it to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}

				return true;
			}

			case 16: {
				if (audioService != null && this.playlist != null) {
					boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only on the row that is the current track of this
					// screen's playback; for other rows they do nothing.
					if (playlistSame && this.playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setResumeEnabled(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				return true;
			}

			case 17: {
				if (audioService != null && this.playlist != null) {
					boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playlistSame && this.playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setResumeEnabled(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				return true;
			}

			case 18: {
				if (audioService != null && this.playlist != null) {
					boolean changed = false;
					boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// The current track is also rewound by seeking to 0. Any other row only has
					// its stored cache progress reset, which needs the cache service.
					if (playlistSame && this.playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			}

			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						// Without a bound cache service, the delete goes through an intent
						// carrying the uri.
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				return true;
			}

			// Both groups play the row, then reach the shared return below.
			case 14:
			case 15: {
				playTrack(index);
				break;
			}

			// Downloads the track and plays it when done. The play intent carries the index,
			// playlist id, manager prefix, title and a PendingIntent that reloads the playlist
			// file. Each PendingIntent gets a fresh IdGenerator request code, because
			// PendingIntents that differ only in extras would otherwise match and reuse one
			// another.
			case 11: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					// Live streams and items that cannot be downloaded are refused without a
					// message.
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						int downloadRequest = IdGenerator.nextId();
						Playlist currentList = this.playlist;
						String title = audioItem.title;
						Intent autoPlayIntent = new Intent("com.mivorio.dev455392.app959679.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYER_TYPE", 0);

						if (currentList != null) {
							autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_ID",
									currentList.id);
						}

						autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_MANAGER_PREFIX",
								Audio520512_PlaylistManager.getPackagePrefix());

						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.TITLE", title);
						}

						Intent loadIntent = Audio520512_PlaylistManager.createLoadIntent(this,
								"Audio520512_playlist.json");
						PendingIntent manualPlaylistLoadIntent = PendingIntent.getService(this,
								IdGenerator.nextId(),
								loadIntent,
								0);
						autoPlayIntent.putExtra("com.mivorio.dev455392.app959679.extra.PLAYLIST_LOAD_INTENT",
								manualPlaylistLoadIntent);

						final PendingIntent autoPlayIntentPending = PendingIntent.getService(this,
								downloadRequest,
								autoPlayIntent,
								0);
						if (autoPlayIntentPending != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntentPending);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY_INTENT", autoPlayIntentPending);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(Audio520512.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						break;
					} else {
						return true;
					}
				} else {
					return true;
				}
			}

			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLive()) {
						// Queued downloads do not auto-play. Without the service bound, the same
						// request travels as a DOWNLOAD intent with AUTOPLAY false.
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev455392.app959679.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev455392.app959679.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}

				return true;
			}

			case 13: {
				// Cancelling needs the bound cache service; without it nothing happens.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				return true;
			}
		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service plays this screen's
	 * playlist; other broadcasts are dropped before their action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaying()) {
				return;
			}

			if ("com.mivorio.dev455392.app959679.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.STATE");

				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					default:
						break;

					case Stopped: {
						if (Audio520512.this.seekBar == null) {
							Audio520512.this.seekBar = Audio520512.this.findViewById(R.id.seekbar);
						}
						if (Audio520512.this.seekBar != null) {
							Audio520512.this.seekBar.setProgress(0);
						}

						Audio520512.this.setCurrentTime("0:00");
						Audio520512.this.updatePlayPauseButtons(false);
						Audio520512.this.stopBlink();

						// A stopped track clears a real title but leaves the idle text in place.
						if (Audio520512.this.statusText != null && !Audio520512.this.statusText.equals(getString(R.string.no_track))) {
							Audio520512.this.setTrackTitle("");
						}
						break;
					}

					// Preparing already shows the pause button and a reset bar before the player
					// reports Playing.
					case Preparing: {
						if (audioService != null) {
							Audio520512.this.setTrackTitle(audioService.getNowPlayingText());
						}
						Audio520512.this.updatePlayPauseButtons(true);
						Audio520512.this.stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					// Playing re-reads everything through updatePlayerUi, which also restarts
					// position polling.
					case Playing: {
						Audio520512.this.updatePlayerUi();
						Audio520512.this.updatePlayPauseButtons(true);
						Audio520512.this.stopBlink();
						break;
					}

					case Paused: {
						Audio520512.this.updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
				}

				// Every state change redraws the rows so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app959679.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio520512.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev455392.app959679.extra.SEEK_POSITION", 0);
					Audio520512.this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev455392.app959679.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.NOW_PLAYING_TEXT");
				// An empty text shows the idle text. A text arriving while stopped blanks the
				// title instead, unless the idle text is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev455392.app959679.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev455392.app959679.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev455392.app959679.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app959679.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev455392.app959679.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists reported by the playlist manager. LOADED and EXPANDED take the manager's
	 * current playlist, apply the stored repeat and shuffle modes, hand it to the service through
	 * adoptPlaylist and redraw; LOADED also saves it again. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistSame;
			Playlist.RepeatMode repeatMode;
			Playlist.PlaylistOrder shuffleMode;
			Playlist servicePlaylist;

			if ("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				playlistSame = true;
				// Computed before the field is replaced. It is false without a service or when the
				// service holds a different playlist; a service with no playlist counts as the
				// same, so it is given the new list.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistSame = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				servicePlaylist = Audio520512_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (playlistSame) {
						// playlistSame implies a bound service, so the playlist is set directly,
						// whether or not adoptPlaylist already did.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlayerUi();
					if (audioService != null && isCurrentPlaying()) {
						AudioService.PlaybackState state = audioService.getState();

						if (state == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playlistSame = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistSame = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				servicePlaylist = Audio520512_PlaylistManager.getCurrentPlaylist();
				if (servicePlaylist != null) {
					playlist = servicePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistSame) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefresh();
			} else if ("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev455392.app959679.Audio520512.PlaylistManager.broadcast.ERROR".equals(action)) {
				String taskState = intent.getStringExtra("com.mivorio.dev455392.app959679.PlaylistManager.extra.STATUS");
				if (taskState != null) {
					// The status extra must be a PlaylistStatus constant name, or valueOf
					// throws; only an expansion error stops the refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(taskState);

					switch (status) {
						case ERROR_EXPANDING: {
							stopRefresh();
							break;
						}

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/* Brings the cache states of the playlist's items in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs on a background thread and reads the activity's playlist and service fields. With
		 * the player bound, each downloaded entry has its pin repaired against the file on disk,
		 * queued downloads are queued again when storage is available, and this playlist's current
		 * item gets STREAMING, PLAYING or PAUSED. Without the player, only the pin repair runs.
		 * The loop stops early when the pass is cancelled.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean canRead = CachePreferences.isStorageAvailable();
				boolean canWrite = CachePreferences.isStorageAvailable();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() matches no row, so during another screen's playback no
					// item counts as current.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameItem(currentItem);
							if (audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry loses its pin when its file is gone or storage is
								// unreadable. An unpinned DOWNLOADED entry is pinned if its file
								// exists and reset to NONE if not.
								if (cacheItem.pinned) {
									if (!(canRead && cacheFileExists(cacheItem.filePath))) {
										audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canRead && cacheFileExists(cacheItem.filePath)) {
										audioCacheService.setItemPinned(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (canWrite && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// PLAYING or STREAMING on any item other than this playlist's
									// current one is out of date and becomes STOPPED.
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item that is neither playing nor paused keeps its
									// state.
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (canRead && cacheFileExists(cacheItem.filePath)) {
										continue;
									}
									audioCacheService.setItemPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canRead && cacheFileExists(cacheItem.filePath)) {
										audioCacheService.setItemPinned(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Rows redraw only after a pass that changed something and was not cancelled.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
