package com.mivorio.dev842139.app975206;

/**
 * The cache's record of one track: whether its file is downloaded, what is happening to it, the
 * file's name in the cache directory, and a stored position.
 */
public class CacheItem {
    public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One instance is shared by every unknown track, so its fields must not be written.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public State state = State.NONE;
    public String fileName = "";
    public int progress;

    /** A shared record of a track the cache does not know. */
    static CacheItem empty() {
        return EMPTY;
    }
}
