/*
 * Keeps one record per track in a LinkedHashMap ordered by access, so the first entry is the least
 * recently touched one, and trims the map to a fixed capacity by dropping records from the front
 * and deleting their files. Writers go through item(), which creates a missing record and then
 * runs evict() under the map's lock. State and download changes then notify the status listener
 * after the lock is released. read() and write() move the whole map to and from a JSON file in the
 * app's files, and mergeFrom() folds in another map's records.
 */
package com.mivorio.dev842139.app975206;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of the tracks, keyed by uri, at most {@code capacity} of them: past that the
 * least recently used record goes, and its file with it. Saved as JSON in the app's files.
 */
public class AudioCacheMap {
    /** Told when the map removes a track's file. */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity zero, any record added to this map is evicted again at once, so the map stays
     * empty.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Both fields are volatile because they are assigned from outside the map's lock:
     * deleteCallback is called from evict() while the lock is held, and statusListener from
     * changed() after the lock is released.
     */
    volatile DeleteCallback deleteCallback;
    volatile CacheRequest.StatusListener statusListener;
    private final int capacity;
    /**
     * The third argument true orders entries by access: each get or put moves the key to the end,
     * so iteration starts at the least recently used record. containsKey, used by contains(),
     * leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The record of the key, made when missing; the least recently used goes past the capacity. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new record is the most recent one, so evict() removes it only when capacity is
            // 0. For example, with capacity 2 and keys a and b present, adding c drops a.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Removing through the iterator keeps it valid while the map shrinks; the loop ends once
        // the size is back at capacity.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            // A record without a file name has nothing on disk, so it is dropped without a
            // callback. A record with a file is dropped whether or not the delete succeeds.
            if (eldest.getValue().fileName.length() > 0) {
                String path = pathOf(eldest.getValue());
                boolean success = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }

    private void changed(String key, CacheItem.State state) {
        // The field is read once into a local, so a listener cleared on another thread between the
        // check and the call is never called as null.
        CacheRequest.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Takes the records of another map that this one lacks, or whose file only the other has. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Copies the other map's entries under its lock so the loop works on a snapshot. The
            // CacheItem objects are not copied, so after a merge both maps hold the same record
            // instances.
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem mine = items.get(entry.getKey());
            // An existing record is replaced only when the other map has the file downloaded and
            // this one does not; otherwise this map's own record stays.
            if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Merged keys can push the size past capacity, and evict() may then drop records that were
        // just merged, deleting their files.
        evict();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        changed(key, state);
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = item(key);
            item.downloaded = downloaded;
            state = item.state;
        }
        // Notifies with the record's existing state, since setDownloaded does not change the
        // state.
        changed(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The file's full path, "" when the track has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? pathOf(item) : "";
    }

    private String pathOf(CacheItem item) {
        // File names stored bare are resolved against getDirectory(); absolute paths are returned
        // as they are.
        return new File(item.fileName).isAbsolute() ? item.fileName : new File(getDirectory(), item.fileName).getPath();
    }

    /** Keeps the path by its name when it lies in the cache directory. */
    public synchronized void setPath(String key, String path) {
        File file = new File(path);
        // Compares the parent with getDirectory() as strings. getDirectory() + "/12-a.mp3" is
        // stored as "12-a.mp3", while any other path is stored whole.
        item(key).fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    /** A new file in the cache directory for the key's download, named after the uri's file. */
    public String getTempPath(String key) {
        // Takes the text after the last '/', or the whole key when there is no '/', and turns
        // every character other than letters, digits, '.', '_' and '-' into '_'. A key ending in
        // "/my song.mp3" gives "my_song.mp3".
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "-" + name).getPath();
    }

    public String getDirectory() {
        return new File(MivorioApplication.get().getFilesDir(), "audio_cache").getPath();
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? new File(item.fileName).getName() : "";
    }

    /** The key's record; {@link CacheItem#empty()} when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns the map's own record rather than a copy. A missing key yields the shared empty
        // record, and no record is created.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        // This form does not notify the status listener; the three-argument form does, through
        // setState.
        item(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.State state) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setState(key, state);
    }

    /** Reads the map saved under the name in the app's files. */
    static AudioCacheMap read(Context context, String name) throws IOException {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Collects every byte before decoding, so a multi-byte UTF-8 character split across
            // two reads stays intact.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            JSONObject entries = json.getJSONObject("items");
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.downloaded = o.getBoolean("downloaded");
                item.state = CacheItem.State.valueOf(o.getString("state"));
                item.fileName = o.getString("fileName");
                item.progress = o.getInt("progress");
                // Records go straight into items, bypassing item() and evict(), so a file with
                // more records than its capacity loads whole. Read maps also have no delete
                // callback.
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Saves the map under the name in the app's files. */
    synchronized void write(Context context, String name) throws IOException {
        try {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded)
                        .put("state", item.state.name()).put("fileName", item.fileName).put("progress", item.progress));
            }
            byte[] bytes = new JSONObject().put("capacity", capacity).put("items", entries).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // The text goes to a ".tmp" file first and is renamed over the real file, so the saved
            // file is replaced only once the new text is complete.
            File temp = new File(context.getFilesDir(), name + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            }
            if (!temp.renameTo(new File(context.getFilesDir(), name))) {
                throw new IOException("cannot write " + name);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
