/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by intent action. A
 * load reads a file through loadPlaylist. An expand builds a new playlist from string-array
 * resources on top of the one last loaded. A save writes the static loadedPlaylist, which carries
 * results from one request to the next. Every step records a PlaylistStatus through setStatus,
 * both in a volatile field and in SharedPreferences, so the static isLoading/isExpanding/isSaving
 * helpers can query it. Cancel requests are caught in onStartCommand on the main thread and flag
 * the worker's current file or builder.
 */
package com.mivorio.dev842139.app975206;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534396_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance: a successful load or expand replaces it,
     * and expand and save read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Obtained in onCreate and used by every broadcast this class sends.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so a cancel or onDestroy reaches only the most recent file
     * operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only ever set to true, in onStartCommand; a new service instance starts with it false.
     */
    private volatile boolean cancelled;

    /**
     * With a max age of 0, loadPlaylist skips the staleness test, whereas an intent lacking the
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent( Context context, final String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio534396_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 accepts stored data of any age
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    public Audio534396_PlaylistManager()
    {
        super( "Audio534396_PlaylistManager" );
    }

    /**
     * Opens the file, rejects it if too old, otherwise reads it and reports FRESH; returns null
     * when stale, missing, failed or cancelled. A cancelled open sets no status here, so LOADING
     * from the caller stays until onHandleIntent handles the cancellation.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillis )
    {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();

        if ( playlistFile != null )
        {
            try
            {
                // Taken before open so the age is measured from the start of the request, not from
                // when opening finished.
                final long now = System.currentTimeMillis();
                playlistFile.open( this, filename );

                // open can end cancelled, because another thread changed its state, or failed
                // without throwing, so both are checked before reading.
                if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() )
                {
                    long ageMillis = now - playlistFile.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                    // ageMillis exceeds the limit and the result is STALE; a timestamp later than
                    // now gives a negative age and is also treated as stale.
                    if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                        return playlist;
                    }

                    playlist = playlistFile.read( this );
                    setStatus( PlaylistStatus.FRESH );

                    // The audio service is told of the new playlist before any broadcast goes out.
                    AudioService.playlistLoaded( playlist );
                }
                else if ( playlistFile.hasFailed() )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e )
            {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the error tail, which then
     * broadcasts with whatever filename was given, possibly none.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        if ( playlist != null && filename != null && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            playlistFile = new Playlist.PlaylistFile( playlist );

            if ( playlistFile != null )
            {
                try
                {
                    playlistFile.write( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( filename );
                    // Returning here skips the error status below; an IOException from write falls
                    // through to it.
                    return;
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is updated before the
     * next step runs.
     */
    private void storeStatus( final String key, final PlaylistStatus status )
    {
        SharedPreferences sharedPreferences = getSharedPreferences( TAG, MODE_PRIVATE );
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if ( editor != null )
            {
                editor.putString( key, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; the stored text must be an enum name, as
     * storeStatus writes it, because valueOf throws for anything else.
     */
    static PlaylistStatus readStatus( final ContextWrapper contextWrapper )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences( TAG, MODE_PRIVATE );

        if ( sharedPreferences != null )
        {
            if ( sharedPreferences.contains( KEY_STATUS ) )
            {
                status = PlaylistStatus.valueOf( sharedPreferences.getString( KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return status;
    }

    /**
     * An expansion counts as loading here.
     */
    static boolean isLoading( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = Audio534396_PlaylistManager.readStatus( contextWrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( final ContextWrapper contextWrapper )
    {
        return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = Audio534396_PlaylistManager.readStatus( contextWrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every status change goes through here so the field and the stored copy agree; callers must
     * set the status before broadcastError, which reads the field.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        storeStatus( KEY_STATUS, status );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Runs on the main thread while the worker may still be busy, so it only changes state objects
     * that the worker checks.
     */
    @Override
    public void onDestroy()
    {
        // Instruct the loading thread (if any) to cooperatively end.
        // Saving is allowed to complete uninterrupted
        if ( status != PlaylistStatus.SAVING && playlistFile != null )
        {
            // Only an operation that has not finished is marked cancelled; one that is done keeps
            // its final state.
            if ( playlistFile.isPending() || playlistFile.isRunning() )
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Called on the worker thread with one queued intent at a time, so a load, expand and save
     * never run concurrently.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) )
            {
                // LOADING is stored before the filename is checked, so a missing filename still
                // ends as ERROR_LOADING below.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

                if ( filename != null && !"".equals( filename ) )
                {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillis );

                    // A cancellation seen through the service flag, the file's own state or an
                    // earlier expander discards the result even if reading succeeded, and
                    // loadedPlaylist is left unchanged.
                    if ( !cancelled && ( playlistFile == null || !playlistFile.isCancelled() ) &&
                            ( playlistExpander == null || !playlistExpander.isCancelled() ) )
                    {
                        if ( playlist != null )
                        {
                            if ( playlist != null )
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_LOADED );
                                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                // Published only after a successful, uncancelled load, so a later
                                // expand or save works on this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                                broadcastManager.sendBroadcast( broadcastIntent );
                            }
                        }
                        else
                        {
                            // The extra carries the status loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
                else
                {
                    // Reached when the filename extra is null or empty.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Snapshot of the static field, so a call to setLoadedPlaylist during expansion
                // does not change what is being expanded.
                final Playlist currentPlaylist = loadedPlaylist;

                if ( currentPlaylist != null )
                {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist playlist = null;

                    // Checked before any resources are read, so a cancel already received skips
                    // the expansion work entirely.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, currentPlaylist.id );
                        return;
                    }
                    else if ( currentPlaylist != null )
                    {
                        Resources resources = getResources();

                        if ( resources != null )
                        {
                            // The builder starts with the current id and title; the other metadata
                            // is copied below and tracks come from the four parallel resource
                            // arrays.
                            playlistExpander = new Playlist.PlaylistBuilder( currentPlaylist.id, currentPlaylist.title );

                            if ( playlistExpander != null )
                            {
                                final String[] filenames = resources.getStringArray( filesResId );
                                final String[] titles = resources.getStringArray( titlesResId );
                                final String[] descriptions = resources.getStringArray( descriptionsResId );
                                final String[] trackTypes = resources.getStringArray( trackTypesResId );
                                playlistExpander.artist = currentPlaylist.artist;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.album = currentPlaylist.album;
                                playlistExpander.description = currentPlaylist.description;
                                playlist = playlistExpander.addTracks( filenames, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrives mid-build gives
                    // CANCELLED_EXPANDING instead of publishing the new playlist.
                    if ( playlistExpander != null && playlistExpander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // The audio service is passed the playlist as it was before expanding,
                        // while loadedPlaylist becomes the new one just below.
                        AudioService.playlistExpanded( currentPlaylist );

                        if ( playlist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( ACTION_BROADCAST_PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }

                        // The save runs on the same worker thread right after the broadcast, and
                        // its SAVED or ERROR_SAVING status replaces EXPANDED.
                        if ( saveAfterExpanding )
                            savePlaylist( playlist, filename );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    // Nothing has been loaded yet, so there is nothing to expand and neither
                    // filename nor id is sent.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise it
                // moves straight to ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( loadedPlaylist, filename );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            if ( ACTION_CANCEL.equals( intent.getAction() ) )
            {
                // Checked by the worker thread so that no partial playlist is broadcast
                cancelled = true;

                // Instruct the loading thread (if any) to cooperatively end.
                if ( playlistFile != null )
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if ( playlistExpander != null )
                    playlistExpander.cancel();

                // Stop service
                stopSelf();
            }
        }

        // The superclass queues every intent for the worker, cancel requests included;
        // onHandleIntent does nothing with those.
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Sent only after write returns without an exception.
     */
    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( Audio534396_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( Audio534396_PlaylistManager.EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * The status extra comes from the field, so it reflects the last setStatus call; filename and
     * playlist id are added only when non-null, letting receivers test for their presence.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( Audio534396_PlaylistManager.ACTION_BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( Audio534396_PlaylistManager.EXTRA_STATUS, status.name() );
        if ( filename != null )
            intent.putExtra( Audio534396_PlaylistManager.EXTRA_FILENAME, filename );
        if ( playlistId != null )
            intent.putExtra( Audio534396_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * Returns whatever the last successful load or expand published, or what setLoadedPlaylist
     * stored, or null if neither has happened.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Replaces the playlist that the next expand or save request will use.
     */
    static void setLoadedPlaylist( Playlist loadedPlaylist )
    {
        Audio534396_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Lets other components build broadcast actions that match the constants below.
     */
    public static String getActionPrefix()
    {
        return PREFIX_ACTION;
    }

    /**
     * Actions use this prefix, while extras use the different EXTRA_PREFIX, so receivers must go
     * through these constants rather than one shared prefix.
     */
    static final private String PREFIX_ACTION = "com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.";
    static final private String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
    static final private String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
    static final private String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
    static final private String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";
    static final private String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_LOADED";
    static final private String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    static final private String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX_ACTION + "broadcast.PLAYLIST_EXPANDED";
    static final private String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX_ACTION + "broadcast.PLAYLIST_SAVED";
    static final private String ACTION_BROADCAST_ERROR = PREFIX_ACTION + "broadcast.ERROR";
    static final private String EXTRA_PREFIX = "com.mivorio.dev842139.app975206.PlaylistManager.";
    static final private String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final private String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Also names the SharedPreferences file that holds the status.
     */
    static final private String TAG = "com.mivorio.dev842139.app975206.Audio534396.PlaylistManager";
    /**
     * A single key, so only the most recent status is kept.
     */
    static final private String KEY_STATUS = "STATUS";
}
