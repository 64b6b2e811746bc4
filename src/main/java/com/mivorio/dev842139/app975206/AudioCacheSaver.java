/*
 * Runs on the IntentService worker thread. It looks up the map that AudioCacheService holds under
 * the intent's file name and writes it to the file of that name. It then broadcasts the outcome
 * locally as an action ending in SAVED, ERROR or CANCELLED, with the file name attached.
 */
package com.mivorio.dev842139.app975206;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file.
 */
public class AudioCacheSaver extends CacheWorkService {
    private static final String BROADCAST = "com.mivorio.dev842139.app975206.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.IntentExtra.FILE_NAME);
        AudioCacheMap map = AudioCacheService.getCache(name);
        // CANCELLED stays when no map is registered under the name; nothing is written, but the
        // broadcast still goes out.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.write(this, name);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.IntentExtra.FILE_NAME, name));
    }
}
