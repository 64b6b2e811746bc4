package com.mivorio.dev842139.app975206;

import java.io.File;

/**
 * Whether the audio cache can keep files, and whether queued downloads may run now.
 */
final class CacheConditions {
    private CacheConditions() {
    }

    static boolean isStorageAvailable() {
        File directory = new File(AudioCacheMap.EMPTY_CACHE.getDirectory());
        // mkdirs creates the cache directory on first use; false when it is missing and cannot be
        // made.
        return directory.isDirectory() || directory.mkdirs();
    }

    static boolean isDownloadAllowed() {
        return NetworkChecker.isConnected();
    }
}
