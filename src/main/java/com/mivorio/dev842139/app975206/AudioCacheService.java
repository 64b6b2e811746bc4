/*
 * Keeps an audio download cache as a started and bound Android service, holding one current
 * AudioCacheMap of entries keyed by source URI and passing every CacheRequest query and update to
 * it. Downloads, saves, loads and cross-file updates run in the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, which are started with intents. Their results
 * come back as local broadcasts handled by four inner receivers, which update the map and announce
 * the events again under this service's own BROADCAST_ actions. Maps are exchanged through a
 * static name-to-map registry, and files already merged are flagged in shared preferences so they
 * are not merged again. A download counter and a set of pending keys decide when the foreground
 * notification is removed, and at that point a changed cache is saved.
 */
package com.mivorio.dev842139.app975206;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheRequest query and update goes to currentMap, which is the map of the file named by
 * currentFileName, or an unnamed map while that name is still empty.
 */
public class AudioCacheService extends Service implements CacheRequest {

    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * setNotFound and read by isNotFound.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Prefix of the not-found flag keys. The full key is this prefix followed by the cache file
     * name, so each file has its own boolean.
     */
    private static final String PREFERENCE_NOTFOUND = "notfound_";
    /**
     * Notification channel id. onCreate registers the channel on Android O and later, and
     * getNotificationBuilder attaches every download notification to it.
     */
    static final String AUDIO_CACHE_CHANNEL = "audio_cache";
    /**
     * Name-to-map registry shared by every instance and by any caller of registerCache and
     * getCache. It stays null until the first registration with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised by showForeground only where startDownload actually starts a download. Lowered when
     * a download finishes, is cancelled or fails, and clamped at zero. When it reaches zero the
     * cache is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the latest map change, set by statusForwarder and by a finished load.
     * isChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Wall-clock time of the latest save confirmed by AudioCacheSaverReceiver. It stays 0 until
     * the first save, so any change made before that counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file that currentMap belongs to. An empty string means the map has no file
     * yet, and setCurrentFile then merges that map into the first file chosen.
     */
    private String currentFileName = "";
    /**
     * Name of the file whose save is in flight. Saver broadcasts are acted on only when they name
     * this file, and startSave will not start a second save for the same name.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight. It keeps loadFile from starting the same load
     * twice, and loader failures are reported only for this name.
     */
    private String loadingFileName;
    /**
     * A file name waiting to be loaded once the current save ends. The save receivers load it and
     * then clear it. An empty string means nothing is waiting.
     */
    private String queuedFileName = "";
    /**
     * Optional listener that statusForwarder calls after the local status broadcast has gone out.
     */
    private StatusListener statusListener;
    /**
     * Source keys whose download this service is counting in activeDownloads. It is created lazily
     * and set back to null whenever it becomes empty, so every reader has to allow for null.
     */
    private Set<String> pendingDownloads;

    /**
     * The size argument passed to each AudioCacheMap this service creates: the initial map, a
     * fresh map in switchCurrent, and a replacement map in onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A non-null map is stored under the name, replacing any earlier one. A null map removes the
     * name. A null or empty name is ignored, so nothing is ever registered under "".
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Writes the flag with apply(), which commits to disk asynchronously. A later isNotFound in
     * the same process still sees the value at once, because apply updates the in-memory
     * preferences first.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFERENCE_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call raises activeDownloads by one and posts with the same notification id, so
     * concurrent downloads share one foreground notification instead of stacking several.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Forwards the result of a file deletion that an AudioCacheMap reports: success is announced
     * as BROADCAST_DELETED, and failure as BROADCAST_ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set when this
     * map is built. The statusForwarder declared further down is not set yet, which is why
     * onCreate attaches it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * A request for the file that is already being saved is dropped. A request for a different
     * file starts another save and replaces savingFileName, so only the result of the latest save
     * is acted on.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so it is in
                // the registry under that name when the saver looks it up.
                registerCache(filename, map);
                intent.putExtra(IntentExtra.FILE_NAME, filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns false for a null or empty name, and for any file that setNotFound never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREFERENCE_NOTFOUND + filename, false);
            }
        }

        return result;
    }

    /**
     * Merges a file loaded for merging into the current cache: currentMap's entries go into the
     * loaded map, the loaded map becomes currentMap, the merged file is deleted from disk and
     * flagged, and its registry entry is removed. Returns true only when a map was registered
     * under that name.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // The current file is never merged into itself.
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap map = getCache(fileName);
                if (map != null) {
                    if (map != null) {
                        // The adopted map reports deletions and status changes through this
                        // service from now on, exactly as currentMap did.
                        map.deleteCallback = deleteCallback;
                        map.statusListener = statusForwarder;
                        if (map != currentMap) {
                            if (currentMap != null) {
                                map.mergeFrom(currentMap);
                            }
                        }
                        currentMap = map;
                        // The merged map now stands for the current file, so it is registered
                        // under currentFileName. While that name is still empty, registerCache
                        // ignores the call.
                        registerCache(currentFileName, currentMap);
                    }

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, which is where the merged file's copy on disk is deleted.
                    File file = getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // the result of deleting the merged file is ignored
                            }
                        });
                        task.execute(path);
                    }
                    // The flag stops queueMerge from starting another merge load for this file.
                    setNotFound(this, fileName);

                    // The merged file's registry entry is removed, so a later getCache on that
                    // name returns null.
                    registerCache(fileName, null);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Makes filename the current file. With no map registered under that name, a fresh map is
     * registered and loadFile fills it asynchronously. Otherwise the registered map is adopted,
     * and when merge is true and it is a different object, the old currentMap's entries are merged
     * into it first.
     */
    private void switchCurrent(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);

        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentMap.statusListener = statusForwarder;
            registerCache(filename, currentMap);
            // The fresh map is registered before the load starts, so a LOADED broadcast for this
            // name finds a map in the registry.
            loadFile(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusForwarder;
            if (merge) {
                if (currentMap != null) {
                    if (map != currentMap) {
                        map.mergeFrom(currentMap);
                    }
                }
            }
            currentMap = map;
        }
        // The name is updated in both branches, so LOADED broadcasts for this file are now
        // accepted by AudioCacheLoaderReceiver.
        currentFileName = filename;
    }

    /**
     * Every status change stamps lastChangeTime so that isChanged reports unsaved work. It then
     * sends BROADCAST_STATUS_CHANGE with the state's enum name and the key, and finally calls the
     * bound listener, if one is set.
     */
    private CacheRequest.StatusListener statusForwarder = new CacheRequest.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(IntentExtra.STATUS, state.name());
            intent.putExtra(IntentExtra.FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Saves only when a change is newer than the last confirmed save. The save is asynchronous, so
     * lastSaveTime moves forward only when AudioCacheSaverReceiver gets SAVED.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Sent instead of starting a download when the entry is marked downloaded and its file still
     * exists, carrying the source key and the local path.
     */
    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FROM_URI, from);
        intent.putExtra(IntentExtra.TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers currentMap under the current name before saving it, so the saver finds the map
     * even if it was never registered.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentMap);
        saveCache(currentFileName);
    }

    /**
     * Example: a change at 5000 ms after a save at 4000 ms gives true, and once the save confirmed
     * at 6000 ms arrives it gives false. With no change and no save both times are 0, which gives
     * false.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    // Notifications

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is made once and reused. Progress updates then only change the text and the
        // progress bar, and setOnlyAlertOnce keeps repeated notify calls from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/', and the
     * text unchanged when there is neither. Examples: "/a/b/song.mp3" gives "song.mp3",
     * "c:\x\t.mp3" gives "t.mp3", and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    // Local Broadcast Manager

    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns FileDownloader broadcasts into map updates and announcements of this service. An event
     * is handled when it is tagged with the current file name or when its key is in currentMap.
     * Each finished, cancelled or failed download that was counted lowers activeDownloads, and
     * when the count reaches zero a changed cache is saved and the foreground notification is
     * removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFileName = intent.getStringExtra(IntentExtra.AUDIO_CACHE_FILENAME);
            // False when the extra is missing, so an untagged event is handled only if currentMap
            // already holds its key.
            boolean currentFile = (intentFileName != null && intentFileName.equals(currentFileName));
            if ("com.mivorio.dev842139.app975206.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || currentMap.contains(key)) {
                        String path = intent.getStringExtra(IntentExtra.TO_PATH);
                        currentMap.setState(key, CacheItem.State.DOWNLOADING);
                        // The key is marked pending here as well, so later events for it can tell
                        // that it is still counted even after the current file has changed.
                        addPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || currentMap.contains(key)) {
                        String path = intent.getStringExtra(IntentExtra.TO_PATH);
                        currentMap.setDownloaded(key, true);
                        currentMap.setState(key, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra(IntentExtra.AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(IntentExtra.AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // isPending has to be read before the key is removed below, or a download
                        // from another file would never lower the count. Example: a download
                        // starts under file A and the current file becomes B while B's map also
                        // holds the key. DOWNLOADED for A lowers the count here, so the updater's
                        // later SAVED finds the key no longer pending and only broadcasts.
                        boolean decrement = currentFile;
                        if (!currentFile) {
                            decrement = isPending(key);
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            activeDownloads--;
                            // The count is clamped at zero, so an extra result cannot leave it
                            // negative and keep the notification alive on the next download.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, let the updater record it there
                    if (!currentFile) {
                        // When currentMap does not hold the key, the block above is skipped and
                        // the key stays pending. The updater's SAVED then removes it and lowers
                        // the count, so each started download is counted down once.
                        String path = intent.getStringExtra(IntentExtra.TO_PATH);
                        if (intentFileName != null && !intentFileName.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            // The updater is named by class and gets an explicit action. All of
                            // the downloader's extras are copied, including any autoplay intent,
                            // and the cache file name, key and path are then set under the
                            // updater's own extra names.
                            Intent updaterIntent = new Intent("com.mivorio.dev842139.app975206.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(IntentExtra.AUDIO_CACHE_FILENAME, intentFileName);
                            updaterIntent.putExtra(IntentExtra.KEY, key);
                            updaterIntent.putExtra(IntentExtra.PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || currentMap.contains(key)) {
                        long progressBytes = intent.getLongExtra(IntentExtra.PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(IntentExtra.TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(IntentExtra.TO_PATH);
                        // The notification shows only the last path segment of the target path, or
                        // no text when the path is missing.
                        String filename = path != null ? baseName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The download notification id is the same one passed to startForeground,
                        // so this updates the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || currentMap.contains(key)) {
                        currentMap.setState(key, CacheItem.State.CANCELLED);
                        // The count is lowered only for the current file or a key still pending,
                        // so a cancel for a download this service never counted leaves the counter
                        // alone.
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.FROM_URI);
                if (key != null && key.length() > 0) {
                    if (currentFile || currentMap.contains(key)) {
                        currentMap.setState(key, CacheItem.State.ERROR);
                        String message = intent.getStringExtra(IntentExtra.ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            // the downloader's message is passed on as the file extra
                            broadcastGenericError(message);
                        } else {
                            broadcastGenericError("");
                        }
                        // The rule for lowering the count is the same as for CANCELLED, and the
                        // map state is set to ERROR before the count is checked.
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR all clear savingFileName and
     * start any queued load, but only when they name the file whose save is in flight, so results
     * from a replaced save are ignored. Only SAVED moves lastSaveTime forward, so after a cancel
     * or an error the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app975206.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(IntentExtra.FILE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(IntentExtra.FILE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(IntentExtra.FILE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastGenericError("");
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE go through mergeAndDelete,
     * and their not-found result sets the not-found flag. Ordinary loads are adopted only for the
     * current file, and failures are reported only for the file whose load is in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(IntentExtra.FILE_NAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(IntentExtra.MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(fileName)) {
                            // A successful merge counts as a change, so the merged cache is saved
                            // the next time saveIfChanged runs.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load that finishes after the current file has changed is not adopted.
                        if (fileName.equals(currentFileName)) {
                            // Adopts the map now registered under this name, after merging
                            // currentMap into it if the registry holds a different object, so
                            // entries set while the load was running are kept.
                            switchCurrent(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(IntentExtra.FILE_NAME);
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(IntentExtra.FILE_NAME);
                // A merge source that is missing gets flagged, so queueMerge will not ask for it
                // again. Nothing is broadcast, because merging happens in the background.
                if (intent.getBooleanExtra(IntentExtra.MERGE_AND_DELETE, false)) {
                    setNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastGenericError("");
                        loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(IntentExtra.FILE_NAME);
                // Errors in a merge load are silent. Only an error in the load in flight for an
                // ordinary load is reported.
                if (!intent.getBooleanExtra(IntentExtra.MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastGenericError("");
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a file other than the current
     * one. A key that is still pending is removed and lowers the count, with the same save and
     * notification handling at zero as the downloader receiver. SAVED also fires the autoplay
     * intent and always announces BROADCAST_DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app975206.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(IntentExtra.PATH);
                    if (intent.getBooleanExtra(IntentExtra.AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(IntentExtra.AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // The key is pending only if the downloader receiver did not already count
                    // this download down, as in the example at the DOWNLOADED branch.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev842139.app975206.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev842139.app975206.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(IntentExtra.KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The argument goes into the FILE extra and not ERROR_MESSAGE. Callers in this class pass
     * either the downloader's message or "".
     */
    void broadcastGenericError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves currentMap, under whatever name is given. When called from onStartCommand with
     * another file's name, it writes the current entries to that file.
     */
    private void saveCache(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * A file whose load is already in flight is not loaded again. Starting the load also clears a
     * queued name that equals it, so the save receivers will not load it a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(IntentExtra.FILE_NAME, filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    // CacheRequest

    @Override
    public void setProgress(String key, int progress) {
        // Each CacheRequest setter applies to currentMap and does nothing once onDestroy has set
        // it to null.
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public void setProgress(String key, int progress, CacheItem.State state) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress, state);
        }
    }

    @Override
    public void setState(String key, CacheItem.State state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    /**
     * Adding a key that is already there has no effect, because the ArraySet holds each key once.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Requires a non-null name, because isEmpty is called first, and an empty name is ignored.
     * When switching from a named file, the old map is registered and saved, and the new file
     * starts without merging. When switching from the unnamed map, its entries are merged into the
     * new file. The same name does nothing.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (!filename.isEmpty()) {
            if (currentMap != null) {
                if (!filename.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        persistCurrent();
                    } else {
                        switchCurrent(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            switchCurrent(filename, false);
        }
    }

    /**
     * Null-safe both for the lazily created set and for the key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The full path of a file name kept in a cache item: the name itself when absolute, else the
     * name in the cache directory.
     */
    public String getCachedFilePath(String fileName) {
        // Example: with cache directory "/d", "a.mp3" gives "/d/a.mp3", and "/x/a.mp3" is returned
        // unchanged.
        return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
    }

    @Override
    public boolean download(String from) {
        // A plain download: an entry that is already present is not overwritten, autoplay is off
        // and no autoplay intent is passed.
        return startDownload(from, false, false, null);
    }

    @Override
    public boolean startDownload(final String from, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true without starting another download, so one
        // source never raises activeDownloads twice.
        if (isPending(from)) {
            return true; // already pending
        }

        if (currentMap != null) {
            if (from != null && from.length() > 0) {
                // An entry marked downloaded whose file is still there is reported as already
                // cached. If the file is gone, the code falls through and downloads it again.
                if (!overwrite && currentMap.isDownloaded(from)) {
                    String path = currentMap.getPath(from);
                    if (new File(path).exists()) {
                        currentMap.setState(from, CacheItem.State.READY);
                        broadcastAlreadyInCache(from, path);
                        return true;
                    }
                }
                // Without a connection nothing is queued, and the method ends by returning false
                // with the entry's state unchanged.
                if (NetworkChecker.isConnected()) {
                    currentMap.setState(from, CacheItem.State.QUEUED);

                    // The cache directory is created before the download. If it already exists,
                    // mkdirs simply returns false.
                    new File(currentMap.getDirectory()).mkdirs();
                    String tempPath = currentMap.getTempPath(from);
                    // The temporary path is stored in the entry first, so the TO_PATH sent to the
                    // downloader is the same path the map holds.
                    currentMap.setPath(from, tempPath);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra(IntentExtra.FROM_URI, from);
                    intent.putExtra(IntentExtra.TO_PATH, currentMap.getPath(from));
                    intent.putExtra(IntentExtra.ACCEPT_HEADER, "audio/*");
                    intent.putExtra(IntentExtra.AUTOPLAY, autoplay);
                    // Tags the download with the file that is current now, so the receivers can
                    // tell later whether its result belongs to the cache that is current when it
                    // arrives.
                    intent.putExtra(IntentExtra.AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra(IntentExtra.TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(IntentExtra.AUTOPLAY_INTENT, autoplayIntent);
                    }
                    intent.putExtra(IntentExtra.OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(IntentExtra.UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    // Counted only for a download that starts, so every count is lowered by its
                    // result.
                    showForeground(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // The download is counted and shown in the foreground before the downloader
                    // starts, and the key is marked pending right after, so the result of this
                    // download lowers the count.
                    startService(intent);
                    addPending(from);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void cancelDownload(String url) {
        if (currentMap != null) {
            if (url != null && url.length() > 0) {
                CacheItem.State state = currentMap.getState(url);
                // Only queued or running downloads get a cancel request. The counters change
                // later, when the downloader's CANCELLED broadcast arrives.
                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev842139.app975206.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(IntentExtra.FROM_URI, url);
                    intent.putExtra(IntentExtra.TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(IntentExtra.AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean deleteFile(final String fromUri) {
        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (currentMap.isDownloaded(fromUri)) {
                    final String path = currentMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // The map is updated only after the file has really been
                                    // deleted, so a failed delete leaves the entry marked
                                    // downloaded and sends an error instead.
                                    if (success) {
                                        currentMap.setDownloaded(fromUri, false);
                                        currentMap.setState(fromUri, CacheItem.State.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A file that is already missing from disk is cleared from the map at
                            // once, and no broadcast is sent.
                            currentMap.setDownloaded(fromUri, false);
                            currentMap.setState(fromUri, CacheItem.State.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void queueMerge(String fileName) {
        if (fileName.length() > 0) {
            if (!isNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(IntentExtra.FILE_NAME, fileName);
                    intent.putExtra(IntentExtra.MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Once currentMap is null, the queries return neutral values: an empty item, false, or "".
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean contains(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }

    @Override
    public boolean isDownloaded(String key) {
        if (currentMap != null) {
            return currentMap.isDownloaded(key);
        }
        return false;
    }

    @Override
    public String getPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }

    @Override
    public String getDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    @Override
    public String getName(String key) {
        if (currentMap != null) {
            return currentMap.getName(key);
        }
        return "";
    }

    // Broadcasters

    void broadcastError(String fileName, String message) {
        // Carries both the entry key and a readable message, unlike broadcastGenericError, which
        // fills only the FILE extra.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.ERROR_MESSAGE, message);
        intent.putExtra(IntentExtra.FILE, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILE_NAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILE_NAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileNameCancelled) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILE_NAME, fileNameCancelled);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FROM_URI, from);
        intent.putExtra(IntentExtra.TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FROM_URI, from);
        intent.putExtra(IntentExtra.TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FROM_URI, key);
        intent.putExtra(IntentExtra.TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Service

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built around this service on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after every client has unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel has low importance, is
        // hidden on the lock screen and uses no badge, lights or vibration, and it is registered
        // before any download notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(AUDIO_CACHE_CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A map that is missing or set to the shared EMPTY_CACHE is replaced, so the setters never
        // write into the shared empty instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_CACHE) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // statusForwarder is attached here because it is declared after currentMap and was still
        // null when the map's initializer ran.
        currentMap.statusListener = statusForwarder;

        // Each receiver is created and registered only when its field is null, so it is never
        // registered twice. onDestroy sets the fields back to null when it unregisters them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app975206.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app975206.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app975206.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app975206.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app975206.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app975206.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight when the service is created, so results for an earlier save
                // are not matched.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app975206.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app975206.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app975206.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app975206.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save has to run while currentMap is still set. Its SAVED broadcast is not
        // handled here, because the saver receiver is already unregistered.
        saveIfChanged();

        // The map can stay in the static registry after this service is destroyed, so its
        // callbacks are detached to keep it from calling into this instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent has to have an action. Returning START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(IntentExtra.FILE_NAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Without the SAVE_IF_CHANGED extra the cache is always saved. With it set, the cache
            // is saved only when isChanged() is true. An empty name that falls through makes
            // startSave do nothing.
            if (!intent.getBooleanExtra(IntentExtra.SAVE_IF_CHANGED, false)
                    || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(IntentExtra.FILE_NAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // A missing name falls back to the current file. If both are empty, loadFile ignores
            // the request.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(IntentExtra.FROM_URI);
            boolean overwrite = intent.getBooleanExtra(IntentExtra.OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(IntentExtra.AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(IntentExtra.AUTOPLAY_INTENT);
            startDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(IntentExtra.FROM_URI);
            deleteFile(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // CONSTANTS

    public static final String ACTION_START = "com.mivorio.dev842139.app975206.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app975206.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app975206.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev842139.app975206.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev842139.app975206.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev842139.app975206.AudioCache.action.DELETE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev842139.app975206.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app975206.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.mivorio.dev842139.app975206.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app975206.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app975206.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app975206.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app975206.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev842139.app975206.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev842139.app975206.AudioCache.broadcast.DELETED";

    /**
     * Extra names shared by the intents and broadcasts this service sends and receives.
     */
    public static class IntentExtra {

        public static final String FILE = "com.mivorio.dev842139.app975206.extra.FILE";
        public static final String STATUS = "com.mivorio.dev842139.app975206.extra.STATUS";
        public static final String KEY = "com.mivorio.dev842139.app975206.extra.KEY";
        public static final String PATH = "com.mivorio.dev842139.app975206.extra.PATH";
        public static final String FROM_URI = "com.mivorio.dev842139.app975206.extra.FROM_URI";
        public static final String TO_PATH = "com.mivorio.dev842139.app975206.extra.TO_PATH";
        public static final String ACCEPT_HEADER = "com.mivorio.dev842139.app975206.extra.ACCEPT_HEADER";
        public static final String AUTOPLAY_INTENT = "com.mivorio.dev842139.app975206.extra.AUTOPLAY_INTENT";
        public static final String ERROR_MESSAGE = "com.mivorio.dev842139.app975206.extra.ERROR_MESSAGE";
        public static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app975206.extra.AUDIO_CACHE_FILENAME";
        public static final String PROGRESS_BYTES = "com.mivorio.dev842139.app975206.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.mivorio.dev842139.app975206.extra.TOTAL_BYTES";
        public static final String AUTOPLAY = "com.mivorio.dev842139.app975206.extra.AUTOPLAY";
        public static final String OVERWRITE = "com.mivorio.dev842139.app975206.extra.OVERWRITE";
        public static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app975206.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String TIMESTAMP = "com.mivorio.dev842139.app975206.extra.TIMESTAMP";
        public static final String SAVE_IF_CHANGED = "com.mivorio.dev842139.app975206.extra.ONLY_IF_CHANGED";
        public static final String MERGE_AND_DELETE = "com.mivorio.dev842139.app975206.extra.MERGE_AND_DELETE";
        public static final String FILE_NAME = "com.mivorio.dev842139.app975206.extra.FILENAME";
    }

}
