/*
 * IntentService that loads, expands and saves a Playlist on its worker thread for LOAD, EXPAND and
 * SAVE actions. Each step records a PlaylistStatus in the status field and, by name, under the
 * STATUS key of a private SharedPreferences file, so the static isLoading, isSaving and
 * isExpanding queries can read progress from any ContextWrapper. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * intents work on. A CANCEL intent is caught in onStartCommand, where it flags the loader and
 * builder of the work in progress.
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

public class Audio534384_PlaylistManager
	extends IntentService
{
	/**
	 * The name given to super names the worker thread; status reads UNKNOWN until the first
	 * setStatus.
	 */
	public Audio534384_PlaylistManager()
	{
		super("Audio534384_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist because only a positive max age is tested there.
	 */
	static Intent createLoadIntent(Context context, String f)
	{
		Intent intent = new Intent("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.action.LOAD", null, context, Audio534384_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", f);
		intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Opens the file, then reads it only if the load was neither cancelled nor failed and its
	 * timestamp is in range. Null comes back with STALE, ERROR_LOADING or NOT_FOUND set; a
	 * cancelled load returns null with status left at LOADING, and onHandleIntent reports it as
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistFile();
		Playlist.PlaylistFile playlistFile = loader;
		Playlist playlist = null;
		if(playlistFile != null)
		{
			PlaylistStatus failure;
			try
			{
				// The time is taken before open, so age is measured from the start of this load.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// Example: max age 86400000 with a timestamp 90000000 ms old gives STALE, and
					// a timestamp in the future (negative age) is stale too; a max age of 0 skips
					// the test.
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch(FileNotFoundException fnf)
			{
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Reads the name saveStatus stored and returns UNKNOWN when none is stored; valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS"))
		{
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	/**
	 * Prefix of every action string here; request actions add "action." and broadcasts add
	 * "broadcast.".
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.";
	}

	/**
	 * Sets the static playlist that later EXPAND and SAVE intents use.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Writes p to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if(p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(p);
			if(loader == null)
				return;
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status goes both to the field, read by broadcastError and onDestroy, and to
	 * SharedPreferences, read by the static queries.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	

	private void saveStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always sent; filename and playlist id are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper caller)
	{
		PlaylistStatus s = getStatus(caller);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper caller)
	{
		PlaylistStatus s = getStatus(caller);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is marked cancelled unless status is SAVING; a running or
		// pending builder is cancelled either way.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if(builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		if("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME");
			// Without the extra, the max age defaults to one day (86400000 ms).
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading, so a CANCEL flag or a cancelled loader or
			// builder reports CANCELLED_LOADING even if a playlist was read.
			if(cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if(playlist != null)
			{
				Intent result = new Intent();
				result.setAction("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.broadcast.PLAYLIST_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				result.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", filename);
				result.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(result);
				return;
			}
			// Reached when loadPlaylist returned null without cancellation; STATUS carries what it
			// left, such as STALE, NOT_FOUND or ERROR_LOADING.
			Intent error = new Intent();
			error.setAction("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.STATUS", status.name());
			error.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(error);
		}
		else if("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.action.EXPAND".equals(action))
		{
			// EXPAND rebuilds the current playlist from four parallel string-array resources whose
			// ids come in the extras.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist now = getCurrentPlaylist();
			if(now == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String parentId = now.id;
			// Each of the four ids must name a string-array resource; a missing extra yields 0,
			// which is not a valid resource id.
			int filesResId = intent.getIntExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME");
			boolean saveAfter;
			// An empty filename turns off saving after expansion, but a null one does not, and
			// savePlaylist then ends in ERROR_SAVING.
			if("".equals(filename))
				saveAfter = false;
			else
				saveAfter = intent.getBooleanExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
			// A CANCEL that arrived earlier stops expansion before a builder is created.
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, now.id);
				return;
			}
			else if(now != null)
			{
				Resources res = getResources();
				if(res != null)
				{
					builder = new Playlist.PlaylistBuilder(now.id, now.title);
					if(builder != null)
					{
						String files[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String infos[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);
						builder.description = now.description;
						builder.album = now.album;
						builder.artist = now.artist;
						builder.genre = now.genre;
						playlist = builder.addTracks(files, titles, infos, trackTypes).build();
					}
				}
			}
			// The builder can be cancelled from onStartCommand or onDestroy while addTracks runs.
			if(builder != null && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentId);
				return;
			}
			if(playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the parent playlist, while currentPlaylist and the broadcast
				// id switch to the newly built one.
				AudioService.playlistExpanded(now);
				Intent result = new Intent();
				result.setAction("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				result.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(result);
				// Saving moves status on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
				if(saveAfter)
					savePlaylist(playlist, filename);
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, parentId);
			}
		}
		else if("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.action.SAVE".equals(action))
		{
			// SAVE writes whatever playlist is current; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.action.CANCEL".equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can flag the worker's loader and
	 * builder while an earlier intent is still being handled; the CANCEL intent still goes to
	 * super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.mivorio.dev842139.app975206.Audio534384.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelled is never reset, so any later LOAD or EXPAND handled by this instance
				// is reported as cancelled.
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if(builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The volatile fields are written on the worker thread and also read or written from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
}
