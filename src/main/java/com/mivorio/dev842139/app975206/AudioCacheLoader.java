/*
 * Handles each request on a background thread. It reads the cache map saved under the intent's
 * file name, registers it with AudioCacheService, and reports the outcome by local broadcast that
 * echoes the file name and merge-and-delete flag.
 */
package com.mivorio.dev842139.app975206;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache map and registers it with AudioCacheService before telling it so.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.IntentExtra.FILE_NAME);
        String result;
        try {
            AudioCacheService.registerCache(name, AudioCacheMap.read(this, name));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Action is BROADCAST plus the outcome, e.g. the prefix followed by LOADED; a request
        // without the merge-and-delete flag gets false echoed back.
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.IntentExtra.FILE_NAME, name)
                .putExtra(AudioCacheService.IntentExtra.MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.IntentExtra.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
