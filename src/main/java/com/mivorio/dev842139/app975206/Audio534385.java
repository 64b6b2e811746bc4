/*
 * Runs the audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView and
 * sends play, pause, seek and mode changes to AudioService as service intents. onStart binds
 * AudioService and AudioCacheService and registers local receivers for player, ringtone and
 * playlist-manager broadcasts, and onStop undoes each of them, so bindings and receivers exist
 * only between the two. When AudioService connects, the shown playlist is reconciled with the
 * service's and any pending autoplay runs. Loading and expanding are done by
 * Audio534385_PlaylistManager, whose results return through PlaylistManagerReceiver, while shuffle
 * and repeat modes persist in shared preferences.
 */
package com.mivorio.dev842139.app975206;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio534385 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
		PlaylistAdapter.PlaylistItemMenuListener {
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean retainingInstance;
	private TextView currentTimeView;
	private int toolbarColor;
	private TextView titleView;
	private TextView totalTimeView;
	/**
	 * The list this screen shows. The service connection and PlaylistManagerReceiver may replace
	 * it with the service's or the manager's instance, so other code should not hold on to an old
	 * reference.
	 */
	private Playlist playlist;
	/**
	 * True while the track-info dialog (id 2) should be on screen. It is saved across rotation so
	 * onPrepareDialog can refill the dialog, and it is cleared by the dialog's OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private View infoView;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept so showToast can reuse a single Toast, letting a new mode message replace the visible
	 * text instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Both colours start equal. applyToolbarColors recomputes them from the toolbar theme or
	 * swatch, and the mode indicators use inactiveColor for an off mode and activeColor for an on
	 * mode.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private boolean serviceBound = false;
	/**
	 * Marks a bindService call whose connection has not arrived yet. It stops onStart from binding
	 * twice and makes onStop unbind a binding still in flight.
	 */
	private boolean serviceBinding = false;

	private static boolean enabledFlag = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Content options
	private boolean showRingtoneOption = true;
	/**
	 * Like showRingtoneOption, these flags are checked both when the item menu is built and again
	 * when an entry is chosen, so the menu and its handling stay consistent.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	/**
	 * True when the resource arrays describe a playlist that needs expanding by the manager. In
	 * that case the list comes from the saved JSON file or from an expand job rather than being
	 * built in onCreate, and onStop saves it.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	/**
	 * Records that the refresh progress was requested before the options menu existed.
	 * onCreateOptionsMenu then starts it once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * The waiting sound action (1 ringtone, 2 notification, 3 alarm) and its row position. They
	 * survive the trip through the settings screen and the permission dialog, and -1 means nothing
	 * is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	private boolean blinkVisible = false;
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time label between shown and hidden, which is how a paused track
			// is marked. blinkVisible holds the phase for the next run.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the blink and forces the label visible, because the blink may have stopped on its
	 * hidden phase.
	 */
	private void resetTitleBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRequest cacheListener;
	private CacheSyncTask cacheTask;

	private void setTrackTitle(String s) {
		// statusText is stored even when the view is missing, because updateServiceUi, the
		// receivers and onSaveInstanceState compare or save this string rather than reading the
		// view.
		statusText = s;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Created on the main thread with the activity. It is used to post dialog work so that it runs
	 * after onPrepareDialog or the info listener has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second. It reschedules itself only while isPlaying is
	 * true, so the loop ends by itself at pause or stop, and a position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int i = audioService.getPosition();
				if (i != -1) {
					seekBar.setProgress(i);
					setCurrentTime(TimeFormat.format(i));
				} else {
					seekBar.setProgress(i);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Rebuilds the control bar from the service. With no service, or with the service playing
	 * another playlist, it resets everything to an idle 'no track' state; otherwise the seek
	 * range, position, times and title come from the service and the seek listener is attached.
	 */
	private void updateServiceUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// The adapter is notified in the idle case too, so rows drop any playing highlight left
		// from this playlist.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();

			// update track colors
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only when none is shown yet or it still reads
			// 'no track'. A text already pushed by NOW_PLAYING_TEXT_CHANGED or an error message is
			// therefore not overwritten.
			if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormat.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			// A duration of -1 shows as 0:00 rather than a formatted negative time.
			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormat.format(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				// Starts the one-second polling only if playback is running; a paused track keeps
				// a still position.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			// The service has no track, so the bar is enabled but stays at 0 until a track is
			// loaded.
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar bar,
					int progress, boolean fromUser) {
				// Only drags by the user seek, and only when this playlist is the one playing.
				// Otherwise the time label follows the thumb without touching playback.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar bar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public void onClick(View paramView) {
		if (paramView == null) {
			return;
		}

		int id = paramView.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play gives the service this screen's playlist and starts at the playlist's
				// current index, or 0 with no playlist, from position 0.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent
						.putExtra(
								"com.mivorio.dev842139.app975206.extra.PLAYER_TYPE",
								0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the service only when it plays this playlist. Otherwise
			// they only move this playlist's current index and repaint the rows to show the new
			// selection.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes, and any mode other than SEQUENTIAL switches shuffling
			// off.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that names
			// each new mode.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Most UI updates are gated on this check. The service may be busy with a different playlist,
	 * and then this screen's controls stay idle.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Connects to AudioService and syncs the playlist and player controls
	 * with it
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Every later step checks audioService for null again, since the binder's reference is
			// taken as is.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so the controls first reflect whatever the
			// service was already doing.
			updateServiceUi();
			// if this is already playing, then update ui to reflect that state:
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}

			// If the service already holds a matching non-empty playlist, the screen adopts the
			// service's instance so both share one index and state. If the service holds none, it
			// gets this screen's list. A different non-empty service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// is it the playlist we're showing?
					boolean sameList = playlist.isSameAs(servicePlaylist);
					if (sameList) {
						playlist = servicePlaylist;
						// Resume position and auto-resume are cleared so the service does not jump
						// back into an older position of this list.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// Autoplay waits for the connection. An index from the launching intent wins over
				// a pending start from the top, and each is used only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs even when no playlist exists yet, so the indicators always reflect the saved
			// modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops here; audioService keeps its last reference until
			// onDestroy clears it.
			serviceBound = false;
		}

	};

	/**
	 * Once bound, the cache service is given its state file names, and a CacheSyncTask checks
	 * every row's cache state against the files and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.queueMerge("Audio534385_cache.dat");
			// Brings the rows' cache states in line with the files and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio534385.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}

	};

	private void updatePlayPauseButtons(boolean showPlaying) {
		// Exactly one of play and pause is visible. Pause shows only if the caller asks and this
		// playlist is the one playing, so callers can pass the service's state without checking.
		// For example, true while another list plays still shows play.
		showPlaying &= isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private int rotation = -1;

	/**
	 * Prepare the playlist item context menu just before it's displayed
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, final int position) {
		// No menu is built for a row outside the playlist, for example after the list shrank under
		// an open menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Every entry carries the row position as its item id and the action as its group: 6
			// is track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
			// onContextItemSelected reads both back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneOption) {
			// The ringtone entry appears only on a device that reports telephony.
			if (isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationOption) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

	}

	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE rules
		// ringtones out.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named file, apart from the activity's own
		// preferences, which hold the list position.
		return getSharedPreferences("com.mivorio.dev842139.app975206.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to both this playlist and the service's. The service's list is reshuffled
	 * only if its order differs, so when both are the same object it is shuffled once, not twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean same = false;
				if (playlist != null) {
					same = servicePlaylist.hasSameOrder(playlist);
				}
				if (!same) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// save the mode
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored by enum name; loadShuffleMode reads it back with valueOf, and commit
				// writes it before returning.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Options-menu changes pass null, so only button presses show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only recolours the current drawable, while the other cases also reset the
			// icon.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK swaps in the single-repeat icon, so each other case must put the normal
			// icon back.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Unlike shuffle, the service receives repeat mode through its own setter rather than
			// by changing its playlist.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// save the mode
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * Handle context menu item selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position that onCreateItemMenu put there, and the group id
		// selects the action.
		int position = item.getItemId();
		// An id equal to NO_POSITION cannot name a row, so the item goes to the superclass.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		if (item.getGroupId() == 6) {
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(position);
				if (currentItem != null) {
					// Track info only stores the item and shows the progress dialog.
					// onPrepareDialog for id 3 then starts the actual lookup.
					pendingItem = currentItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (item.getGroupId()) {
		// Each sound type first needs WRITE_SETTINGS. Without it the settings screen is offered,
		// and onActivityResult continues to the storage check afterwards.
		case 1:
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (showShareOption) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String message = getNowPlayingText(selectedItem);
						// Falls back to the app-name text when the item yields no text.
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppNames
									.getName(this, listeningToResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Download then play. The service PendingIntent carries everything AudioService needs to
		// play this row once the download ends, including a second PendingIntent that reloads the
		// saved playlist file.
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.source.isLive()) {
					// PendingIntents that differ only in extras count as equal, so every
					// PendingIntent here gets a fresh request code from IdGenerator to avoid being
					// matched with an existing one.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev842139.app975206.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(
							"com.mivorio.dev842139.app975206.extra.TRACK_INDEX",
							position);
					playIntent.putExtra(
							"com.mivorio.dev842139.app975206.extra.PLAYER_TYPE",
							0);
					if (currentPlaylist != null) {
						playIntent.putExtra(
								"com.mivorio.dev842139.app975206.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev842139.app975206.extra.PLAYLIST_MANAGER_PREFIX",
							Audio534385_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"com.mivorio.dev842139.app975206.extra.TITLE",
								title);
					}
					Intent loadIntent = Audio534385_PlaylistManager
							.createLoadIntent(this, "Audio534385_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev842139.app975206.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(
							this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						// With the cache service bound the call is direct. Otherwise the same
						// request goes as a DOWNLOAD intent, which also starts the service.
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.uri,
									false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev842139.app975206.extra.FROM_URI",
											selectedItem.uri);
							cacheIntent.putExtra(
									"com.mivorio.dev842139.app975206.extra.AUTOPLAY", true);
							cacheIntent
									.putExtra(
											"com.mivorio.dev842139.app975206.extra.AUTOPLAY_INTENT",
											pendingIntent);
							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		// Download only, with AUTOPLAY false so nothing plays when it finishes.
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(selectedItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent
								.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI",
										selectedItem.uri);
						cacheIntent.putExtra(
								"com.mivorio.dev842139.app975206.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback.
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing, and clear resume state first.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			// Restart from the start. For the playing row it seeks to 0 and also clears the stored
			// progress; for any other row only the stored progress is cleared, which needs the
			// cache service.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}

				// Rows are repainted only when something was reset, so their progress colours
				// update.
				if (changed) {
					// update track colors
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
			break;
		case 19:
			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is not bound.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteFile(selectedItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev842139.app975206.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent
								.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI",
										selectedItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean canWriteSettings() {
		// Before API 23 this permission needs no runtime grant, so it counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons use one listener, which tells them apart by its which argument. Back or
		// outside taps go to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending action, then asks to open the system write-settings page for this
	 * package. Request code 50 is matched in onActivityResult to go on to the storage step.
	 */
	private void requestWriteSettingsPermission(final int type, int position) {
		pendingPermissionType = type;
		pendingPermissionIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			/**
			 * This method will be invoked when a button in the dialog is
			 * clicked.
			 *
			 * @param dialog The dialog that received the click.
			 * @param which  The button that was clicked.
			 */
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev842139.app975206"));
					startActivityForResult(intent, 50);
					break;
				default:
					// Any other button, like a cancel, drops the pending action.
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Asks for storage permission if needed, then sets the item as a ringtone,
	 * notification sound or alarm sound. Type is 1, 2 or 3 respectively.
	 */
	private void requestStoragePermission(final int type, final int position) {
		pendingPermissionType = type;
		pendingPermissionIndex = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without storage permission the method returns here. The work resumes in
		// onRequestPermissionsResult, with the sound type (1, 2 or 3) as the request code and
		// pendingPermissionIndex as the row.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the explanation dialog comes first and
			// its OK button makes the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					/**
					 * This method will be invoked when a button in the dialog is
					 * clicked.
					 *
					 * @param dialog The dialog that received the click.
					 * @param which  The button that was clicked.
					 */
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionType is read at click time and still holds the type
							// unless the request was dropped.
							ActivityCompat.requestPermissions(
									Audio534385.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}

				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}

			return;
		}

		// Permission is already held, so the sound is set now and the pending state is cleared
		// below.
		switch (type) {
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the info dialog's strings and scroll offset so onPrepareDialog can rebuild it
		// after rotation. It also saves the refresh and status values that onCreate restores.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Scroll is read only while the dialog shows; otherwise the last stored offset
				// stays in infoScrollY.
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState
				.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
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
	 * Apply the active and inactive colors to the player controls. If you pass
	 * -1 the active color is taken from the toolbar theme.
	 * 
	 * @param activeForeground
	 *            The color of active elements. -1 if not specified yet
	 */
	private void applyToolbarColors(int activeForeground) {
		int foreground;
		// With -1 and no toolbar theme attribute, activeColor keeps its previous value.
		if (activeForeground == -1) {
			// Color is not set
			int toolbarTheme = ThemeUtils.resolveAttr(
					this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foreground = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = foreground;
			}
		} else {
			activeColor = activeForeground;
		}

		// The inactive colour defaults to the active one and is derived from it only when a
		// toolbar theme is found.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme),
					activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Mode indicators start inactive; updateModeIndicators later colours them for the saved
		// modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView time = (TextView) findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(activeColor);
		}

	}

	@Override
	protected void onToolbarSwatchReady(int background, int foregroundColor) {
		// A background of -1 means none; the foreground is passed on as is, where -1 falls back to
		// the theme.
		if (background != -1) {
			toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio534385_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always returns "audio_event": "Audio" is lowercased to "audio" and the suffix is appended.
	 */
	private static String getAnalyticsEventName() {
		String name = "Audio";
		name = name.toLowerCase();
		return name + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio534385_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 (View.NO_ID) keeps the inflated root's own id instead of replacing it.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resource id of the app name used in share texts when nothing better is available.
		if (listeningToResId == -1) {
			listeningToResId = AppNames.getResId(this);
		}

		boolean hasPendingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A lookup that was in progress at rotation makes the saved list load with a maximum
			// age of 0.
			hasPendingInfo = pendingItem != null;
			infoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			infoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			infoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			infoYear = savedInstanceState.getString(
					"TrackInfoYear");
			infoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			infoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(
					"StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startupIntent = getIntent();
		if (startupIntent != null) {
			// The launching intent may name a track to start once the service connects; -1 means
			// none.
			autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
			startupIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A manager job already running will broadcast its result, so only the flags are set here.
		// The refresh progress shows if the job is an expand.
		if (Audio534385_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio534385_track_types,
								R.array.Audio534385_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio534385_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio534385_track_types,
							R.array.Audio534385_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved file is requested with a maximum age of 86,400,000 ms (24 hours), or 0
				// while track info is showing or pending.
				loadPlaylist(showingTrackInfo || hasPendingInfo ? 0L : 86400000L);
			} else {
				// A non-expandable list is built synchronously from the resource arrays with the
				// saved modes. Its id is the activity class name, the same id expandPlaylist gives
				// its list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.title = "Audio534385/playlist_2";
				builder = builder.withResources(this,
						R.array.Audio534385_track_files,
						R.array.Audio534385_track_titles,
						R.array.Audio534385_track_descriptions,
						R.array.Audio534385_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter the first time and swaps its playlist on later calls. It then restores
	 * the scroll position and, with a service connected, runs any pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534385));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isPlaying =
					playlist.isSameAs(audioService.getPlaylist());
			// Autoplay starts only if the service is stopped, or is paused on a different
			// playlist. A service already playing this list is left as it is.
			if (audioService.isStopped()) {
				playTrack(autoPlayTrack);
			} else if (audioService.isPaused() && !isPlaying) {
				playTrack(autoPlayTrack);
			}
			// The index is used up even when playback was not started, so a later refresh never
			// replays it.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrack(0);
			} else if (audioService.isPaused() && !isPlaying) {
				playTrack(0);
			}
		} else {
			// With no autoplay request, autoPlayPending is left as it was.
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * Sets the current index first, then starts the service only if the adapter has an item at
	 * that index and audioService is set. If the bound flag was cleared, the same intent is used
	 * to bind again and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updateServiceUi take the new track's title from the
			// service, because that refresh only runs when titleView is null or the title reads
			// 'no track'.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateServiceUi();
		}
	}

	private void restoreListPosition() {
		// The activity's own preferences; with nothing saved, the list scrolls to the top.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state and current track are saved next to the scroll position
						// in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public void onDestroy() {
		// Cancels a running info lookup and drops the pending item and the service reference
		// before the activity goes.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface di, int which) {
							// Clearing the flag keeps the next rotation from reopening the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					// Cancelling aborts the lookup and removes the managed dialog, so the next
					// track-info request builds a fresh one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the 'no title' text instead of a blank.
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// pendingItem is set by the context menu or restored in onCreate. Without it, an error
			// toast is posted instead.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// A live stream is queried with ShoutcastInfoTask only when its URI differs from
				// lastBadHtml. A repeated URI shows the item's own data at once through
				// showTrackInfo with an empty TrackInfo.
				if (item.source.isLive()) {
					if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio534385TrackInfoListener(this, item));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				this.pendingItem = item;
				// The tasks deliver on the UI thread, where the listener closes the progress dialog
				// and opens the info dialog.
				MetadataListener callback = new Audio534385MetadataListener(this, item);
				// Assets are read through a descriptor opened on the asset path, prefixed by the
				// playlist folder when it is set. For example, folder "music" and uri "a.mp3" give
				// "music/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;
					try {
						String uri = item.uri;
						// A dialog restored after rotation can come before the list has loaded.
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// Posted so it happens after onPrepareDialog has returned. The dialog then
						// shows only the item's own title and description.
						if (handler != null) {
							handler.post(new Audio534385ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any other item is looked up by its URI with ItemInfoTask.
				ItemInfoTask urlTask = new ItemInfoTask(callback);
				infoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			if (handler != null) {
				// Posted so the toast appears after onPrepareDialog returns.
				handler.post(new Audio534385ErrorToast(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		// Share is forced into the toolbar when enabled and removed when not.
		if (showShareMenu) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh stays only when the list can be expanded. A progress request made before the
		// menu existed starts now that refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved first, so the expanded list reopens at the same row.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			// Shuffle choices leave handled false, so the item also goes to the superclass.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String message = "";
			// Builds the share text from the service when it has a track: its now-playing text
			// unless that reads 'no track', plus the URI for remote items. Otherwise it uses this
			// playlist's current item, and last the app-name text.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getNowPlayingText(playlist.getCurrentItem());
				}
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppNames
						.getName(this, listeningToResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			handled = true;
		} else if (id == R.id.stop) {
			handled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved here so the list position survives even if the activity is destroyed before it
		// stops.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable list, the manager's status is read again. EXPANDED triggers
		// another expand, and SAVED a load with the 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio534385_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. If writing is now allowed, the
		// stored sound action goes on to the storage check; otherwise it is dropped.
		if (requestCode == 50) {
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types given to requestPermissions. An empty results
		// array sets nothing, and the pending state is cleared in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app975206.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is tried again at the
			// next onStart.
			cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app975206.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app975206.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app975206.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app975206.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app975206.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateServiceUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved unless the manager is already saving or expanding it, which would
		// overwrite the file itself.
		if (playlistExpandable && !Audio534385_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still in flight must be undone too, because bindService has already registered
		// the connection.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these makes the next updateServiceUi and setTrackTitle look the views up again.
		titleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	/**
	 * Monitors player state changes broadcast by the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev842139.app975206.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.mivorio.dev842139.app975206.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant; valueOf throws for any other
				// value.
				AudioService.PlayerState playerState =
						AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
				// Preparing already shows pause, ends any blink and zeroes the progress for the
				// new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTitleBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetTitleBlink();

					// Stopped blanks the title unless it reads 'no track'.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateServiceUi();
					updatePlayPauseButtons(true);
					resetTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}

				// update track colors
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app975206.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.mivorio.dev842139.app975206.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev842139.app975206.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.NOW_PLAYING_TEXT");
				// An empty text becomes 'no track'. A non-empty text is blanked while the service
				// is stopped and a real title is shown, which matches the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev842139.app975206.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev842139.app975206.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev842139.app975206.extra.ERROR_MESSAGE");
				// Errors replace the title text rather than opening a dialog.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference always wins. loadShuffleMode returns null only when getPrefs does,
		// and only then do the playlist's or service's modes count.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode
					: audioService != null ? audioService.getShuffleMode()
							: Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode
					: audioService != null ? audioService.getRepeatMode()
							: Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * With no saved value the default name gives OFF; a stored name that is not a constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences sharedPreferences = getPrefs();
		return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences sharedPreferences = getPrefs();
		return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences
				.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Hands the manager a playlist shell with the current title, modes and id, then asks it to
	 * expand the resource arrays into it and save the result to the JSON file. PLAYLIST_EXPANDED
	 * later delivers the list to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.action.EXPAND",
						null, getApplicationContext(),
						Audio534385_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.title = "Audio534385/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio534385_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev842139.app975206.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio534385_track_files);
		intent.putExtra(
				"com.mivorio.dev842139.app975206.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio534385_track_titles);
		intent
				.putExtra(
						"com.mivorio.dev842139.app975206.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio534385_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev842139.app975206.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio534385_track_types);
		intent.putExtra(
				"com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME",
				"Audio534385_playlist.json");
		intent
				.putExtra(
						"com.mivorio.dev842139.app975206.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		// The progress runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshMenu();
	}

	private void showRefreshMenu() {
		// Expanding the refresh item's action view shows the progress. With no menu yet, the
		// request waits in startProgressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Keeps the service's playlist index and player state in step with a
	 * newly loaded or expanded playlist
	 */
	private void syncServicePlaylist(Playlist current) {
		if (audioService != null && current != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// When the service's list is not equivalent to this one but is the same playlist,
				// the current index is carried across. The service's index is kept if its item is
				// the one playing; otherwise the playing item is searched in the new list, first
				// as an item, then by URI.
				if (!servicePlaylist.isEquivalent(playlist)) {
					if (!servicePlaylist.isSameAs(current)) {
						return;
					}
					int idx = servicePlaylist.getCurrentIndex();
					if (idx == -1
							|| !AudioItem.same(
									servicePlaylist.getItem(idx),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService
								.getCurrentItem();
						if (currentItem != null) {
							idx = current.indexOf(currentItem);
							// try again based on URI alone
							if (idx == -1) {
								idx = current
										.indexOf(currentItem.uri);
							}
						} else {
							idx = -1;
						}
					}

					// An index that is still -1, or outside the list, leaves the new list's
					// current index unchanged.
					if (current.isValidIndex(idx)) {
						current.setCurrentIndex(idx);
					}
				}

				current.playerState =
						audioService.getState();
			}
			// Reached unless the service plays a different playlist. The service then adopts the
			// new list from position 0.
			audioService.setPlaylist(current);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Reacts to playlist load, expand and error broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist current;

			if ("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Does user interface match current playlist?
				boolean currentPlaylist =
						audioService != null && (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap, so the new list gets the saved settings rather
				// than whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				current = Audio534385_PlaylistManager.getLoadedPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the list
					refreshPlaylistAdapter();

					// Update the indicator icons
					updateModeIndicators();

					// ... and save these settings
					savePlaylist();

					// currentPlaylist was tested against the list shown before the swap.
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Refreshes the controls against the new list, then restarts the blink if this
					// list is paused.
					updateServiceUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When loading reports NOT_LOADED, the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Does user interface match current playlist?
				boolean currentPlaylist =
						audioService != null && (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				current = Audio534385_PlaylistManager.getLoadedPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the list
					refreshPlaylistAdapter();

					// Update the indicator icons
					updateModeIndicators();

					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The progress is hidden whether or not a list came back.
				hideRefreshMenu();
			} else if ("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// no action
			} else if ("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Handle the expand error
				String statusName =
						intent.getStringExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum age.
	 * PlaylistManagerReceiver handles the outcome.
	 */
	private void loadPlaylist(long expireIntervalMillis) {
		Intent intent =
				new Intent("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.action.LOAD",
						null, this, Audio534385_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME",
				"Audio534385_playlist.json");
		intent
				.putExtra(
						"com.mivorio.dev842139.app975206.PlaylistManager.extra.MAX_AGE_MILLISECS",
						expireIntervalMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent =
				new Intent("com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.action.SAVE",
						null, this, Audio534385_PlaylistManager.class);
		intent
				.putExtra(
						"com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME",
						"Audio534385_playlist.json");
		// The list goes to the manager through its static slot before the SAVE intent, which
		// carries only the file name.
		Audio534385_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	int infoScrollY;
	private boolean isNewBadHtml(String html) {
		// True for a non-null URI that differs from the one stored in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String path) {
		// False without a bound cache service or with an empty name; otherwise checks for the file
		// at the cache service's path.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedFilePath(path)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app975206.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * The item whose info is being fetched. It is set by the context menu, saved across rotation,
	 * and cleared when the result is shown or the lookup is cancelled.
	 */
	AudioItem pendingItem;
	String infoTitle;
	String infoYear;
	private String statusText;

	String infoAlbum;
	InfoLoadTask infoTask;
	String infoArtist;
	String infoShoutcast;
	String infoDescription;
	volatile String lastBadHtml;

	/**
	 * With real stream info, the title gets the stream description after a blank line, and the
	 * shoutcast block lists status, listeners, peak, maximum and bitrate one per line. For title
	 * "Radio" and description "Jazz" the title becomes "Radio", a blank line, then "Jazz". Artist,
	 * album and year are emptied so onPrepareDialog hides their rows.
	 */
	private void fillStreamInfo(AudioItem item, TrackInfo trackInfo) {
		String shoutcastText;
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String newline = System.getProperty("line.separator");
			infoTitle =
					trackInfo.getDescription().length() > 0 ? item.title + newline
						+ newline + trackInfo.getDescription()
					: item.title;
			shoutcastText =
					getString(trackInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ newline
							+ getString(R.string.metadata_current_listeners,
									trackInfo.currentListeners,
									trackInfo.uniqueListeners)
							+ newline
							+ getString(R.string.metadata_peak_listeners,
									trackInfo.peakListeners)
							+ newline
							+ getString(R.string.metadata_max_listeners,
									trackInfo.maxListeners)
							+ newline
							+ getString(R.string.metadata_bitrate,
									trackInfo.bitrate);
		} else {
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
	 * info dialog, scrolled to its top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamInfo(item, trackInfo);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Clears the finished lookup. */
	void dismissInfoDialog() {
		infoTask = null;
		pendingItem = null;
	}

	/** The info dialog's text is new: it opens at its top. */
	void setupInfoDialogWithDynamicData() {
		infoScrollY = 0;
	}

	void updateInfoDialog() {
	}

	private AudioService audioService;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subItem = item.getSubMenu();
			if (subItem != null) {
				MenuItem checkItem = subItem.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subItem = item.getSubMenu();
			if (subItem != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkItem = subItem.findItem(id);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Joins title and details, then wraps them in the listening_to text. Title "Song" with artist
	 * "Ann" and year "Y" gives "Song (Ann, Y)"; with only album "Best" it gives "Song (Best)".
	 * Remote items add a space and the URI. With no title the URI alone is used.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A remote item's URI is appended so the shared text points at the stream.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not live, and for
	 * ringtones a phone-capable device. Each failed check shows a toast and returns. On success
	 * the item, folder and type go to SetRingtoneService, whose broadcasts SetRingtoneReceiver
	 * listens for.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		// An invalid stored position, for example a list that shrank while permission was pending,
		// reads as no item.
		AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem.source.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(
				"com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_ITEM",
				selectedItem);
		intent.putExtra(
				"com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra(
				"com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);

		startService(intent);
	}

	private String getRingtoneTypeName(int type) {
		String name;
		// Only the three RingtoneManager types are named; setAsSound passes nothing else, and any
		// other value throws.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return name;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * -1 until onCreate fills it from AppNames.
	 */
	int listeningToResId = -1;

	/**
	 * Reconciles the cache state of each playlist item with the files on
	 * storage and with what the audio service is playing
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set before execute. The loop reads the activity's playlist and services through this
		 * reference.
		 */
		Audio534385 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheConditions.isStorageAvailable();
				boolean downloadAllowed = CacheConditions.isDownloadAllowed();
				// With the player bound, each row also gets its live play state; without it, only
				// the downloaded flags are checked.
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, as happens in onStop.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A downloaded entry whose file is gone, or whose storage is
								// unavailable, is marked not downloaded.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}
								CacheItem.State state = cacheItem.state;
								// Queued entries are started only when downloads are allowed and
								// the item is cacheable and not live. A PLAYING or STREAMING state
								// left on a row that is no longer current becomes STOPPED.
								if (downloadAllowed && state == CacheItem.State.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
										&& (!playingThis || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The playing row then takes the service's state. A current row that
							// is neither playing nor paused keeps its state through the continue.
							if (playingThis && isCurrent) {
								CacheItem.State newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming()
											? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.State.PAUSED;
								}
								activity.cacheService.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.State.NONE);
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
			// Rows are repainted only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
