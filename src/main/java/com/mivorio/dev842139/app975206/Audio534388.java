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
import android.content.res.Resources;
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

/**
 * Acts as the click target for the music control buttons and as the row click and row context-menu
 * listener that PlaylistAdapter is given in refreshPlaylistAdapter.
 */
@SuppressWarnings("unused")
public class Audio534388 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

    /**
     * Saved-state key for lastBadHtml, the URI that isNewBadHtml compares stream items against;
     * the string is only used as a bundle key.
     */
    private static final String LAST_ERROR = "LastBad7Html";
    /**
     * Saved-state keys for the track info dialog: whether it is open, its six text fields and its
     * scroll offset, so dialog 2 comes back with the same content after the activity is recreated.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for the parcelled pendingAudioItem; when it is present after recreation, onCreate treats
     * a track info lookup as still running and loads the playlist with a max age of zero.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Keys for the refresh action flags, restored in onCreate so a refresh animation that was
     * running before recreation starts again once the options menu exists.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Key for playlistExpandable, so a recreated activity keeps the earlier decision instead of
     * re-reading the resource arrays while the playlist manager is busy.
     */
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key for the last text shown as track title, which onCreate writes back into the title view
     * before the player service reconnects.
     */
    private static final String STATUS_TEXT = "StatusText";

    // ---------------------------------------------------------------------------------
    // Member data
    // ---------------------------------------------------------------------------------
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by the instances of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color of the music controls, set from onToolbarSwatchReady when that callback
     * passes a value other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved with the instance state and compared against
     * the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;

    /**
     * Text for the sections of the track info dialog, filled by setTrackInfo and read by
     * onPrepareDialog; an empty or null value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and applied
     * after the description is laid out; reset to 0 for a fresh result.
     */
    int trackInfoScrollY;
    /**
     * Root view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getResId, and the share actions
     * pass it to AppNames.getName for the fallback share text.
     */
    int accentColorResId = -1;

    /**
     * Operation waiting on a permission (1 ringtone, 2 notification sound, 3 alarm sound) and the
     * list position it applies to; -1 means nothing is pending, and the two fields are set and
     * cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemId = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // References
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by updatePlayerUi and dropped in onStop, which is why the progress and
     * broadcast paths check it for null.
     */
    private SeekBar seekBar;
    /**
     * True while dialog 2 is on screen; its OK button and cancel clear it, and when it is true at
     * recreation onCreate loads the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Title and time views are found lazily by their setters; playTrack and onStop set
     * trackTitleView to null to force a fresh lookup.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * updatePlayPauseButtons keeps exactly one of these two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null only when refreshNeeded was true at the last onCreateOptionsMenu; showRefreshAction
     * and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    /**
     * Reused by showToast, so a new shuffle or repeat message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * True when the resource arrays describe a list that the playlist manager has to expand; it
     * switches loading, saving and reloading on restart to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first place that has both a playlist and a connected service starts track 0
     * and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh animation was asked for while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshRequested;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so their presence marks the started state.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheRequest cacheRequest;
    /**
     * Started once per cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is set by onServiceConnected; bindRequested covers the time between bindService
     * and that callback, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    /**
     * Takes the return value of bindService, so it is true from the bind request on, before
     * audioCacheService is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches: the first four gate the context menu entries and their handlers,
     * shareMenuEnabled decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * accentColor tints the buttons, texts and active indicators; toolbarIconColor tints inactive
     * shuffle and repeat indicators. applyToolbarColor replaces both.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Flipped on each blink tick so the elapsed time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, including those
     * from lookup callbacks, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Running track info lookup for dialog 3; cancelled when that dialog is cancelled or the
     * activity is destroyed, cleared when a result is shown.
     */
    InfoLoadTask metadataTask;
    /**
     * Item whose info is being looked up; set before showDialog(3), saved across recreation so
     * onPrepareDialog can restart the lookup, cleared when the result arrives.
     */
    AudioItem pendingAudioItem;
    /**
     * Compared by isNewBadHtml before a live stream lookup; volatile so a value written from
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation read in onCreate; -1 until then or when no display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; onServiceConnected or
     * refreshPlaylistAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // ---------------------------------------------------------------------------------
    // Service connections
    // ---------------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updatePlayerUi();

            // Playing this list but paused: the elapsed time starts blinking at once instead of
            // waiting for the next Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service holds a ten-track list for which isSameAs is true, so the
                // activity switches to that instance and the adapter shows the service's cursor
                // and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing the resume position and auto-resume keeps the service from
                        // jumping back to a stored position when playback is next started from
                        // here.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared
                // after use so a later reconnect does not start playback again. Example:
                // AutoPlayTrack=3 plays track 3 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes after the list has been settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its files and starts a CacheSyncTask to reconcile
     * the rows' cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            // Selects the cache file the service works on, then queues a merge of the file named
            // after this activity.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.queueMerge("Audio534388_cache.dat");
            // Brings the rows' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio534388.this;
            // Runs in the background; onPostExecute redraws the rows when something changed.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A cache request in flight is dropped with the connection.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // ---------------------------------------------------------------------------------
    // Timer-related callbacks for the media player
    // ---------------------------------------------------------------------------------
    private BlinkTask progressBlinker = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            // The time view may not have been looked up yet, in which case the tick does nothing
            // and the flag stays as it is.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 from the service means no position is known, so the label shows 0:00
                    // instead of a formatted value.
                    int servicePosition = audioService.getPosition();
                    if (servicePosition != -1) {
                        seekBar.setProgress(servicePosition);
                        setCurrentTimeText(TimeFormat.format(servicePosition));
                    } else {
                        seekBar.setProgress(servicePosition);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself only while the service reports playing, so the
                    // loop ends by itself after pause or stop; updatePlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ---------------------------------------------------------------------------------
    // Abstracts and overrides
    // ---------------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534388_activity_title);

        // Inflates the music controls into the stub's place; with NO_ID the inflated layout keeps
        // its own id. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached so updatePlayPauseButtons reuses them; each control below sends its
        // clicks to onClick, which switches on the view id.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's changes do not change the recycler's own size, so it can skip re-measuring
        // itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unresolved marker.
        if (accentColorResId == -1) {
            accentColorResId = AppNames.getResId(this);
        }

        // Becomes true when the saved state held a pending lookup item, meaning a track info
        // lookup was running before recreation.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_ERROR);
            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoredTrackInfo = pendingAudioItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows the saved title right away; updatePlayerUi may replace it once the service is
            // connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these makes onCreateOptionsMenu rebuild the refresh item and restart its
            // animation if a refresh was in progress.
            refreshRequested = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable list is loaded through it and a plain
        // list is built here from resource arrays; when it is busy, the activity waits for its
        // broadcasts.
        if (!Audio534388_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534388_track_types, R.array.Audio534388_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age for the saved list: 86400000 ms, 24 hours, on a normal start; 0 when the
                // info dialog was open or a lookup was pending. Example: rotating with dialog 2
                // open passes 0.
                long maxAge = (!showingTrackInfo && !restoredTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The id is the class name, the same value expandPlaylist gives its builder, so
                // lists built either way carry the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.title = "Audio534388/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio534388_track_files,
                        R.array.Audio534388_track_titles, R.array.Audio534388_track_descriptions,
                        R.array.Audio534388_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates or updates the adapter and runs the auto-play check if the service is
                // already connected.
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, the expandable flag is computed only for a fresh start;
            // after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio534388_track_types, R.array.Audio534388_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, or remembers it in
            // refreshRequested until the menu exists.
            if (Audio534388_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor derive the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty; super is not called.
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable(Audio534388.GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(Audio534388.LAST_ERROR, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is only captured while dialog 2 is shown; otherwise no key is written
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshRequested);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup and dropping the pending item and service reference before super
        // ends work tied to this instance.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio534388_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                // Returning here keeps an expansion from also starting a load.
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a start that happens before onServiceConnected from issuing a second
        // bind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with AUTO_CREATE creates the service if needed; player type 0 is sent with
            // the start action.
            Intent intent = new Intent("com.mivorio.dev842139.app975206.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and errors, handled
        // by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app975206.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app975206.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app975206.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app975206.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Result broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app975206.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Load, save, expand and error broadcasts from the playlist manager, handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects as well, and then shows the no-track state until
        // onServiceConnected updates it.
        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding; expandPlaylist already asks it to save
        // after expanding.
        if (playlistExpandable && !Audio534388_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested as well, so a pending connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshRequested.
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534388_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ---------------------------------------------------------------------------------
    // PlaylistItemClickListener
    // ---------------------------------------------------------------------------------
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // ---------------------------------------------------------------------------------
    // PlaylistItemMenuListener
    // ---------------------------------------------------------------------------------
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header and no info entry, but the sound and share
                // entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only on devices that isPhoneDevice accepts.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID is the list position of the track the menu was opened for
        int position = item.getItemId();
        Intent intent = null;
        // Entries without a position belong to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6: remembers the item and opens progress dialog 3; onPrepareDialog starts the
        // actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 share one path: without the write-settings permission the user is sent
            // to the system screen first, otherwise the storage permission is checked next.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Builds the share text from the row's item; when that text is empty the app-name text
            // is used.
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningToText = getNowPlayingText(audioItem);
                        if (listeningToText.length() == 0) {
                            listeningToText = getString(R.string.listening_to, AppNames.getName(this, this.accentColorResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case 11: {
                // Download the track, then play it when it is ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents with the same request code and intent are
                        // reused.
                        int streamResultID = IdGenerator.next();
                        Playlist oldPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        // The play intent carries the track index, player type 0, playlist id,
                        // manager prefix, optional title and a PendingIntent for loading
                        // Audio534388_playlist.json.
                        intent = new Intent("com.mivorio.dev842139.app975206.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
                        if (oldPlaylist != null) {
                            intent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_ID", oldPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_MANAGER_PREFIX", Audio534388_PlaylistManager.getPackagePrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app975206.extra.TITLE", audioItemTitle);
                        }
                        Intent loadPlaylistIntent = Audio534388_PlaylistManager.createLoadIntent(this, "Audio534388_playlist.json");
                        intent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, streamResultID, intent, 0);
                        if (pending != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise an explicit download intent with the autoplay extras
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // The same bound-or-intent choice as group 11, without autoplay.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pauses only when this list is in the service and the row is its current track;
                // otherwise the entry does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Same check as group 16, sending the stop action.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Restart the track from the beginning
                boolean postedResetPosition = false;
                // For the service's current row it seeks to 0 and resets the stored progress; for
                // another row only the stored progress is reset, which needs the cache service.
                // Rows are redrawn only after a reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        postedResetPosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        postedResetPosition = true;
                    }
                    if (postedResetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file, through the bound service or a delete intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks the entry as consumed.
        return true;
    }

    /**
     * Second stage for ringtone-type actions: checks the storage permission and either asks for
     * it, with the operation as request code, or sets the sound now.
     */
    private void setRingtoneWithPermission(int operation, int position) {
        this.pendingPermissionRequest = operation;
        this.pendingItemId = position;
        int hasWriteAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteAudioPermission != PackageManager.PERMISSION_GRANTED) {
            // With a rationale shown first, OK requests the permission and Cancel or back clears
            // the pending operation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio534388.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio534388.this.pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio534388.this.pendingPermissionRequest = -1;
                                Audio534388.this.pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio534388.this.pendingPermissionRequest = -1;
                        Audio534388.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // Fires onRequestPermissionsResult, which takes it from there
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, operation);
            return;
        }
        // Permission held: the operation maps to RingtoneManager type RINGTONE, NOTIFICATION or
        // ALARM.
        switch (operation) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending operation is done, so both fields go back to -1.
        this.pendingPermissionRequest = -1;
        this.pendingItemId = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the base class.
        this.pendingPermissionRequest = -1;
        this.pendingItemId = -1;
    }

    // ---------------------------------------------------------------------------------
    // onActivityResult
    // ---------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Returned from the system "modify system settings" screen
                if (canWriteSettings()) {
                    // Goes back through setRingtoneWithPermission so the storage permission is
                    // checked next. These fields are not in the saved state, so after recreation
                    // they are -1 and nothing runs.
                    if (pendingPermissionRequest != -1 && pendingItemId != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingItemId);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel mark the dialog as closed for saving state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Indeterminate progress shown while a lookup runs; the lookup itself is started
                // in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog so the next showing
                        // builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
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
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows one rule: heading, divider and text are shown when
                // the value is non-empty and hidden otherwise. Example: an empty artist hides all
                // three artist views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would have no content height to scroll over.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            // Read into a local so the later code works on the same item even if the field
            // changes.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                // Live streams: a URI that differs from lastBadHtml starts the stream info task;
                // one that matches shows the dialog with empty info at once.
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio534388TrackInfoListener(this, audioItem));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                // The tasks deliver on the UI thread, where the listener closes the progress dialog
                // and opens the info dialog.
                MetadataListener tagListener = new Audio534388MetadataListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    metadataTask = assetTask;
                    try {
                        String uriString = audioItem.uri;
                        // A dialog restored after rotation can come before the list has loaded.
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set. Example: folder music and uri
                        // a.mp3 give music/a.mp3; an empty or null folder gives a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (handler != null) {
                            handler.post(new Audio534388ShowInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read by URI.
                ItemInfoTask uriTask = new ItemInfoTask(tagListener);
                metadataTask = uriTask;
                uriTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item, for example after a cancel: an error toast is posted instead.
            if (handler != null) {
                handler.post(new Audio534388ErrorToast(this));
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // ---------------------------------------------------------------------------------
    // Options menus
    // ---------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are adjusted after inflation before the base class adds its
        // own items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon, or removed when the share menu is
        // switched off.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // Keeps the refresh item and starts its animation if a refresh was requested earlier;
        // without refreshNeeded the item is removed and the reference dropped.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRequested) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track message and consumes the item.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position before the expansion replaces the adapter's list.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries are ignored without a playlist and then fall through to the base
            // class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text unless it is empty or equals no_track; a
            // remote current item adds its URI. Example: title T and remote URI U give the
            // listening_to text for T, a space, then U.
            case R.id.share: {
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }
                        listeningToText = listeningToText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppNames.getName(this, accentColorResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled stays false for both shuffle entries, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(selectedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // ---------------------------------------------------------------------------------
    // OnClickListener interface -- controls and indicators in the music controls
    // ---------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Null views are ignored before the id switch.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands this list to the service and starts it at the list's current index, or 0
            // without a list.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // When the service holds this list it gets the previous command; otherwise only the
            // local cursor moves and the rows are redrawn.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                // Same split as previous, using the next action or a manual advance.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and shows a matching toast.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    // ---------------------------------------------------------------------------------
    // Shuffle and repeat modes
    // ---------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app975206.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local and the service playlist; the service list is reshuffled only
     * when its order differs from the local list, so one shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        // The indicator is updated and the mode stored with commit, which writes before returning.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator and stores the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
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
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. Returns null only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The fallbacks to the playlist, the service and SEQUENTIAL apply only when loadShuffleMode
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when nothing is stored; null only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same fallback order as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SHUFFLE tints the current drawable with the accent color; other modes reset the shuffle icon
     * and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            Resources resources = getResources();
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the normal icon, both in the accent color;
     * OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            Resources resources = getResources();
            switch (repeatMode) {
                case OFF: {
                    repeatImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(primaryColor);
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True when the service holds this list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending operation and asks for consent; OK opens the system write-settings screen
     * with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int operation, int position) {
        this.pendingPermissionRequest = operation;
        this.pendingItemId = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings screen for this application.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app975206"));
                        Audio534388.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio534388.this.pendingPermissionRequest = -1;
                        Audio534388.this.pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio534388.this.pendingPermissionRequest = -1;
                Audio534388.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Below Android M there is no runtime write-settings permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // ---------------------------------------------------------------------------------
    // Track info
    // ---------------------------------------------------------------------------------
    /** Clears the finished lookup. */
    void dismissInfoDialog() {
        metadataTask = null;
        pendingAudioItem = null;
    }

    /** The info dialog's text is new: it opens at its top. */
    void setupInfoDialogWithDynamicData() {
        trackInfoScrollY = 0;
    }

    void updateInfoDialog() {
    }

    /**
     * Clears the lookup state at once, then on the main thread closes dialog 3, fills the fields,
     * resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real info the description is appended to the title after a blank line and a five-line
     * statistics block is built; otherwise the title is the item's and the block is empty. Artist,
     * album and year are cleared so those sections hide.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero online value selects the online status text, zero the offline text.
            int resId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(resId) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // ---------------------------------------------------------------------------------
    // Broadcast receivers
    // ---------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both registered actions are accepted without any further action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app975206.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Replaces the playlist when the manager reports a loaded or expanded list, re-expands
         * when loading failed and stops the refresh animation on expand errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service holds no list or the
                // same list as the old one.
                boolean contentMatchesPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio534388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes over the stored modes, is synced with the service, shown
                    // and saved again.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Hands the new list to the service when it was playing the old one or
                    // nothing.
                    if (contentMatchesPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // Paused on this list: the elapsed time starts blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as a load, without saving, since the expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean contentMatchesPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio534388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (contentMatchesPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to report
            } else if ("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR_EXPANDING stops the refresh animation; other statuses are ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored while the service does not hold this list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app975206.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and pause button and resets progress and
                    // blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and buttons and clears the title unless it shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole player area, which also restarts the progress
                    // loop.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so their state icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app975206.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and time label to the reported position.
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app975206.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev842139.app975206.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; in the Stopped state a real title is replaced by an
                // empty one unless no_track is shown. Example: title T while stopped with status T
                // gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState songState = audioService.getState();
                    if (songState == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev842139.app975206.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev842139.app975206.broadcast.ERROR".equals(action)) {
                // A non-null error message is shown in place of the track title.
                String error = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                Playlist.verify();
                // The receiver assigns playlist before calling, so this compares with the new
                // list. When the service list is not equivalent but isSameAs the new one, the
                // service's current track is carried over; a service list that isSameAs neither is
                // left untouched.
                if (!playlistInService.isEquivalent(playlist)) {
                    if (!playlistInService.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = playlistInService.getCurrentIndex();
                    // The service list's cursor is used when it points at the service's current
                    // item; otherwise the item is searched in the new list by object, then by URI.
                    // Example: current item at index 2 there and at 5 in the new list gives 5.
                    if (currentIndex == -1 || !AudioItem.same(playlistInService.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new list's own cursor.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the rows show the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // ---------------------------------------------------------------------------------
    // Ringtones
    // ---------------------------------------------------------------------------------
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------------------------
    // Playlist manager requests
    // ---------------------------------------------------------------------------------
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.action.LOAD", null, this, Audio534388_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534388_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Sets an empty list with the stored modes and class-name id as the manager's current list,
     * sends the resource array ids and file name with save-after-expanding on, then shows the
     * refresh animation.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio534388_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = "Audio534388/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio534388_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534388_track_files);
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534388_track_titles);
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534388_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534388_track_types);
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534388_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * With the menu item present, its action view expands now and refreshRequested is cleared;
     * without it, refreshRequested becomes true so onCreateOptionsMenu starts the animation later.
     */
    private void showRefreshAction() {
        boolean startRefreshAnimation = true;
        if (refreshMenuItem != null) {
            startRefreshAnimation = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshRequested = startRefreshAnimation;
    }

    /**
     * Collapses the animation if the item exists and clears the pending request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRequested = false;
    }

    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev842139.app975206.Audio534388.PlaylistManager.action.SAVE", null, this,
                Audio534388_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534388_playlist.json");
        Audio534388_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // ---------------------------------------------------------------------------------
    // Player UI
    // ---------------------------------------------------------------------------------
    private void resetTitleBlink() {
        // Stops blinking and leaves the elapsed time visible; does nothing before the time view is
        // found.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With this list in the service, the seek bar is enabled and filled from the service;
     * otherwise the player area is reset to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced when no title view is cached, no status is known or it
                    // shows no_track, so a custom status is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String strPos;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        strPos = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        strPos = "0:00";
                    }
                    setCurrentTimeText(strPos);

                    // A duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on each call; user drags seek the service only while it holds this
                // list, and the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
                return;
            }
            // No service or another list: seek bar disabled, times zeroed, title no_track,
            // blinking stopped and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // ---------------------------------------------------------------------------------
    // Playlist and music player update
    // ---------------------------------------------------------------------------------
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Moves the list cursor even without a service; playback needs both an adapter item at that
     * index and a connected service.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes updatePlayerUi treat the title as missing and write
            // the new track's text.
            this.trackTitleView = null;
            // Not bound yet: binds with the play intent and leaves the UI update to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    // ---------------------------------------------------------------------------------
    // Misc
    // ---------------------------------------------------------------------------------
    private void setTotalTimeText(String time) {
        // Found lazily and cached for later calls.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String path) {
        // False without the cache service or for an empty path; otherwise checks the cached file
        // on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;
        // Callers pass one of the three RingtoneManager types; other values throw.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this list; otherwise play shows.
        boolean initEverything = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(initEverything ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(initEverything ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String s) {
        // The text is stored even when the view is missing, so it is saved and restored.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Creates the adapter the first time and swaps the list later, restores the scroll, then runs
     * the one-shot auto-play when the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534388);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on another playlist,
                // so a paused track of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the intent's track is tried only once.
                autoPlayTrack = -1;
            } else {
                // autoPlayPending false: nothing to start, and the flag stays as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none, plus the list's player state and current
     * index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int tmpFirstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            tmpFirstVisibleItem = tmpFirstVisibleItem != RecyclerView.NO_POSITION ?
                    tmpFirstVisibleItem : 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", tmpFirstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored first row, or row 0 when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int fabColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(fabColor);
    }

    /**
     * Takes the accent from the argument or, for -1, from the toolbar theme's primary color,
     * derives the inactive icon color, then tints the controls and texts.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // Without a toolbar theme the accent keeps its earlier value.
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        toolbarIconColor = this.accentColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), this.accentColor);
        }
        ImageView indicatorsImage = (ImageView) findViewById(R.id.play);
        if (indicatorsImage != null) {
            indicatorsImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorsImage = (ImageView) findViewById(R.id.pause);
        if (indicatorsImage != null) {
            indicatorsImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView indicatorsText = (TextView) findViewById(R.id.track_title);
        if (indicatorsText != null) {
            indicatorsText.setTextColor(this.accentColor);
        }
        indicatorsText = (TextView) findViewById(R.id.time_current);
        if (indicatorsText != null) {
            indicatorsText.setTextColor(this.accentColor);
        }
        indicatorsImage = (ImageView) findViewById(R.id.prev);
        if (indicatorsImage != null) {
            indicatorsImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorsImage = (ImageView) findViewById(R.id.next);
        if (indicatorsImage != null) {
            indicatorsImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorsImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorsImage != null) {
            indicatorsImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorsImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorsImage != null) {
            indicatorsImage.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorsText = (TextView) findViewById(R.id.time_total);
        if (indicatorsText != null) {
            indicatorsText.setTextColor(this.accentColor);
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute(); doInBackground reads the playlist and both services
         * through it.
         */
        Audio534388 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing to reconcile without a playlist or a cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for its
                    // current track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is missing, or with storage
                                // unavailable, is cleared; a DOWNLOADED state without the flag
                                // gets the flag when the file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed and
                                // the item is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state: STREAMING, PLAYING or
                            // PAUSED; when the service is in none of these, the row keeps its
                            // state.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when at least one cache state was changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws the rows only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
