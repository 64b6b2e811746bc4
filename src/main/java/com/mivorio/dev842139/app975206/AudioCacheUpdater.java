/*
 * Records one finished download in the cache file named by the intent. The map is the one
 * registered under that name, or else the one read from the file, or a fresh map with the default
 * capacity when the file is missing. It stores the path, the downloaded flag and the DOWNLOADED
 * state, then writes the map back. It broadcasts SAVED with the path and the autoplay extras, or
 * ERROR with only the key.
 */
package com.mivorio.dev842139.app975206;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, and saves that file.
 */
public class AudioCacheUpdater extends CacheWorkService {
    private static final String BROADCAST = "com.mivorio.dev842139.app975206.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.IntentExtra.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.IntentExtra.KEY);
        String path = intent.getStringExtra(AudioCacheService.IntentExtra.PATH);
        Intent broadcast = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.IntentExtra.KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getCache(name);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, name);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath() runs first, so the record exists before the flag and state are set and
            // listeners of a registered map are notified.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // A failed write also ends in ERROR, even though a registered map already holds the
            // change in memory.
            map.write(this, name);
            broadcast.setAction(BROADCAST + "SAVED")
                    .putExtra(AudioCacheService.IntentExtra.PATH, path)
                    .putExtra(AudioCacheService.IntentExtra.AUTOPLAY, intent.getBooleanExtra(AudioCacheService.IntentExtra.AUTOPLAY, false))
                    .putExtra(AudioCacheService.IntentExtra.AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.IntentExtra.AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
