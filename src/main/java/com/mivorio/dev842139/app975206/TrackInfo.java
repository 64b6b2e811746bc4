package com.mivorio.dev842139.app975206;

/**
 * A live stream server's status: whether it is on air, its listeners, bitrate and song title.
 */
final class TrackInfo {
    /**
     * Shared by every failed lookup, and its counts are mutable, so a write to it shows in all of
     * them.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String description;

    TrackInfo(String description) {
        this.description = description;
    }

    /** The shared result of a lookup that found nothing. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song or station title, never null. */
    String getDescription() {
        return description;
    }
}
