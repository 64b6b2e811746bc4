/*
 * Plays one playlist through a single MediaPlayer that is released and rebuilt for every track.
 * Start intents drive it. PLAY plays at once, resumes a paused track, or, for a playlist not yet
 * loaded, fires that playlist's load intent and waits for playlistLoaded(). PAUSE, STOP, PREVIOUS
 * and NEXT act on the current player and playlist. Each track goes through play(), asynchronous
 * preparation and onPrepared(), and onCompletion() advances the playlist. setState() copies every
 * state onto the playlist and broadcasts it, and the service stays in the foreground from play()
 * until stop().
 */
package com.mivorio.dev842139.app975206;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: asset tracks from the playlist's folder, cached
 * files, remote files and streams. Bound by the screens, started with their play, pause, stop,
 * previous and next intents, and reports each change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Stopped, Preparing, Paused, Playing }

    private static final String P = "com.mivorio.dev842139.app975206.";
    private static final String ACTION = P + "audio.action.";
    private static final String BROADCAST = P + "broadcast.";
    private static final String EXTRA = P + "extra.";
    private static final String CHANNEL = "audio_playback";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Static so that playlistLoaded(), which has no service instance, can hop to the main thread
     * where onStartCommand runs.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The live instance, set in onCreate and cleared in onDestroy, through which playlistLoaded()
     * reaches the service.
     */
    private static AudioService running;

    /** Position to start the next track at, in milliseconds. */
    public int resumePosition;
    private boolean autoResume;
    private volatile Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * True only between onPrepared() and the next release(); getPosition, getDuration and seekTo
     * check it before touching the player.
     */
    private boolean prepared;
    /** A play that waits for its playlist to be loaded by its manager. */
    private String waitingPlaylistId;
    /**
     * The index to play once the waiting playlist arrives; -1 means that playlist's current track.
     */
    private int waitingIndex;

    /** A playlist manager has read a playlist from its file: a play waiting for it starts. */
    static void playlistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A load for another playlist, or one arriving after the wait was dropped, is
                // ignored. The id is cleared before playing, so a second delivery of the same
                // playlist does nothing.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.waitingIndex);
                }
            }
        });
    }

    /**
     * A playlist manager has expanded the playlist given; the screen hands the expanded list over
     * itself, so the track playing now goes on.
     */
    static void playlistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // On Android O and later, the notification passed to startForeground() in play() needs
        // this channel to exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        // Clears the static reference only while it still points at this instance.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so no branch runs and the method just returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A play for another playlist id waits only when a load intent comes with it; without
            // one, the index is played on whatever playlist is set now.
            if (id != null && (playlist == null || !id.equals(playlist.id)) && load != null) {
                waitingPlaylistId = id;
                waitingIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent has been cancelled, the wait is dropped and nothing
                    // plays.
                    waitingPlaylistId = null;
                }
            } else if (state == PlayerState.Paused && (index == -1 || (playlist != null && AudioItem.same(currentItem, playlist.getItem(index))))) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            if (playlist != null) {
                if (getNextAction().equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // play() rebuilds the player for the playlist's new current index, even when
                // advance() or previous() left the index unchanged.
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at index; -1 plays the current track, or the first. */
    void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        if (index == -1) {
            // When no track is current yet (index -1), max gives 0, the first track.
            index = Math.max(list.getCurrentIndex(), 0);
        }
        list.setCurrentIndex(index);
        AudioItem item = list.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so only one MediaPlayer exists
        // at a time.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            // The cached path is used only when the shared cache marks the uri as downloaded;
            // otherwise it is "".
            String cached = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
            streaming = false;
            if (item.isAsset()) {
                // Asset names are resolved under the playlist's folder when it has one: folder
                // "songs" and uri "a.mp3" give "songs/a.mp3".
                String path = list.folder != null && list.folder.length() > 0 ? list.folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cached.length() > 0 && new File(cached).exists()) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync(), whose completion calls onPrepared() to
            // start playback.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure in setting up the source or the player stops playback and broadcasts
            // ERROR with the exception's message, or its toString() when it has no message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A stored resume position applies once, to this track, and is then reset, so the
        // following tracks start at zero.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        // A true result from advance() plays the new current track; false stops playback and
        // leaves the foreground.
        if (list != null && list.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion(), which would advance the playlist.
        return true;
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        // stopForeground(true) also removes the notification shown by play().
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared so that getPosition, getDuration and seekTo no longer use a released player.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Copied onto the playlist so that anything holding the playlist sees the player's
            // state.
            list.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes over the current player state at once.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Milliseconds played of the current track, -1 when there is none. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its uri when it has none; "" when there is no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty title counts as no title, so the uri is shown instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // Without a playlist, the defaults are returned; setRepeatMode then does nothing.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
