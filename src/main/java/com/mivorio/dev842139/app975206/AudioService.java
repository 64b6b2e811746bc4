package com.mivorio.dev842139.app975206;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio screens' playlists.
 */
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Paused, Playing }

    /** A playlist manager has read a playlist from its file. */
    static void playlistLoaded(Playlist playlist) {
    }

    /** A playlist manager has expanded the playlist given. */
    static void playlistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
