/*
 * Runs the screen for one audio playlist: it builds the playlist from resource arrays or requests
 * it from the playlist manager, shows it in a list, and drives a separately bound playback service
 * and cache service. Playlist-manager broadcasts hand back a loaded or expanded list, and the
 * player connection then aligns the service's playlist with it and may start a pending track.
 * Player broadcasts and a self-posting one-second runnable keep the seek bar, times, title and
 * play/pause buttons in step, while a blink task flashes the time during a pause. Row menus set
 * ringtones after storage and write-settings permission checks, share text, manage downloads and
 * open a track-info dialog filled by background lookups. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the screen's playlist and the service's playlist; bindings
 * and receivers are set up in onStart and released in onStop.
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
import android.view.ViewGroup;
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
 * Serves as the click listener for the control buttons and as both row callbacks of
 * PlaylistAdapter, which is why refreshList passes this activity to the adapter three times.
 */
public class Audio534396 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistItemMenuListener {
    /**
     * Context-menu group ids, one per action; each menu entry uses the row's track index as its
     * item id, so one selected item carries both the action and the track. The ringtone,
     * notification and alarm values are also passed as permission request codes, and
     * onRequestPermissionsResult switches on those same values.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_PRIORITY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_MOVE_TO_FRONT = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;
    /**
     * Dialog ids for showDialog. Showing the loading dialog starts the lookup in onPrepareDialog,
     * and the lookup's end leads to showTrackInfo, which swaps it for the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming a pending ringtone request.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Keys for the instance-state bundle; the list index key is also used in the activity's
     * private preferences by saveListPosition and restoreListPosition.
     */
    static final String KEY_LIST_INDEX = "listIndex";
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The stored key strings differ from the constant names, and only the strings matter: renaming
     * a string leaves state saved under the old key unread.
     */
    private static final String KEY_EXPAND_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_EXPAND_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Both are taken from the binders when the services connect; audioService can remain null
     * after a connection, so each use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True once bindService has accepted the cache binding in onStart; onStop uses it to decide
     * whether to unbind and then clears cacheService.
     */
    private boolean cacheBound;

    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager:
     * onStart creates and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; it reads this
     * activity's fields from a worker thread.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The info dialog's content view, inflated in onCreateDialog; onSaveInstanceState reads the
     * scroll position of its scroll view from here.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, restored after rotation and reset to 0 whenever
     * the dialog gets new text.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog; onPrepareDialog hides each section whose string is null or
     * empty. All of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being looked up; non-null means a lookup is pending, and it is
     * saved in the bundle so a recreated activity knows the dialog was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * A live item whose uri equals this value skips the stream lookup and shows only its title.
     * Declared volatile, so a write made on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand;
     * such a playlist is loaded from and saved to a JSON file instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as either refreshList or the player connection finds both
     * a playlist and a service; the one that acts clears it.
     */
    private boolean resumePending;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is consumed
     * once and takes precedence over resumePending.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null before the menu exists or when refresh was removed from it; the
     * spinner helpers act through it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was null, so onCreateOptionsMenu can
     * start the spinner once the item exists; it is also saved in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should show its texts; cleared by the dialog's OK button or
     * cancel.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist. It is built in onCreate or replaced by playlist-manager broadcasts,
     * and the player connection may swap it for the service's own instance so both share index and
     * state.
     */
    private Playlist playlist;

    private CacheRequest pendingLoad;

    /**
     * Last text given to setTrackTitle; comparisons against the no_track string decide whether a
     * new title may overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate and used to look up the app name for share text when no track text
     * exists.
     */
    int appIconRes = -1;
    private int swatchColor;

    /**
     * The ringtone request waiting on a dialog, the settings screen or a permission answer; -1 in
     * both means none, and each way out of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast is reused so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their on state and off state; applyThemeColors replaces both from the
     * toolbar theme or the swatch text color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindPending is set when bindService is called and the connection has not arrived; either
     * flag makes onStop unbind, and together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the row menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * The visibility the next blink tick applies; flipping it after each tick alternates visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, on the main thread, and used to move dialog work
     * onto that thread.
     */
    private final Handler handler = new Handler();

    // toggles the current time display while playback is paused
    private BlinkTask blinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // Starting from blinkVisible false, the first tick hides the time and the next shows
            // it. Before currentTimeView has been looked up, a tick changes nothing, including the
            // flag.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends on
     * its own when playback stops; refreshPlayerUi or a Playing broadcast starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    String text;
                    // -1 stands for no position: the label shows 0:00 and the bar gets -1, which
                    // ProgressBar constrains to its minimum.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the request, then either asks for write-external-storage permission and returns,
     * leaving the rest to onRequestPermissionsResult, or, with permission already granted, maps
     * the menu group to a RingtoneManager type and sets it at once. Example: group
     * CONTEXT_MENU_NOTIFICATION with permission held gives TYPE_NOTIFICATION for trackIndex, and
     * both pending fields end at -1.
     */
    private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String writeExternalPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writeExternalPermission) != PackageManager.PERMISSION_GRANTED) {
            final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalPermission);
            // When the platform asks for a rationale, the request waits for the user's OK in a
            // dialog; cancel, any other button or dismissing the dialog drop the pending request.
            if (showRationale) {
                final String requestText = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener okayCancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // default falls through into the negative case, so any button other than
                        // OK clears the pending request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode because the dialog outlives this call;
                                // the fields hold the request until the dialog is answered.
                                ActivityCompat.requestPermissions(Audio534396.this,
                                        new String[]{writeExternalPermission},
                                        pendingRequestCode);
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(requestText, okayCancel, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{writeExternalPermission}, requestCode);
            }
            // Leaves the pending fields set; the permission callback reads pendingTrackIndex and
            // clears them.
            return;
        }
        // A request code outside the three ringtone groups leaves type at -1, so nothing is set,
        // though the pending fields are still cleared.
        int type = -1;
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                type = RingtoneManager.TYPE_RINGTONE;
                break;
            case CONTEXT_MENU_NOTIFICATION:
                type = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case CONTEXT_MENU_ALARM:
                type = RingtoneManager.TYPE_ALARM;
                break;
        }
        if (type != -1) {
            setRingtone(trackIndex, type);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On connection the order is: refresh the controls, restart blinking if this playlist is
     * paused, align the service and screen playlists, start any pending track, then show the
     * stored shuffle and repeat modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder holds the service through service. The result may be null, so every
            // later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service playing this playlist makes the time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A service already holding a non-empty playlist that isSameAs ours lends its
                // instance, so index and state are shared; an empty or missing service playlist is
                // replaced by ours. A different non-empty playlist in the service is left
                // untouched.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSameAs(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        // Position 0 and autoResume off make the service start the next play from
                        // the beginning instead of resuming.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track from the launching intent wins over resumePending, and both are consumed
                // here so refreshList will not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The icons use the stored modes, not the service's, so the screen matches the options
            // menu.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Stores the service, then points it at its current cache file and queues a merge of
            // this screen's cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.queueMerge("Audio534396_cache.dat");
            // Brings the rows' cache states in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio534396.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending cache load cannot complete without the service, so it is dropped.
            pendingLoad = null;
        }
    };

    /**
     * Clears the lookup state at once, then on the handler's thread fills the dialog texts and
     * swaps the loading dialog for the info dialog. Example: a live item titled Radio with stream
     * description Jazz gets Radio, a blank line and Jazz as its title, plus status, listener and
     * bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo shoutcastInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String shoutcast;
                    // TrackInfo.empty() is the shared marker for no stream data, so it is
                    // compared by reference. A live stream without data shows only the title.
                    if (shoutcastInfo != null && shoutcastInfo != TrackInfo.empty()) {
                        // The platform line separator joins the stream lines, so the info text
                        // wraps the same way as other system text.
                        final String lineSeparator = System.getProperty("line.separator");
                        String description = shoutcastInfo.getDescription();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        shoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so their sections stay hidden for items
                    // shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New text opens at the top rather than at a scroll offset left from another
                    // item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Clears the finished lookup. */
    void dismissInfoDialog() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog's text is new: it opens at its top. */
    void setupInfoDialogWithDynamicData() {
        trackInfoScrollY = 0;
    }

    void updateInfoDialog() {
    }

    /**
     * Tints the shuffle button by mode: only SHUFFLE switches the local color to the active one.
     * Any mode other than SEQUENTIAL or SHUFFLE falls to default, which resets the icon, tints it
     * inactive and returns.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) return;
        int activeColor = this.inactiveColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                activeColor = this.activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the screen playlist, shuffling it when turning shuffle on, then to the
     * service's playlist. The service's list is reshuffled only when its order differs from ours,
     * so when both are the same instance the first shuffle already shows and no second shuffle
     * happens. The mode is persisted under PLAYLIST_MODE and a toast appears only for a non-empty
     * message, so menu selections, which pass null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !currentPlaylist.hasSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat icon and tint: ONE_TRACK uses the repeat-one icon, ONE_TRACK and ALL_TRACKS
     * use the active color, OFF the inactive one. Any other mode resets the icon, tints it
     * inactive and returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;
        int activeColor = this.inactiveColor;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                activeColor = this.activeColor;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                activeColor = this.activeColor;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service first, then to the screen playlist, updates the icon and
     * persists it under REPEAT_MODE; the toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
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
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers back press and touches outside the dialog, which fire neither button.
     */
    private void showChoiceDialog(String information, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(information)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Pause is shown only when playing is true and the service plays this playlist; in every other
     * case play is shown, so at most one of the two is visible. The buttons are looked up lazily
     * because onStop and onCreate may leave them unset.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-empty path whose file, at the location the cache service maps it to,
     * exists on disk; false when the cache service is not connected.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the request and offers the system write-settings page; a positive answer opens it and
     * onActivityResult continues with the pending fields when the user returns, while cancel or
     * dismissal drop the request.
     */
    private void setRingtoneWithWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String requestText = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener okayCancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the settings page for the package named in this URI.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app975206"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(requestText, okayCancel, onCancelListener);
    }

    // takes over the service's current position when the given playlist matches the one it plays
    private void adoptServiceState(Playlist newPlaylist) {
        // Callers assign playlist to the new list before calling, so the equivalence test compares
        // against that list. When the service list is not equivalent but isSameAs the new one, the
        // index comes from the service: its own current index if that still points at the
        // service's current item, else the current item's position in the new list, found by item
        // and then by uri. Example: service index 4 pointing elsewhere, current item at 7 in the
        // new list, gives index 7.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service list that is neither equivalent nor the same playlist belongs
                        // to something else, so the service is left alone.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the list leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even for an equivalent list so the rows show playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Ignores null and empty messages; the toast is created once with empty text and then only has
     * its text replaced.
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
     * A primaryColor of -1 means none was given: the active color is then taken from the toolbar
     * theme's primary color when the attribute resolves, otherwise it keeps its value. The
     * inactive color is derived from the active one through the same theme, or equals it when no
     * theme resolves. Playback buttons, title and times get the active color; shuffle and repeat
     * start inactive until their update methods tint them by mode.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor != -1) {
            this.activeColor = primaryColor;
        }
        else {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                this.activeColor = primaryColor;
            }
        }
        this.inactiveColor = this.activeColor;
        final int themeResId2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            int inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId2), this.activeColor);
            this.inactiveColor = inactiveColor;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView previousImage = (ImageView) findViewById(R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the ringtone type only. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the type; each failed check shows its own long toast
     * instead.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeLabel = getTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String typeLabel = getTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached, because onStop drops other cached views and the
     * layout may not be inflated yet.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the screen playlist's current index, then takes the item from the adapter, so nothing
     * happens before refreshList has installed one. With a service present, it hands the service
     * this playlist and starts it with the play action and TRACK_INDEX; startService keeps
     * playback running beyond the binding. A missing binding is requested again, and otherwise the
     * controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Cleared so setTrackTitle looks the view up again and refreshPlayerUi treats the
                // title as unset, replacing it with the service's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime; blinking and stopBlinking act on the view cached here.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lowercases the literal, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives into
     * onSaveInstanceState and later comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        // Every entry uses the action as its group and the row position as its item id. An invalid
        // position or missing playlist yields an empty menu; a null item gets a generic header and
        // no track-info entry, while the other entries still depend only on their switches.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text from the item's metadata: title, then a parenthesised list of whichever of
     * album, artist and year are non-empty, then the uri for remote items. Example: title Song,
     * album Live, artist Band gives Song (Live, Band); with only a uri it is the uri alone. The
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        String track = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                track = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so it goes to the base class unhandled.
        final int result = -1;
        int menuGroup = item.getGroupId();
        int itemResult = item.getItemId();
        if (itemResult == result) {
            return super.onContextItemSelected(item);
        }
        switch (menuGroup) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // On Android M and later without write-settings access, the settings page is
                    // requested first; on older versions canWriteSettings is true and the flow
                    // goes straight to the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, itemResult);
                    }
                    else {
                        setRingtoneWithWriteSettings(CONTEXT_MENU_RINGTONE, itemResult);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, itemResult);
                    }
                    else {
                        setRingtoneWithWriteSettings(CONTEXT_MENU_NOTIFICATION, itemResult);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM, itemResult);
                    }
                    else {
                        setRingtoneWithWriteSettings(CONTEXT_MENU_ALARM, itemResult);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    // Shares the row's track as plain text; an empty text falls back to the app
                    // name, and a missing item or playlist shows a toast and starts nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemResult);
                        if (audioItem != null) {
                            String trackText = buildTrackText(audioItem);
                            if (trackText.length() == 0) {
                                String appName = AppNames.getName(this, appIconRes);
                                trackText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_PRIORITY:
                playTrack(itemResult);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds a PendingIntent that will start AudioService playing this index with the
            // playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
            // playlist. The cache service receives it with the download, by direct call when bound
            // or through a DOWNLOAD intent otherwise, and fires it when done. Cacheable, non-live
            // items only.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                Intent downloadIntent;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemResult);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.source.isLive()) {
                            // Separate request codes from IdGenerator keep each PendingIntent
                            // distinct, so a later request does not reuse an earlier one with the
                            // same intent.
                            int requestCode = IdGenerator.next();
                            int playIndex = itemResult;
                            Playlist itemPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app975206.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX", playIndex);
                            playIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_MANAGER_PREFIX", Audio534396_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app975206.extra.TITLE", trackTitle);
                            }
                            String playlistFilename = "Audio534396_playlist.json";
                            Intent playlistIntent = Audio534396_PlaylistManager.createLoadIntent(this, playlistFilename);
                            PendingIntent playlistPending = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYLIST_LOAD_INTENT", playlistPending);
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                if (cacheService != null) {
                                    final String uri = audioItem.uri;
                                    final boolean resume = false;
                                    final boolean autoPlay = true;
                                    cacheService.startDownload(uri, resume, autoPlay, playPending);
                                } else {
                                    downloadIntent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without autoplay, again only for cacheable, non-live items; the
            // bound service is preferred over the intent.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemResult);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                downloadIntent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or a DELETE intent when
            // unbound.
            case CONTEXT_MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemResult);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            downloadIntent = new Intent("com.mivorio.dev842139.app975206.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app975206.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; with no binding nothing happens.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemResult);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Pause and stop apply only when the row is the current item of the playlist the
            // service plays; position 0 and autoResume off stop a later play from resuming.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemResult);
                    if (isPlayingItem) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemResult);
                    if (isPlayingItem) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Restarts the row from the beginning: the playing item seeks to 0, and the cache
            // entry's stored progress is reset to 0 whenever the cache service is bound. Rows
            // redraw only when something changed.
            case CONTEXT_MENU_MOVE_TO_FRONT:
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemResult);
                    boolean hadEffect = false;
                    if (isPlayingItem) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String fromUri = playlist.getUri(itemResult);
                            cacheService.setProgress(fromUri, 0);
                        }
                        hadEffect = true;
                    } else if (cacheService != null) {
                        String fromUri = playlist.getUri(itemResult);
                        cacheService.setProgress(fromUri, 0);
                        hadEffect = true;
                    }
                    if (hadEffect) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Stores the item and shows the loading dialog; onPrepareDialog starts the matching
            // lookup from trackInfoItem.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemResult);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, even when a guard skipped the
        // action.
        return true;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app975206.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns non-null whenever preferences exist, defaulting to OFF, so the
     * playlist and service fallbacks run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the stored first visible row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or playlist; otherwise the answer is isSameAs between the two
     * playlists.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.isSameAs(servicePlaylist);
            }
        }
        return false;
    }

    /**
     * Before Android M there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, a device
     * without a phone radio, makes it false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner shows and the remembered request is cleared; without
     * it the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the remembered request in both cases, so a later menu creation does not restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Makes the time visible after stopping, since the last tick may have hidden it; without a
     * cached time view the blinker keeps running.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service is missing or plays another
     * playlist, every control resets to its idle state; otherwise the bar's range, position and
     * times come from the service and the progress chain starts if it is playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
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
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);
                    // Replaces the title only when there is none or it shows no_track, so text
                    // already set, such as an error message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String text;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormat.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        text = TimeFormat.format(totalTime);
                    }
                    else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed only on the enabled path; dragging seeks the service
                // only while it plays this playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormat.format(progress);
                            setCurrentTime(text);
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Turns player broadcasts into control updates; every event is ignored unless the service
     * plays this screen's playlist, which also covers a missing service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // ignore events from another playlist
            }
            if ("com.mivorio.dev842139.app975206.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing one.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // refreshPlayerUi restarts the progress chain and reads the duration of the
                    // new track.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the pause button already and resets the position display for
                    // the coming track.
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
                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's state icon matches the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app975206.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only once the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app975206.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTime(timeString);
                }
            }
            else if ("com.mivorio.dev842139.app975206.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the player is stopped and a title is shown,
                // the new text clears the title instead of replacing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev842139.app975206.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app975206.extra.ERROR_MESSAGE");
                // Errors replace the title, and refreshPlayerUi keeps that text because it is
                // neither empty nor no_track.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev842139.app975206.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the screen's list, a
     * failed load triggers an expansion from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service gets the loaded playlist unless it already plays a different one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Stored modes override the ones in the loaded file, so the screen keeps the
                // user's current settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field rather than the
                // intent.
                Playlist loadedPlaylist = Audio534396_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServiceState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back, now carrying the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    boolean isPausedPlaylist = audioService != null
                                                && isPlayingThisPlaylist()
                                                && audioService.getState() == AudioService.PlayerState.Paused;
                    if (isPausedPlaylist) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // updateService is computed before playlist is replaced, so it compares the
                // service's list with the previous screen playlist.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio534396_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServiceState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Expansion has finished whether or not a playlist arrived, so the spinner stops
                // in both cases.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534396_activity_title);
    }

    /**
     * Seeds the manager with an empty playlist carrying the title, modes and id, then asks it to
     * fill that playlist from the four resource arrays and save it to the JSON file after
     * expanding. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534396_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.title = "Audio534396/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Uses the same id as the resource-built playlist in onCreate.
        builder.id = getClass().getName();
        Audio534396_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534396_track_files);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534396_track_titles);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534396_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534396_track_types);
        String fileName = "Audio534396_playlist.json";
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created once and afterwards only handed the new playlist, which keeps its
     * place in the list. After restoring the scroll position, a pending autoplay or resume starts
     * here if the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio534396.this,
                    Audio534396.this,
                    Audio534396.this,
                    playlist,
                    R.layout.audio_list_row_audio534396));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a service, the pending autoplay or resume waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean sameGroup;
            if (autoPlayTrack >= 0) {
                // a specific track has been requested to play
                sameGroup = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and not this
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !sameGroup) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service was busy and nothing
                // started.
                autoPlayTrack = -1;
            }
            else if (resumePending) {
                sameGroup = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameGroup) {
                    playTrack(0); // start the first track in the playlist
                }
            }
            else {
                // Nothing pending, so there is nothing to clear.
                return;
            }
            resumePending = false;
        }
    }

    /**
     * The manager reads the playlist from its static field, so it is set before the service
     * starts.
     */
    private void savePlaylist() {
        Intent plIntent = new Intent("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.action.SAVE",
                null,
                this,
                Audio534396_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534396_playlist.json");
        Audio534396_PlaylistManager.setLoadedPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * expiry is passed as the maximum age in milliseconds the saved file may have.
     */
    private void loadPlaylist(long expiry) {
        Intent plIntent = new Intent("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.action.LOAD",
                null,
                this,
                Audio534396_PlaylistManager.class);
        plIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.FILENAME", "Audio534396_playlist.json");
        plIntent.putExtra("com.mivorio.dev842139.app975206.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(plIntent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Shared by every instance, since it is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Back from the write-settings page: if access was granted and a request is pending, it
     * continues to the storage-permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes equal the menu groups, so each one maps back to its ringtone type. An empty
     * result array, as for an interrupted request, counts as refused. Both pending fields are
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and player state on each pause, so a later start returns to the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio534396_PlaylistManager.isSaving(Audio534396.this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while a bind is still pending cancels a connection that has not arrived.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next lookups find fresh views; refreshPlayerUi and setTrackTitle look
        // them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels a running lookup so its result is not applied to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player unless bound or already binding, binds the cache service, registers the
     * three receivers once each, and refreshes the controls; the refresh shows the idle state
     * until the player connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playerIntent = new Intent("com.mivorio.dev842139.app975206.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Holds bindService's result, true once the bind request is accepted and before the
            // connection arrives.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter audioFilter;
        IntentFilter ringtoneFilter;
        IntentFilter playlistFilter;
        if (audioServiceReceiver == null) {
            audioFilter = new IntentFilter("com.mivorio.dev842139.app975206.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app975206.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app975206.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app975206.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app975206.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app975206.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev842139.app975206.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            playlistFilter = new IntentFilter("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app975206.Audio534396.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves the pending lookup item, dialog texts, flags and title; the scroll position is read
     * from the live dialog view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_EXPAND_PROGRESS, refreshInProgress);
        outState.putBoolean(KEY_EXPAND_ACTION, needRefresh);
        outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * For an expandable playlist, the manager's stored status decides: EXPANDED re-expands from
     * resources, SAVED reloads the file with a maximum age of 86,400,000 ms, which is 24 hours;
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio534396_PlaylistManager.readStatus(Audio534396.this);
            boolean expanded = playlistStatus == PlaylistStatus.EXPANDED;
            boolean saved = playlistStatus == PlaylistStatus.SAVED;
            if (expanded) {
                expandPlaylist();
            }
            else if (saved) {
                long expiry = 86400000L;
                loadPlaylist(expiry);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        final int layout = R.layout.audio_main;
        setContentView(layout);
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the text color is passed on, and
     * -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist. If the
     * manager is still loading, the playlist arrives later by broadcast; otherwise an expandable
     * playlist is requested from the file and a plain one is built at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534396_activity_title);

        // The controls are inflated into the stub; setInflatedId with NO_ID makes the inflated
        // view keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // inflate the matching layout
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewGroup.NO_ID);
            // inflate the view stub
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = AppNames.getResId(this);
        }

        // True when a saved bundle exists, and only then are the saved fields read.
        final boolean noSavedState = savedInstanceState != null;
        boolean restoredTrackInfo = false;
        if (noSavedState) {
            restoredTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                // A pending lookup counts as showing track info, so the saved playlist is loaded
                // regardless of its age.
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(KEY_EXPAND_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_EXPAND_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A new activity never resumes on its own; only an explicit autoplay track starts
        // playback.
        resumePending = false;

        /*
         * If Playlist manager is still loading, wait for the intent from Playlist manager.
         */
        if (!Audio534396_PlaylistManager.isLoading(this)) {
            final int trackTypesResId = R.array.Audio534396_track_types;
            final int trackFilesResId = R.array.Audio534396_track_files;
            // Expandable playlists come from the manager's JSON file; others are built from the
            // resource arrays and shown at once through refreshList.
            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
            if (playlistExpandable) {
                needRefresh = true;

                /*
                 * If track info was being shown, load the saved playlist regardless of its age
                 */
                long maxAge = restoredTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.title = "Audio534396/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, trackFilesResId, R.array.Audio534396_track_titles, R.array.Audio534396_track_descriptions, R.array.Audio534396_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) { // don't check again if this was part of application restore
                final int trackTypesResId = R.array.Audio534396_track_types;
                final int trackFilesResId = R.array.Audio534396_track_files;
                needRefresh = playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
            }
            if (Audio534396_PlaylistManager.isExpanding(Audio534396.this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, bannerAdLayout);

        // Stores the rotation at creation time.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no color was given, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialogs are built once per id and reused until removeDialog. Cancelling the loading dialog
     * cancels the lookup; the info dialog's OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOADING_TRACK_INFO:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Removing the dialog makes the next showDialog rebuild it, so a later
                        // lookup starts from onPrepareDialog again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    // Without the inflated view there is nothing to fill.
                    if (trackInfoView == null) return;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can be reached.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_LOADING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried only for a uri that is not the stored bad one; the
                    // stored bad uri goes straight to a title-only dialog.
                    if (item.source.isLive()) {
                        if (Audio534396.this.isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Audio534396TrackInfoListener listener = new Audio534396TrackInfoListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        Audio534396MetadataListener listener = new Audio534396MetadataListener(this, item);
                        AssetInfoTask assetInfoTask;
                        ItemInfoTask itemInfoTask;
                        // Asset paths get the playlist folder as prefix, so folder music and uri
                        // a.mp3 open music/a.mp3. If opening fails, the lookup state is cleared
                        // and a runnable shows the item without metadata.
                        if (item.isAsset()) {
                            assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                final String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio534396ShowInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            itemInfoTask = new ItemInfoTask(listener);
                            infoTask = itemInfoTask;
                            itemInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // A loading dialog with no item posts an error toast.
                    if (handler != null) {
                        handler.post(new Audio534396ErrorToast(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio items that match the stored modes; any shuffle mode other than SEQUENTIAL
     * checks the on item, and any repeat mode other than the two listed checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is either pinned to the action bar with its icon or removed; the refresh item
     * stays only when needRefresh, and a spinner request remembered from earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResid = R.menu.audio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResid, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; the shuffle items and unknown ids return false, which also passes
     * them to the base class. Share text comes from the service's now-playing text and remote uri,
     * else from the screen playlist's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share:
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (trackText.length() > 0) trackText += " ";
                        trackText += nowPlaying.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = buildTrackText(audioItem);
                }
                if (trackText.length() == 0) {
                    String appName = AppNames.getName(this, appIconRes);
                    trackText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                String errorMessage = getString(R.string.no_current_track);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat choice is not applied and the item goes to the
                // base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Play hands the service the screen playlist and starts it at that list's current index, or 0
     * without a playlist. Previous and next go to the service only when it plays this playlist;
     * otherwise they only move the screen playlist's index and redraw the rows.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            Intent serviceIntent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev842139.app975206.extra.TRACK_INDEX", playIndex);
                    serviceIntent.putExtra("com.mivorio.dev842139.app975206.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and any other mode, showing a toast for the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toast = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
                }
                else {
                    String toast = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String toast = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                        break;
                    case ONE_TRACK:
                        toast = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                        break;
                    case ALL_TRACKS:
                        toast = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toast);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the player, on a worker
     * thread, using the activity reference set before execute. Pinned entries lose the pin when
     * storage is unavailable or the file is gone; DOWNLOADED entries become pinned or NONE; queued
     * items download when allowed. With a service, stale playing or streaming marks become STOPPED
     * and the current item gets PLAYING, STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio534396 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, so it
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean keepCached = CacheConditions.isStorageAvailable();
                final boolean autoDownload = CacheConditions.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the loop early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean nowPlaying = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean delete = !keepCached || !activity.hasCachedFile(cacheItem.fileName);
                                    if (delete) {
                                        // The file doesn't exist, or we don't care about it, so
                                        // remove pinning.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    final boolean pin = keepCached && activity.hasCachedFile(cacheItem.fileName);
                                    if (pin) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State current = cacheItem.state;
                                // Queued entries download only when downloads are allowed, and
                                // never for live or non-cacheable items.
                                if (autoDownload && current == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (current == CacheItem.State.PLAYING || current == CacheItem.State.STREAMING) {
                                    // A playing or streaming mark stays only on the item the
                                    // service is playing from this list.
                                    if (!playingThisList || !nowPlaying) {
                                        activity.cacheService.setState(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Sets the current item's mark from the player; a stopped player
                            // leaves it unchanged.
                            if (playingThisList && nowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    final boolean streaming = activity.audioService.isStreaming();
                                    CacheItem.State var = streaming ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                    activity.cacheService.setState(uri, var);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; playback marks are left as they
                    // are.
                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean delete = !keepCached || !activity.hasCachedFile(cacheItem.fileName);
                                    if (delete) {
                                        // The file doesn't exist, or we don't care about it, so
                                        // remove pinning.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    final boolean pin = keepCached && activity.hasCachedFile(cacheItem.fileName);
                                    if (pin) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Redraws the rows only when an entry changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
