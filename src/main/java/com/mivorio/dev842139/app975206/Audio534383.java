/*
 * Shows a list of audio tracks and drives their playback, caching and use as ringtone,
 * notification or alarm sounds through bound and started services. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, whose callbacks feed the seek
 * bar, title, time labels and row states; onStop saves, unbinds and unregisters in turn. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio534383_PlaylistManager, whose broadcasts replace the playlist field and pass it on to the
 * service. Shuffle and repeat modes persist in a named preferences file, the list scroll row in
 * the activity's own preferences, and track-info dialog state in the instance bundle.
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

/**
 * Activity class for displaying a playlist of audio items
 */
public class Audio534383
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemMenuListener {

    /**
     * Extra names on intents sent to the audio service. KEY_TRACK_INDEX carries the row to start.
     * Every put of KEY_PLAYER_TYPE in this class passes 0, which is also the default used when a
     * state broadcast is read.
     */
    private static final String KEY_PLAYER_TYPE = "com.mivorio.dev842139.app975206.extra.PLAYER_TYPE";
    private static final String KEY_TRACK_INDEX = "com.mivorio.dev842139.app975206.extra.TRACK_INDEX";
    /**
     * Keys in the activity's own preferences (getPreferences), written by savePlaybackState: the
     * first completely visible row, the playlist's player state name and its current index.
     * restoreScrollPosition reads the row back.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the PREFS_NAME file that hold enum constant names. The getSaved*Mode methods parse
     * them with valueOf, so a stored name that no longer matches a ShuffleMode or RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Named preferences file for the shuffle and repeat modes. It is separate from the file
     * getPreferences uses, which Android names after the activity class.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app975206.AudioActivity";
    /**
     * Bundle keys for the track-info dialog. onSaveInstanceState writes them and onCreate restores
     * them, so a dialog that was open or loading across a rotation comes back with the same text
     * and scroll offset.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Managed-dialog ids for showDialog. 2 is the info dialog built from the trackInfo* fields,
     * and 3 is the indeterminate progress dialog shown while a lookup task runs. onCreateDialog
     * and onPrepareDialog both switch on them.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_DOWNLOAD_DIALOG_ID = 3;
    /**
     * Bundle keys for the refresh-menu flags. They are written in onSaveInstanceState and read
     * back in onCreate, so a recreated activity does not recompute isExpandable while the playlist
     * manager is still loading.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    /**
     * Request codes shared by runtime-permission requests and pendingPermissionRequest; each
     * stands for one RingtoneManager type. They must differ from -1, which marks that no request
     * is pending.
     */
    private static final int RINGTONE_RQ = 1;
    private static final int NOTIFICATION_RQ = 2;
    private static final int ALARM_RQ = 3;
    /**
     * Request code for the write-settings screen. onActivityResult matches on it.
     */
    private static final int EDIT_SETTINGS_RQ = 50;
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. This is small enough to compute
     * in int before widening to long. It is sent as the manager's MAX_AGE_MILLISECS on normal
     * loads.
     */
    private static final long PLAYLIST_MAX_AGE = (1000 * 60 * 60 * 24);
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Cache data files. When the cache service connects, audio_cache.dat becomes its current file
     * and the downloaded file is queued for merging.
     */
    private static final String KEY_DOWNLOADED_CACHE_DATA_FILENAME = "Audio534383_cache.dat";
    private static final String KEY_CACHE_DATA_FILENAME = "audio_cache.dat";
    /**
     * Shared by every instance. isParentReachable asks it about this activity with the "material"
     * tag.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Receivers stay null while unregistered. onStart registers one only when its field is null,
     * and onStop unregisters it and sets it back to null, so each is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set only while the cache service is bound. Uses outside its connection callback check it for
     * null and then fall back to started-service intents or skip the action.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running cache sync. onStop cancels it, so its loop stops at the next isCancelled check
     * and onCancelled runs instead of onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Row to start once both the playlist and the service exist, taken from the "AutoPlayTrack"
     * launch extra; -1 means none. Both onServiceConnected and refreshPlaylistAdapter reset it
     * after acting, so it fires only once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, row 0 is started by the same two paths, which then
     * clear it.
     */
    private boolean autoPlayPending;
    /**
     * Request code and playlist row waiting on a permission dialog or the write-settings screen. A
     * value of -1 in either means nothing is pending, and every outcome path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when showRefreshMenu runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. It is saved in the bundle so the progress indicator survives
     * recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534383_activity_title);
    }

    /**
     * Only MEDIA_MOUNTED counts. Storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) is treated
     * like no storage, so setAsRingtone refuses.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The last toolbar swatch that was not -1, painted behind the music controls by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The playlist, which might be the same as the one managed by the AudioService or it might not. If the user
     * clicks in the list to play an item that is different to the one in the AudioService, we will load
     * our playlist into the AudioService as its new playlist.
     */
    private Playlist playlist;

    /**
     * Text last given to setTrackTitle, kept even when the view is missing. updatePlaybackUi and
     * the state receiver compare it with R.string.no_track to decide whether a real title is
     * already showing. It is also saved in the bundle.
     */
    private String statusText;

    /**
     * Cleared when the AudioCacheService disconnects.
     */
    private CacheRequest pendingTask;

    /**
     * Runs when the audio service binds. It reads the service from the binder, refreshes the
     * controls, reconciles the two playlists, consumes any pending autoplay and redraws the mode
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // binder.service.get() may yield null, so each step below that needs the service
            // checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service that is playing this list restarts the blinking time display, as
            // the state receiver would on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Reconciles the two lists. An empty service list takes this one. When isSameAs
            // matches, this activity adopts the service's instance, so both hold one object and
            // the adapter shows the service's index. Otherwise the service keeps its own list
            // until a row is played.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay runs here or in refreshPlaylistAdapter, whichever first finds both
                // playlist and service. Resetting the fields afterwards stops a rebind from
                // starting the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Android calls this only when the connection is lost, for example when the hosting
        // process dies. It is not called on unbindService.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(KEY_CACHE_DATA_FILENAME);
            audioCacheService.queueMerge(KEY_DOWNLOADED_CACHE_DATA_FILENAME);

            // Brings the rows' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // owner is assigned before execute because doInBackground reads every field through it
            // on a worker thread. Assigning it later would race the task.
            cacheSyncTask.owner = Audio534383.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Records the text in statusText before touching the view, so the bundle and the no_track
     * checks see it even when the title view is not in the layout. The view is looked up lazily
     * because playTrack and onStop set the cached reference to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looked up on first use and then cached. A missing view makes the call a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, so the time flashes
     * while a Paused state holds. stopBlinking stops the task and forces the label visible, so it
     * never stays hidden partway through a cycle.
     */
    private BlinkTask progressBlinker
            = new BlinkTask(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE
                                : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself one second
     * later for as long as isPlaying holds. Once playback stops the chain ends until
     * updatePlaybackUi posts it again. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager. Local broadcasts
        // stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534383_activity_title);

        // Inflated in code with an inflated id of -1 (View.NO_ID). This makes the inflated root
        // keep the id from its own layout instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles them on
        // every state change. The other controls are looked up where they are needed.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since it is used without a null check. Fixed size
        // tells RecyclerView that adapter changes do not alter its own size, so it skips a full
        // relayout on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // -1 marks an accent that has not been resolved. The resolved value is later passed to
        // AppNames.getName for the share text fallback.
        if (accentColor == -1) {
            accentColor = AppNames.getResId(this);
        }


        // These locals mirror the restored flags so the playlist load below can use them. A dialog
        // that is open or loading selects a max age of 0 instead of one day.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            // isHtmlChanged compares against this value. A live item whose URI equals it opens the
            // info dialog with empty info and runs no ShoutcastInfoTask.
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);

            // A saved pending item means a lookup was in progress when the activity went away.
            // onPrepareDialog starts it again when the restored progress dialog is prepared.
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }


            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // Defaults to 0, the top, when the dialog was not showing at save time, because
            // onSaveInstanceState writes the offset only in that case.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restores the title text before any service state arrives. In its playing branch,
            // updatePlaybackUi replaces it only if it is missing or reads no_track.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names the row to start once the service and the playlist are ready; it
            // is -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no second load is started, and the result arrives
        // as a broadcast. The flags are computed only on a fresh start because a restored bundle
        // already carries them.
        if (Audio534383_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio534383_track_types,
                        R.array.Audio534383_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in flight shows the refresh progress now, or once the menu is
            // built.
            if (Audio534383_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            // An expandable list comes from the manager's saved file through refreshPlaylist. A
            // list that is not expandable is built directly from the four resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio534383_track_types,
                    R.array.Audio534383_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                refreshPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_MAX_AGE);
            } else {
                // Title and id match those set in expandPlaylist, so lists built either way carry
                // the same identity. The id is this class's fully qualified name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.title = "Audio534383/playlist_0";
                builder = builder.withResources(
                        this,
                        R.array.Audio534383_track_files,
                        R.array.Audio534383_track_titles,
                        R.array.Audio534383_track_descriptions,
                        R.array.Audio534383_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout rl = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, rl);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }


    private int displayRotation = -1;

    private int activeIconColor = 0xDFFFFFFF;
    private int normalIconColor = 0xDFFFFFFF;

    /**
     * Colors every control. normalIconColor goes on buttons, texts, and the indicators in their on
     * state. activeIconColor comes from getInactiveColor and marks shuffle and repeat in their off
     * state. A swatch of -1 selects the toolbar theme's primary color; since -1 is also opaque
     * white 0xFFFFFFFF, a white swatch takes the same path. Without a toolbar theme attribute,
     * activeIconColor simply equals normalIconColor.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != -1) {
            normalIconColor = swatchColor;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }

        activeIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), normalIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalIconColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(normalIconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(normalIconColor);
        }
    }

    int accentColor = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A -1 swatch leaves the controls' background alone. The accent swatch, or -1, goes on to
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentSwatch);
    }

    /**
     * Starts a row. It moves this list's current index first, even when it then returns early
     * because no adapter or no item exists for that row. With a service, it replaces the service's
     * list with this one, clears the resume state and sends the play action with the row. Without
     * a service, only the index moves.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem itemToStart = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackNumber) : null;
        if (itemToStart == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(KEY_TRACK_INDEX, trackNumber);

            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;

            // When the bind has not completed, binding with the same play intent lets
            // onServiceConnected refresh the controls. An existing bind refreshes them now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks run in this order, each failing one ending with a toast: storage mounted, a playlist,
     * a valid row, a non-null item, not a live stream, and for type 1
     * (RingtoneManager.TYPE_RINGTONE) a phone radio. Items that pass go to SetRingtoneService
     * together with the playlist folder.
     */
    private void setAsRingtone(final int viewId, final int type) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for any value other than the three RingtoneManager types,
            // so the type passed in must be one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(viewId)) {
            item = playlist.getItem(viewId);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Stores the request and the row before asking, so the dialog callbacks,
     * onRequestPermissionsResult and onActivityResult can find them. With WRITE_EXTERNAL_STORAGE
     * already granted, the action runs at once. Otherwise the system prompt is shown, preceded by
     * an explanation dialog when Android asks for a rationale. The grant arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void setRingtoneWithPermission(int request, final int viewId) {
        pendingPermissionRequest = request;
        pendingPermissionItem = viewId;

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored code rather than the parameter, so the
                                        // result is keyed by whatever is pending when the button
                                        // is pressed.
                                        ActivityCompat.requestPermissions(Audio534383.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Maps request codes to RingtoneManager types. An unknown code does nothing but still
            // clears the pending pair.
            switch (request) {
                case RINGTONE_RQ:
                    setAsRingtone(viewId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_RQ:
                    setAsRingtone(viewId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_RQ:
                    setAsRingtone(viewId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Shows an explanation, then opens the system screen for this package's write-settings grant.
     * The return lands in onActivityResult under EDIT_SETTINGS_RQ, which rechecks the grant and
     * continues to the storage permission step. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int request, final int viewId) {
        pendingPermissionRequest = request;
        pendingPermissionItem = viewId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app975206"));
                                startActivityForResult(intent, EDIT_SETTINGS_RQ);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false. The result hides the ringtone menu entry and blocks
     * ringtone type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
     * Names a RingtoneManager type for toasts. Any other value throws; for example, 7 gives
     * "Invalid type: 7".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringId);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A bare playlist with
     * the same title, id and current modes is stored through setCurrentPlaylist before the service
     * starts. The resource ids, file name and save flag go as extras. The progress indicator shows
     * at once, and PLAYLIST_EXPANDED or ERROR later hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534383_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = "Audio534383/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Playlist pp = builder.build();
        Audio534383_PlaylistManager.setCurrentPlaylist(pp);

        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534383_track_files);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534383_track_titles);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534383_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534383_track_types);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534383_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age. The answer comes back
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void refreshPlaylist(long expirationInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.action.LOAD", null, this, Audio534383_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534383_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMilliseconds);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then handles autoplay. A
     * stopped service always starts the row; a paused one starts it only when it holds a different
     * list; a playing one is left alone. Either way the request is consumed. Example:
     * AutoPlayTrack 3 with the service paused on this same list starts nothing and resets
     * autoPlayTrack to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534383));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses the named file PREFS_NAME, not getPreferences, which Android keys by the activity class
     * name. The modes live here and the scroll row lives in the other file.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Sources are tried in order: saved preference, then this playlist, then the service's list,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same source order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The default string is SEQUENTIAL's name, so an unsaved mode reads as SEQUENTIAL. A stored
     * name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sp = getPreferences2();
        return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same parsing as getSavedShuffleMode, with OFF's name as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sp = getPreferences2();
        return sp != null ? Playlist.RepeatMode.valueOf(sp.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads the row saved by savePlaybackState, or 0 if none, and scrolls it into view.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int scrollOffset = sp.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollOffset);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the position of the first completely visible item, if any; otherwise 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);

                    // The player state and current index are stored only when a playlist exists.
                    // commit writes synchronously before returning.
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        editor.putString(KEY_PLAYER_STATE, state);

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(KEY_CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes. SEQUENTIAL checks shuffle-off and
     * any other mode checks shuffle-on. For repeat, ALL_TRACKS checks "all", ONE_TRACK checks
     * "single", and anything else checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkable = null;
                checkable = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkable = submenu.findItem(id);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SHUFFLE keeps the current drawable and takes normalIconColor. SEQUENTIAL and any other value
     * reset the shuffle drawable and take activeIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, redraws the indicator and saves the mode. It shows a
     * toast only when a message is given, which the indicator button does and the menu does not.
     * Choosing SHUFFLE reshuffles this list. The service's list is shuffled only when hasSameOrder
     * finds its order different from this list's, or when this list is null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pp = audioService != null ? audioService.getPlaylist() : null;

        if (pp != null) {
            pp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pp.hasSameOrder(playlist) : true)) {
                pp.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ONE_TRACK and ALL_TRACKS take normalIconColor, the
     * on color, while OFF and any other value take activeIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on this list directly, then redraws and
     * saves it. The menu shows no toast because it passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saves dialog and menu state. The scroll offset is read from the live scroll view only while
     * the info dialog is showing; otherwise nothing is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending. Its presence on restore marks the lookup as
        // running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int y = view.getScrollY();
                trackInfoScrollY = y;
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, y);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags guard the bind. serviceBinding covers the gap before onServiceConnected,
        // including binds started by playTrack, so no second bind is made.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev842139.app975206.audio.action.START", null, this, AudioService.class);
            intent.putExtra(KEY_PLAYER_TYPE, 0);
            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }


        if (!cacheBound) {
            // bindService returns false when the service cannot be bound. That leaves cacheBound
            // false, so the next onStart tries again.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while the activity is started. State missed while stopped
        // is read again from the service by updatePlaybackUi at the end of this method.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app975206.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back to its JSON file on each stop, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio534383_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the services are released, and its loop checks
        // isCancelled on each row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // audioCacheService is set to null together with the unbind, so later menu actions fall
        // back to started-service intents.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Collapses the refresh action view if the menu exists and clears the deferred request, so a
     * later onCreateOptionsMenu will not show the progress again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The list is handed over through the static setCurrentPlaylist before the SAVE action is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.action.SAVE", null, this, Audio534383_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534383_playlist.json");
        Audio534383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * playlistExpandable comes from Playlist.isExpandable over the track types and files arrays.
     * needRefreshAction keeps the refresh item in the options menu.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * Shuffle items leave handled false, so super also sees them. Repeat items change nothing
     * without a playlist and then also fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the scroll row and state first, then asks the manager to rebuild the list.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Share text is chosen in order. First comes the service's now-playing text
                // (unless it is the no_track string), plus the item's URI when remote. Next is
                // this list's current row through buildNowPlayingText, and last the app name.
                // Example: now-playing "Song A" with a remote item gives listening_to("Song A")
                // followed by a space and the URI.
                String textToShare = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, text);
                    }

                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem info = playlist.getCurrentItem();
                    textToShare = buildNowPlayingText(info);
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing inside the listening_to string. An empty title uses the URI
     * alone. Otherwise the parts that are present follow the title in brackets, comma-separated,
     * in the order album, artist, year. Title "Intro" with artist "Band" and year "1999" gives
     * "Intro (Band, 1999)", and with none of them just "Intro". A remote item then gets a space
     * and its URI appended.
     */
    private String buildNowPlayingText(AudioItem info) {
        String text = "";
        if (info != null) {
            String title = info.title;
            if (title == null || title.length() <= 0) {
                String uri = info.uri;
                if (uri != null && uri.length() > 0) {
                    text = info.uri;
                }
            } else {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (info.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += info.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Builds the options menu. Share is pinned to the action bar when shareActionVisible is set;
     * otherwise it is removed. Refresh is kept and remembered when needRefreshAction is set;
     * otherwise it is removed and forgotten. A showRefreshMenu call that came before the menu
     * existed is honoured here.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Redraws the controls from the service. When no service is bound or it plays another list,
     * everything resets to idle and the rows redraw. Otherwise the seek bar spans the track's
     * duration, and the title is replaced only if none is shown or it reads no_track, so an error
     * title stays. The one-second updater starts while playing, and a duration of -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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

                    int duration = audioService.getDuration();
                    String time = "0:00";
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    }
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call. Only user drags seek, and only
                // while the service plays this list, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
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
    }

    /**
     * Counts as playing only when the service's list is this one. Play and pause are then shown
     * opposite each other.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares list identity only. It returns true whether the service is playing, paused or
     * stopped, as long as the service holds a list that isSameAs accepts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles service broadcasts, all of which are ignored while the service holds another list.
     * STATE_CHANGED parses the state name with valueOf, so the extra must be a PlayerState
     * constant name; a null name makes valueOf throw NullPointerException.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app975206.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.STATE");
                intent.getIntExtra(KEY_PLAYER_TYPE, 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                    // Stopped resets the position and buttons and blanks any title other than
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the service's now-playing text,
                    // with the position reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Paused keeps the position and flashes it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the one-second updater.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }

                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app975206.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app975206.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app975206.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a real title is showing.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app975206.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app975206.broadcast.ERROR".equals(action)) {
                // An error replaces the title. updatePlaybackUi then leaves it alone because it no
                // longer reads no_track.
                String errorText = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private boolean blinkState = false;

    /**
     * Handles manager broadcasts. For LOADED and EXPANDED, reselectCurrentTrack and both modes are
     * read before the playlist field is replaced, because they depend on the old list. The new
     * list then takes those modes and is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reselectCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio534383_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    // When the service held no list or the old one, it gets the new instance again
                    // with resume cleared.
                    if (reselectCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reselectCurrentTrack = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pp = Audio534383_PlaylistManager.getCurrentPlaylist();
                if (pp != null) {
                    playlist = pp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reselectCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The progress indicator is hidden even when the manager returned no list.
                hideRefreshMenu();
            } else if ("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app975206.Audio534383.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the AudioService, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist first, so isEquivalent compares the
        // service's list with the new one. An equivalent list just takes over the service's state.
        // A different list that isSameAs rejects leaves the service unchanged. Otherwise the
        // service's track is found in the new list: at the old index if the item there matches,
        // else by item, else by URI. For example, the track at row 4 now at row 6 selects row 6.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.verify();
                if (!current.isEquivalent(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            index = newPlaylist.indexOf(newTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(newTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Returns false when no cache service is bound or the name is empty; otherwise it checks for
     * the file at the service's cache path. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * With no menu yet, the request is deferred to onCreateOptionsMenu through
     * startProgressWhenReady.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private MenuItem refreshMenuItem;

    /**
     * The item id is the playlist row, since onCreateItemMenu adds entries with the row as id, and
     * the group id picks the action. Groups 1 to 4 and 6 come from that menu, and groups 11 to 19
     * are also handled here. An id of -1 or an unknown group goes to super. Handled groups return
     * true even when a check stops them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            boolean b = true;
            switch (item.getGroupId()) {
                default:
                    b = super.onContextItemSelected(item);
                    break;

                // The ringtone-type groups need the write-settings grant first, then the storage
                // permission. Each path keeps the row in pendingPermissionItem.
                case 1:
                    if (!ringtoneMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_RQ, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_RQ, itemId);
                    }
                    break;

                case 2:
                    if (!notificationMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_RQ, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_RQ, itemId);
                    }
                    break;

                case 3:
                    if (!alarmMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_RQ, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_RQ, itemId);
                    }
                    break;

                case 4:
                    if (!shareMenuEnabled) {
                        break;
                    }

                    // Shares the chosen row's text; when the result is empty, the app name fills
                    // in.
                    Intent selectIntent = null;
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemId);
                        if (info != null) {
                            String textToShare = buildNowPlayingText(info);

                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                            }

                            selectIntent = new Intent(Intent.ACTION_SEND);
                            selectIntent.setType("text/plain");
                            selectIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (selectIntent != null) {
                        startActivity(selectIntent);
                    }
                    break;

                // Remembers the row; showDialog then creates the progress dialog, and
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemId);
                        if (info != null) {
                            pendingTrackInfoItem = info;
                            showDialog(TRACK_INFO_DOWNLOAD_DIALOG_ID);
                        }
                    }
                    break;

                // Downloads the row and plays it when done. The play intent names the row, the
                // list id, the manager's action prefix, the title if any, and a PendingIntent for
                // reloading the list. Fresh IdGenerator request codes stop Android from reusing
                // one PendingIntent for different rows, since extras do not make intents distinct.
                // A bound cache service is called directly; otherwise the DOWNLOAD action carries
                // the same data.
                case 11:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemId);
                        if (info != null && info.isCacheable() && !info.source.isLive()) {
                            int rq = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = info.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app975206.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(KEY_TRACK_INDEX, itemId);
                            playIntent.putExtra(KEY_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_MANAGER_PREFIX", Audio534383_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app975206.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio534383_PlaylistManager.createLoadIntent(this, "Audio534383_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, rq, playIntent, 0);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(info.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", info.uri);
                                    intent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only. A bound cache service is called directly and the break skips the
                // intent; otherwise the DOWNLOAD action is sent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemId);
                        if (info != null && info.isCacheable() && !info.source.isLive()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", info.uri);
                                intent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.download(info.uri);
                                break;
                            }
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound service; when it is unbound, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem info = playlist.getItem(itemId);
                        if (info != null) {
                            audioCacheService.cancelDownload(info.uri);
                        }
                    }
                    break;

                // Both groups start the row, as a list click does.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current row of the list the service
                // holds.
                case 16:
                    if (audioService != null) {
                        boolean playing = playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (playing) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        boolean playing = playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (playing) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart. The playing row seeks to 0 and its cached progress is reset. Any other
                // row only has its cached progress reset, which needs the cache service. Rows
                // redraw when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (playing) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete mirrors download: a direct call when bound, otherwise the DELETE action.
                case 19:
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemId);
                        if (info != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", info.uri);
                            } else {
                                audioCacheService.deleteFile(info.uri);
                                break;
                            }
                            startService(intent);
                        }
                    }
                    break;
            }

            return b;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Fills the dialogs before each showing. The info dialog shows each section (artist, album,
     * year, stream info, description) only when its text is non-empty; otherwise the heading, line
     * and text are hidden together. An empty title shows a placeholder.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            textView.setText(text);
                        }

                        boolean visible;

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                        if (visible) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                        if (visible) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        visible = trackInfoYear != null && trackInfoYear.length() > 0;
                        if (visible) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                        if (visible) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                        if (visible) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; before layout there is no content height to scroll
                                // into.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // The progress dialog starts the lookup for pendingTrackInfoItem. A live item runs the
            // stream lookup unless its URI equals lastBadHtml, in which case the info dialog opens
            // with empty info. Other items read tags from an asset or from their URI. Without a
            // pending item, an error toast is posted.
            case TRACK_INFO_DOWNLOAD_DIALOG_ID:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        if (isHtmlChanged(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            ShoutcastInfoTask lookupTask = new ShoutcastInfoTask(new Audio534383TrackInfoListener(this, audioItem));
                            trackInfoTask = lookupTask;
                            lookupTask.execute(audioItem.uri);

                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        // The tasks deliver on the UI thread, where the listener closes the
                        // download dialog and opens the info dialog.
                        final Audio534383MetadataListener listener = new Audio534383MetadataListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = audioItem.uri;
                                // A dialog restored after rotation can come before the list has loaded.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "tracks" and URI "a.mp3" open
                                    // "tracks/a.mp3". An empty or null folder leaves the URI as it
                                    // is.
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Without the file's tags the dialog shows title and description.
                                if (handler != null) {
                                    handler.post(new Audio534383ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            ItemInfoTask itemTask = new ItemInfoTask(listener);
                            trackInfoTask = itemTask;
                            itemTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio534383ErrorToast(this));
                }
                break;
        }
    }

    /**
     * Returns true for a non-null URI other than lastBadHtml; a null URI gives false.
     */
    private boolean isHtmlChanged(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }


    /**
     * Creates the managed dialogs once. Later showings reuse them through onPrepareDialog until
     * removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DOWNLOAD_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a fresh one. With no task running, the dialog stays cached.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(TRACK_INFO_DOWNLOAD_DIALOG_ID);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)

                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState treat the dialog as closed.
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
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state with an expandable list, a status of EXPANDED rebuilds
        // the list again, and SAVED reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio534383_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so that it does not deliver to this destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Uses the row stored before the request, and a denial does nothing. The pending pair is
     * cleared for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        switch (request) {
            case RINGTONE_RQ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_RQ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_RQ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The result code is ignored and the grant is rechecked with canWriteSettings. When it is
     * granted and a pair is pending, the flow continues with the storage permission.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case EDIT_SETTINGS_RQ:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
        }

        super.onActivityResult(request, result, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True between bindService and onServiceConnected. onStop also unbinds when it is set.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Created with the constructing thread's Looper, which is the main thread for an activity, so
     * posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Handles clicks on the control bar. Play hands this list to the service and starts its
     * current row, or row 0 when there is no list. Previous and next go to the service while it
     * holds this list; otherwise they only move this list's cursor and redraw the rows, and
     * nothing starts playing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }


        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra(KEY_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(KEY_PLAYER_TYPE, 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Reuses one Toast so rapid taps replace the text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Package-visible track-info state: the texts onPrepareDialog shows, the item being looked up,
     * and its running task, which the dialog's cancel and onDestroy cancel.
     */
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem pendingTrackInfoItem;
    InfoLoadTask trackInfoTask;
    int trackInfoScrollY;

    /**
     * Posts to the UI thread, closes the progress dialog, and builds the dialog texts. Without
     * info, the title is the item's title. With info, it is the item's title, a blank line, then
     * the info description, unless that description is empty. The listener figures fill the stream
     * section. Artist, album and year are emptied so their sections hide, and the scroll offset
     * starts at 0.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DOWNLOAD_DIALOG_ID);

                    String shoutcastInfo = "";
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        String title = info.getDescription();
                        trackInfoTitle = title.length() > 0 ? audioItem.title + newline + newline + info.getDescription() : audioItem.title;

                        String onlineStatus = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String currentBitrate = getString(R.string.metadata_bitrate,
                                info.bitrate);

                        shoutcastInfo = onlineStatus + newline
                                + currentListeners + newline
                                + peakListeners + newline
                                + maxListeners + newline
                                + currentBitrate;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /** Clears the finished lookup. */
    void dismissInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The info dialog's text is new: it opens at its top. */
    void setupInfoDialogWithDynamicData() {
        trackInfoScrollY = 0;
    }

    void updateInfoDialog() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when a row of the playlist is clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a row of the playlist.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action in onContextItemSelected, and its item id is
        // the row. Track info appears only for a non-null item, and ringtone only on devices with
        // telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem info = playlist.getItem(position);
        if (info != null) {
            menu.setHeaderTitle(info.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button code. Back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                          DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
    }

    /**
     * Brings the cache state of each playlist item in line with the files on disk and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; every field access in the task goes through it.
         */
        Audio534383 owner;

        /**
         * Runs on a worker thread. With a service, each row's cache flags are corrected and its
         * play state is set; without one, only the downloaded flags are corrected. The loop stops
         * early once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A downloaded flag without available storage or a present file is
                                // cleared. A DOWNLOADED state without the flag gets the flag when
                                // the file exists, or becomes NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State status = cacheItem.state;
                                // QUEUED rows start downloading again when downloads are allowed.
                                // A PLAYING or STREAMING row that is not the service's current row
                                // becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    owner.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row becomes STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left alone otherwise.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.State newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.State.STREAMING;
                                    } else {
                                        newStatus = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.State.PAUSED;
                                }
                                owner.audioCacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Same flag corrections as the loop above, skipping rows that are
                                // already consistent.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.State.NONE);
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
            // Redraws the rows only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
