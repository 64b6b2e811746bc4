/*
 * Holds the audio screens' playback settings; the player type is always streaming, whatever the
 * context.
 */
package com.mivorio.dev842139.app975206;

import android.content.Context;

/**
 * The audio screens' playback settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
