/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step writes a status both to a field and to shared preferences, so other components can
 * poll it through the static `readStatus` helpers. Results go out as local broadcasts, and loaded
 * or expanded playlists replace the static current playlist. Cancel requests are caught in
 * `onStartCommand` on the main thread, which sets flags that the worker checks after loading or
 * building.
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

public class Audio534383_PlaylistManager extends IntentService {

	public Audio534383_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio534383_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Written on the worker thread and read or cancelled from `onStartCommand` and `onDestroy` on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String PREFS_KEY = "com.mivorio.dev842139.app975206."
			+ "Audio534383.PlaylistManager";
	private static final String PREFS_NAME_STATUS = "STATUS";

	private static final String BCAST_PREFIX = getActionPrefix() + "broadcast.";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app975206.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX	+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Maximum age of a saved playlist file, in milliseconds. Older files are
	 * treated as stale and not loaded. Zero or less means no limit.
	 */
	private static final String EXTRA_CACHE_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Once set by a cancel request, this stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts report its name in `EXTRA_STATUS`.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every service instance and by callers through the getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; `valueOf` throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c
				.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_NAME_STATUS)) {
			return PlaylistStatus.valueOf(sp.getString(
					PREFS_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return defStatus;
	}

	/**
	 * EXPANDING counts as loading here and as saving in `isSaving`.
	 */
	static boolean isLoading(ContextWrapper p_context) {
		PlaylistStatus s = readStatus(p_context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper p_context) {
		return (readStatus(p_context) == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper p_context) {
		PlaylistStatus s = readStatus(p_context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without an age limit.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i;
		i = new Intent(ACTION_LOAD, null, c, Audio534383_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A cache age of 0 turns off the age check in `loadPlaylist`.
		i.putExtra(EXTRA_CACHE_AGE, 0L);
		return i;
	}

	/**
	 * `commit` writes synchronously, so `readStatus` sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		putStatus(PREFS_NAME_STATUS, s);
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader so that cancel and destroy act on this writer.
		this.loader = new Playlist.PlaylistFile(pl);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error; every case except
	 * cancel sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistFile();
		if (this.loader == null) {
			return null;
		}
		Playlist pl = null;
		try {
			// Taken before `open`, so time spent opening does not add to the file's age.
			final long reference = System.currentTimeMillis();
			this.loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// A cancel is reported by the caller; a failure is reported as an error.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long ageit = reference - this.loader.timestamp;
			// Example: timestamp 1000, reference 5000, max 3000 gives age 4000 > 3000, so STALE; a
			// timestamp after the reference gives a negative age, which is also STALE.
			if (maxAgeMillis > 0 && (ageit < 0 || ageit > maxAgeMillis)) {
				// too old
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			pl = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.playlistLoaded(pl);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

 	/**
 	 * If prefs or the editor are null, only the in-memory status changes.
 	 */
 	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences props = getSharedPreferences(PREFS_KEY,MODE_PRIVATE);
		if (props == null) {
			return;
		}
		SharedPreferences.Editor oPrefsEditor = props.edit();
		if (oPrefsEditor == null) {
			return;
		}
		oPrefsEditor.putString(key, s.name());
		oPrefsEditor.commit();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast; onCreate runs before `onHandleIntent`.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent; `createLoadIntent` always sets 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_CACHE_AGE, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist pl = loadPlaylist(filename, maxAgeMillis);
			// A cancel seen after loading overrides whatever status `loadPlaylist` set; the
			// expander checked may be left from an earlier expand in this instance.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (pl != null) {
				broadcastLoaded(pl, filename);
			} else {
				// Receivers get the reason in the status extra, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastNotLoaded(filename);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = null;
			// Expansion always starts from the static current playlist; without one it reports
			// ERROR_EXPANDING.
			Playlist p_playlist = getCurrentPlaylist();
			String oldplaylistId = null;
			if (p_playlist != null) {
				oldplaylistId = p_playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and `savePlaylist` then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(EXTRA_PREFIX
							+ "SAVE_AFTER_EXPANDING", false));
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p_playlist.id);
				return;
			} else if (p_playlist != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The builder keeps the current playlist's id and title and copies its artist,
					// year, album and artwork.
					this.expander = new Playlist.PlaylistBuilder(p_playlist.id, p_playlist.title);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.artist = p_playlist.artist;
						this.expander.year = p_playlist.year;
						this.expander.album = p_playlist.album;
						this.expander.artwork = p_playlist.artwork;
						pl = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that reached the builder discards its result and reports the old playlist
			// id.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldplaylistId);
				return;
			}
			if (pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is given the playlist as it was before expanding, while
				// `broadcastExpanded` stores the new one as current.
				AudioService.playlistExpanded(p_playlist);
				broadcastExpanded(pl);
				// Saving runs in the same worker call, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(pl, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldplaylistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
			return;
		}
		// Cancel intents are still queued by `onStartCommand`, so they arrive here after the flags
		// were set and need no work.
		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}
		return;
	}

	private void broadcastSaved(String p_filename) {
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, p_filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastExpanded(Playlist pl) {
		if (pl == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so that receivers calling `getCurrentPlaylist` see the expanded
		// playlist.
		currentPlaylist = pl;
		i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastLoaded(Playlist pl, String filename) {
		if (pl == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending for the same reason as in `broadcastExpanded`.
		currentPlaylist = pl;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastNotLoaded(String p_filename) {
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		i.putExtra(EXTRA_FILENAME, p_filename);
		this.broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String p_filename, String p_playlistId) {
		Intent i = new Intent();
		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		// Filename and playlist id are added only when known.
		if (p_filename != null) {
			i.putExtra(EXTRA_FILENAME, p_filename);
		}
		if (p_playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone; pending or running loads and builds are
		// cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, cancel included, is queued for `onHandleIntent`.
		return super.onStartCommand(intent, flags, startId);
	}
}
