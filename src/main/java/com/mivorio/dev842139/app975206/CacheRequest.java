package com.mivorio.dev842139.app975206;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache: downloads, deletions and the state of each cached track,
 * keyed by the track's uri.
 */
public interface CacheRequest {
    /** Told of each change of a track's cache state. */
    interface StatusListener {
        /**
         * key is the track's uri, as in every method of this interface.
         */
        void onStatusChanged(String key, CacheItem.State state);
    }

    void setProgress(String key, int progress);

    /**
     * Sets the state together with the progress in one call.
     */
    void setProgress(String key, int progress, CacheItem.State state);

    void setState(String key, CacheItem.State state);

    void setDownloaded(String key, boolean downloaded);

    void setCurrentFile(String filename);

    boolean download(String from);

    boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteFile(String fromUri);

    void queueMerge(String fileName);

    CacheItem getCacheItem(String key);

    boolean contains(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    String getDirectory();

    String getName(String key);
}
