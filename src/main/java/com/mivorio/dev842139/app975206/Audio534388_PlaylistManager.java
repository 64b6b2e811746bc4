/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps it in a volatile field and also commits it to private SharedPreferences
 * under "STATUS". The static isExpanding-style checks read that stored value from any
 * ContextWrapper. A loaded or expanded playlist becomes the static currentPlaylist, which later
 * EXPAND and SAVE intents work on. CANCEL acts in onStartCommand as soon as it arrives, by setting
 * a flag and cancelling the active loader or expander.
 */
package com.mivorio.dev842139.app975206;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534388_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts put its name
	 * in their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; it is replaced just before a loaded or expanded
	 * broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set only in onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Serves both as the preferences file name and as the prefix of every action and broadcast
	 * name; extras use the shorter EXTRA_PREFIX.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app975206.Audio534388.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app975206.PlaylistManager";
	private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = PREFS_NAME + ".broadcast.ERROR";

	public static String getPackagePrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Sets max age to 0, which makes loadPlaylist skip the staleness check; an intent without this
	 * extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent expandIntent = new Intent(ACTION_LOAD, null, context, Audio534388_PlaylistManager.class);
		expandIntent.putExtra(EXTRA_FILENAME, filename);
		expandIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return expandIntent;
	}

	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; otherwise it returns null with the reason left in status. Example: maxAge 86400000
	 * and a file timestamp 90000000 ms before now gives age > maxAge, so the status becomes STALE
	 * and nothing is read. A timestamp in the future gives a negative age, which also counts as
	 * stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before open so the time spent opening does not add to the file's age.
				final long now = System.currentTimeMillis();
				loader.open(this, fileName);
				// A cancelled open sets no status here; onHandleIntent sees the cancellation and
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts it
						// as loaded.
						AudioService.playlistLoaded(p);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns UNKNOWN until setStatus has written the key at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
	 * touching storage. The writer is kept in loader so onDestroy can see it, and onDestroy leaves
	 * it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(p);
			if (loader == null) return;
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Because persistStatus commits synchronously, other components reading getStatus see the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		persistStatus("STATUS", st);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio534388_PlaylistManager() {
		super("Audio534388_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is not cancelled when the service is destroyed; a pending or running
		// load is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		Playlist p = null;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives a one-day limit.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				p = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result and wins over it, so a playlist read
				// just before a cancel is never broadcast or made current.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (p != null) {
					broadcastPlaylistLoaded(fileName, p);
				} else {
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent intentNoLoad = new Intent();
					intentNoLoad.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentNoLoad.addCategory(Intent.CATEGORY_DEFAULT);
					intentNoLoad.putExtra(EXTRA_STATUS, status.name());
					intentNoLoad.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intentNoLoad);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on whatever a previous load, expand or setCurrentPlaylist left as
			// current.
			final Playlist p1 = getCurrentPlaylist();
			if (p1 == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = p1.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name turns saving off here; a null name passes, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean persistWhenDone =
						"".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p1.id);
					return;
				} else if (p1 != null) {
					final Resources r = getResources();
					if (r != null) {
						// The new playlist keeps p1's id and title and copies its folder, mode and
						// flags; its tracks come from four parallel string-array resources.
						expander = new Playlist.PlaylistBuilder(p1.id, p1.title);
						if (expander != null) {
							final String[] filesArray = r.getStringArray(filesResId);
							final String[] titlesArray = r.getStringArray(titlesResId);
							final String[] descriptionsArray = r.getStringArray(descriptionsResId);
							final String[] trackTypesArray = r.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = expander;
							builder.folder = p1.folder;
							builder.expandMode = p1.mode;
							builder.title = p1.title;
							builder.flags = p1.flags;
							p = builder
									.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}
				}

				// A cancelled build is reported as cancelled even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the playlist from before expansion, while the broadcast
					// below makes the expanded one current.
					AudioService.playlistExpanded(p1);

					if (p != null) {
						broadcastPlaylistExpanded(p1, p);
					}
					// Saving follows the broadcast, so status moves EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (persistWhenDone) {
						savePlaylist(p, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; this earlier call marks the state before the current
			// playlist is read.
			setStatus(PlaylistStatus.SAVING);
			final Playlist p1 = getCurrentPlaylist();
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p1, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Ignore
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy. The CANCEL intent itself is still queued and is then ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Process CANCEL immediately
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The playlist is made current before sending, so receivers calling getCurrentPlaylist see the
	 * new one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist p1, final Playlist p) {
		if (p != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(p);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
