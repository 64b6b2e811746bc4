/*
 * Base for the cache workers, which run as IntentService, handling one intent at a time on a
 * worker thread. onCreate moves each worker to the foreground with the audio cache notification
 * before any intent is handled.
 */
package com.mivorio.dev842139.app975206;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * A cache worker started with startForegroundService: it shows the cache's notification while it
 * works.
 */
abstract class CacheWorkService extends IntentService {
    CacheWorkService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts; doing it here covers every subclass.
        startForeground(R.id.audio_cache_work_notification,
                new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL)
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
