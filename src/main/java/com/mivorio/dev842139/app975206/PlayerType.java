package com.mivorio.dev842139.app975206;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    /**
     * The only value, so every audio screen plays this way.
     */
    STREAM
}
