package com.mivorio.dev842139.app975206;

/**
 * Told of a track's tags; null when it has none.
 */
interface MetadataListener {
    /**
     * ItemInfoTask calls this on the main thread.
     */
    void onMetadata(TrackMetadata metadata);
}
