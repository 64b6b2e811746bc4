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

/**
 * IntentService runs one intent at a time on a worker thread, but cancel is read in onStartCommand
 * on the main thread, so shared fields are volatile and a load or expand can see cancellation
 * mid-work.
 */
public class Audio534385_PlaylistManager extends IntentService {

	// Action Strings
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.action.CANCEL";

    // Main hash key for shared preferences
    //
    private static final String PREFS_NAME = "com.mivorio.dev842139.app975206.Audio534385.PlaylistManager";
    /**
     * Returns the main key used for the SharedPreferences
     *
     * @return This objects private main key for SharedPreferences
     */
    public static String getPrefix() {
      // The trailing dot lets callers build namespaced keys under this preference file name
      // without colliding with it.
      return PREFS_NAME + '.';
    }
	// Sub hash keys for shared preferences
	private static final String PREF_STATUS = "STATUS";

	// Extra Strings
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app975206.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcast Strings
	private static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev842139.app975206.Audio534385.PlaylistManager.broadcast.ERROR";

  // Stores the current loaded playlist
  //
	private static Playlist loadedPlaylist;

  // Stores the current status
  //
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Will be set to true if/when we're cancelled
  //
  private volatile boolean cancelled; 

  // Keep the playlist file here for cancelling
  //
  private volatile Playlist.PlaylistFile playlistFile;

  // Keep the playlist builder here for cancelling
  //
  private volatile Playlist.PlaylistBuilder playlistBuilder;

  // broadcast manager
  //
  private LocalBroadcastManager broadcastManager;

  public Audio534385_PlaylistManager() {
    super("Audio534385_PlaylistManager");
  }

    /**
     * Creates an intent to load a playlist from a file
     *
     * @param context The context for this intent
     * @param filename The name of the file
     * @return The intent 
     */
    static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio534385_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of zero means any file age is accepted; omitting this extra would fall back to
      // the 24 hour default in onHandleIntent.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;          
    }   // end static Intent createLoadIntent(Context context, String filename)

    /**
     * Loads a playlist from file
     *
     * @param filename The name of the file
     * @param maxAgeMillis The age in milliseconds the user is willing to accept
     * @return The playlist if found
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist returnedPlaylist = null;
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null) {
        try {
          long currentTimeMillis = System.currentTimeMillis();
          playlistFile.open(this, filename);
          // On cancel or failure null is returned; the caller reports a cancel, and a failure
          // goes out as ERROR_LOADING in the not-loaded broadcast.
          if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
            if (playlistFile.hasFailed()) {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
          }
          else {
            // A timestamp later than now gives a negative age, which is treated as stale unless
            // maxAgeMillis is zero or less.
            long fileAgeMillis = currentTimeMillis - playlistFile.timestamp;
            // Example: maxAgeMillis 86400000 and a file written 3600000 ms ago is read; one
            // written 90000000 ms ago is stale and returns null.
            if (maxAgeMillis <= 0L || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
              returnedPlaylist = playlistFile.read(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.playlistLoaded(returnedPlaylist);
            }
            // playlist read from file is stale!
            else {
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
        catch (FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return returnedPlaylist;
    }   // end private Playlist loadPlaylist(String filename, long maxAgeMillis)

    /**
     * Returns the current status of the Playlist Manager for this specific instance
     *
     * @param context The context for this call
     * @return The value representing the current status of the Playlist Manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences shared = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
      if (shared != null && shared.contains(PREF_STATUS)) {
        // The stored string must match a PlaylistStatus name; valueOf throws
        // IllegalArgumentException on any other value, and the fallback default applies only when
        // the key is absent.
        result = PlaylistStatus.valueOf(shared.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
    }   // end static PlaylistStatus readStatus(ContextWrapper context)

    /**
     * Puts the given key value pair to the SharedPreferences
     *
     * @param key The key
     * @param value The value to store
     */
    private void putStatus(String key, PlaylistStatus value) {
      SharedPreferences shared = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
      if (shared != null) {
        SharedPreferences.Editor editor = shared.edit();
        if (editor != null) {
          editor.putString(key, value.name());
          // commit writes synchronously so other processes or components calling readStatus see
          // the new status right away.
          editor.commit();
        }
      }
    }   // end private void putStatus(String key, PlaylistStatus value)

  // Returns the current loaded playlist
  //
    /**
     * Returns the current loaded playlist OR a null value if none is loaded
     *
     * @return The playlist that is currently loaded
     */
    static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
    }   // end static Playlist getLoadedPlaylist()

    /**
     * Returns whether the current status indicates the Playlist Manager is in the process of expanding
     *
     * @param context The context for this call
     * @return True if expanding, false if not
     */
    static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
    }   // end static boolean isExpanding(ContextWrapper context)

    /**
     * Returns whether the current status indicates the Playlist Manager is in the process of loading or expanding
     *
     * @param context The context for this call
     * @return True if loading or expanding, false if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }   // end static boolean isLoadingOrExpanding(ContextWrapper context)

    /**
     * Returns whether the current status indicates the Playlist Manager is in the process of saving or expanding
     *
     * @param context The context for this call
     * @return True if saving or expanding, false if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }   // end static boolean isSavingOrExpanding(ContextWrapper context)

    static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
    }

    /**
     * Sets the status for this instance of the playlist manager
     *
     * @param status The status to be set
     */
    private void setStatus(PlaylistStatus status) {
      // The field serves broadcasts from this instance; the preference copy lets static readers
      // without the instance see the status.
      this.status = status;
      putStatus(PREF_STATUS, status);
    }   // end private void setStatus(PlaylistStatus status)

    /**
     * Broadcasts a message indicating the given filename has been successfully saved
     *
     * @param filename The filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio534385_PlaylistManager.PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a playlist to file
     *
     * @param playlist The playlist to store in file
     * @param filename The name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
          try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
          } 
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Reached on null playlist, empty filename or write failure; a successful write returns
      // early and never falls through.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }   // end private void savePlaylist(Playlist playlist, String filename)

    /**
     * Broadcasts a status message indicating an error occured
     *
     * @param filename The optional name of the file, if appropriate
     * @param playlistId The optional id of the playlist, if appropriate
     */
    private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio534385_PlaylistManager.ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Uses the current status field, so setStatus must run before this call to report the right
      // error.
      broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_STATUS, status.name());
      if (filename != null) {
        broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
        broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
    }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If we're saving, we'll continue to save even if destroyed
    //
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist = null;
    if (intent != null) {
      final String action = intent.getAction();
      // Load
      //
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // Default max age is 24 hours
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Make sure the playlist wasn't cancelled during the load
          //
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          // Nothing was loaded
          //
          else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio534385_PlaylistManager.PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            // Indicate the playlist has been successfully loaded
            //
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio534385_PlaylistManager.PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static loaded playlist is replaced only on a successful, uncancelled load.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      // Expand
      //
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Work on a local reference to the loaded playlist
        //
        final Playlist audioPlaylist = loadedPlaylist;
        if (audioPlaylist != null) {
          final String playlistId = audioPlaylist.id;
          // Resource ids default to 0 when missing, and getStringArray then throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving is skipped for an empty filename, but a null filename still passes and fails
          // later in savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding = !("".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) : false;
          playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Send back the playlist id
            //
            broadcastError(null, audioPlaylist.id);
            return;
          }
          else if (audioPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistBuilder = new Playlist.PlaylistBuilder(audioPlaylist.id,audioPlaylist.title);
              if (playlistBuilder != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistBuilder.author = audioPlaylist.author;
                playlistBuilder.description = audioPlaylist.description;
                playlistBuilder.artwork = audioPlaylist.artwork;
                playlistBuilder.link = audioPlaylist.link;

                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Make sure the playlist wasn't cancelled during the expand
          //
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is told about the playlist as it was before expansion; the expanded one
            // is stored as loaded just after.
            AudioService.playlistExpanded(audioPlaylist);

            // Broadcast that we've successfully expanded
            //
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(Audio534385_PlaylistManager.PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(Audio534385_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // Runs on this worker thread after the expanded broadcast, so listeners learn of the
              // expansion before the save finishes.
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      // Save
      //
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      // Cancel is handled in onStartCommand
      //
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Set the cancelled variable and stop the file or builder immediately
    // 
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        // Clearing the flag is not needed; stopSelf ends this instance, and a later start creates
        // a new one with cancelled false.
        stopSelf();
      }
    }
    // The super call queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
}
