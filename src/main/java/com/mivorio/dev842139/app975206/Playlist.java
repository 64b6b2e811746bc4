/*
 * Holds an audio screen's tracks and current position behind the object's own lock, and moves
 * through them in index order or in a shuffled order that starts with the current track, wrapping
 * or repeating by the repeat mode. PlaylistBuilder turns four parallel string arrays into tracks,
 * reading M3U text from a URL or asset for each playlist entry. PlaylistFile saves a playlist as
 * JSON through a temporary file and restores it by calling open and then read, with a state that
 * stays at CANCELLED once set.
 */
package com.mivorio.dev842139.app975206;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An audio screen's list of tracks, with the current track and the order they play in. Built from
 * the screen's four resource arrays, whose type tokens say what each entry is: an asset file in
 * the playlist's folder, a remote file, a live stream, or a playlist (M3U, an asset or a URL) that
 * is expanded into the tracks it lists.
 */
public class Playlist {
    /**
     * In SEQUENTIAL the play order is the index order; in SHUFFLE it is the order array, built
     * when first needed.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only changes an advance for a completed track; only ALL_TRACKS makes previous and
     * advance wrap around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the list moves on: the listener asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Tokens are matched exactly; build treats any token other than stream, remote or playlist as
     * an asset.
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String title;
    public String folder;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public ExpandMode mode;
    public int flags;
    /**
     * Volatile so a mode set without the lock is seen; position reads shuffleMode on every move.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the list was built from its sources, in epoch milliseconds. */
    final long created;
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;
    /** Play order while shuffled; null until shuffled. */
    private int[] order;

    private Playlist(PlaylistBuilder b, List<AudioItem> items, long created) {
        id = b.id;
        title = b.title;
        folder = b.folder != null ? b.folder : b.title;
        artist = b.artist;
        album = b.album;
        year = b.year;
        genre = b.genre;
        author = b.author;
        description = b.description;
        artwork = b.artwork;
        link = b.link;
        mode = b.expandMode;
        flags = b.flags;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        this.items = items;
        this.created = created;
    }

    /** True if the screen's list has an entry that must be expanded by its playlist manager. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Loads only the type array and looks for the playlist token, so types {"asset",
        // "playlist"} give true.
        return Arrays.asList(context.getResources().getStringArray(typesRes)).contains(TYPE_PLAYLIST);
    }

    static void verify() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Index of this very item object, -1 if absent. */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but separate item gives -1; the URI overload
            // compares by value.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public synchronized void shuffle() {
        // Example: four tracks with current index 2 give rest {0, 1, 3}, shuffled to, say, {3, 0,
        // 1}, then order {2, 3, 0, 1}; with no current track every index is shuffled.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (currentIndex != -1) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /** Position of the current track in the play order. */
    private int position() {
        // In sequential mode a track's position is its own index, including -1 for no track.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // Builds the order the first time shuffled navigation needs it, and again whenever its
        // length no longer equals the track count.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // Reached when the current track is not in the order, as when none is current; the
        // callers' plus or minus one then gives position 0 or below zero.
        return -1;
    }

    private int trackAt(int position) {
        // Maps a play-order position back to a track index; in shuffle mode it depends on position
        // having just ensured the order exists.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Moves to the track before the current one in the play order; wraps only when repeating all. */
    public synchronized void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example with five tracks: at position 0 this gives -1, which becomes 4 when repeating
        // all and 0 otherwise; with no current track, -2 is treated the same way.
        int position = position() - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    /**
     * Moves to the next track in the play order. A track that ended is played again when repeating
     * one track; past the last track the list wraps when repeating all, and otherwise stays and
     * returns false.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The current index is left as is, so the same track plays again; a MANUAL advance still
        // moves on under ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = position() + 1;
        // Example with three tracks at position 2: position 3 returns false and leaves the current
        // track unchanged, unless repeating all, when it moves to the first position.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals counts two null orders as equal, so two lists never shuffled have the same
        // order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same list: same id. */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public synchronized boolean isEquivalent(Playlist other) {
        // Sizes first, then each position with matches, so the same tracks in another order are
        // not equivalent.
        if (other == null || other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** Builds a playlist from the track arrays, expanding playlist entries; can be cancelled. */
    public static class PlaylistBuilder {
        /**
         * build moves PENDING to RUNNING to DONE, and build changes only those two states, so a
         * cancel set at any point is never overwritten.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String title;
        public String folder;
        public String artist;
        public String album;
        public String year;
        public String genre;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public int flags;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Empty until tracks are added, so a build without them gives an empty playlist; the other
         * three arrays stay null meanwhile.
         */
        private String[] files = {};
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: build reads entry i of each, so each must be at least as
         * long as the files array.
         */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when a playlist entry could not be read. */
        public Playlist build() {
            // A builder cancelled before build stays CANCELLED, the loop does not run and an empty
            // playlist comes back.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            String dir = folder != null ? folder : title;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        // The entry's description goes to every track the list expands to.
                        expand(files[i], descriptions[i], dir, items);
                    } else {
                        // Example: "stream" gives STREAM, "remote" gives REMOTE, and "asset" or
                        // any other token gives ASSET.
                        AudioItem.Source source = TYPE_STREAM.equals(types[i]) ? AudioItem.Source.STREAM
                                : TYPE_REMOTE.equals(types[i]) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], source));
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist entry discards the whole list, including tracks already
                // gathered.
                e.printStackTrace();
                return null;
            } finally {
                if (state == BuildState.RUNNING) {
                    state = BuildState.DONE;
                }
            }
            return new Playlist(this, items, System.currentTimeMillis());
        }

        /** Adds the tracks an M3U list names: a URL, or an asset in the playlist's folder. */
        private void expand(String file, String description, String dir, List<AudioItem> items) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            // Example: folder "Jazz" and entry "list.m3u" open the asset "Jazz/list.m3u"; an http
            // or https entry is fetched instead.
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // Any answer other than 200 throws, which build turns into a null playlist.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = MivorioApplication.get().getAssets().open(dir + "/" + file);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String name = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // The name after the first comma labels the next path line:
                    // "#EXTINF:120,Artist - Song" gives "Artist - Song"; with no comma, indexOf
                    // gives -1 and the whole line is kept.
                    if (line.startsWith("#EXTINF:")) {
                        name = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean absolute = line.startsWith("http://") || line.startsWith("https://");
                        String uri = remote ? new URL(new URL(file), line).toString() : line;
                        // Every track from a remote list is REMOTE; from an asset list only http
                        // and https lines are.
                        AudioItem.Source source = remote || absolute ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
                        // Without an EXTINF name the title is the last path segment, "b.mp3" in
                        // the example above.
                        String title = name != null ? name : uri.substring(uri.lastIndexOf('/') + 1);
                        items.add(new AudioItem(title, description, uri, source));
                        name = null;
                    }
                }
            }
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * May come from another thread; build stops before the next entry or the next M3U line and
         * still returns the tracks gathered so far.
         */
        public void cancel() {
            state = BuildState.CANCELLED;
        }
    }

    /** A playlist saved as JSON in the app's files, stamped with the time it was built. */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Key order must match the values array in write; read looks the same keys up by name.
         */
        private static final String[] TEXT_FIELDS = {"id", "title", "folder", "artist", "album", "year",
                "genre", "author", "description", "artwork", "link"};
        private static final String[] ITEM_FIELDS = {"title", "description", "uri", "album", "artist", "year"};

        public volatile LoadState state = LoadState.PENDING;
        /** When the saved list was built, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.created;
        }

        /**
         * Once CANCELLED, set from outside through the public state field, no later step changes
         * the state.
         */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file and its time stamp; FileNotFoundException when there is none. */
        public void open(Context context, String name) throws FileNotFoundException, IOException {
            // On success the state stays RUNNING; only read sets DONE, and read needs the json
            // kept here, so open must come first.
            setState(LoadState.RUNNING);
            try (InputStream in = context.openFileInput(name)) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // A file that is not JSON or lacks a timestamp sets FAILED and throws IOException.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (FileNotFoundException e) {
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** The playlist of the file opened. */
        public Playlist read(Context context) throws IOException {
            try {
                JSONObject p = json.getJSONObject("playlist");
                // Only carries the fields into the Playlist constructor; shuffle and repeat are
                // not saved, so a loaded list comes back SEQUENTIAL with repeat OFF.
                PlaylistBuilder b = new PlaylistBuilder(null, null);
                // Absent keys give null; write leaves null fields out, since JSONObject.put with a
                // null value removes the key, so null comes back as null.
                b.id = p.optString("id", null);
                b.title = p.optString("title", null);
                b.folder = p.optString("folder", null);
                b.artist = p.optString("artist", null);
                b.album = p.optString("album", null);
                b.year = p.optString("year", null);
                b.genre = p.optString("genre", null);
                b.author = p.optString("author", null);
                b.description = p.optString("description", null);
                b.artwork = p.optString("artwork", null);
                b.link = p.optString("link", null);
                // mode and flags are required: a missing key or an unknown mode name ends in
                // IOException, like a bad item.
                b.expandMode = ExpandMode.valueOf(p.getString("mode"));
                b.flags = p.getInt("flags");
                JSONArray array = p.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Each item needs uri and source, and source must name an AudioItem.Source
                    // constant.
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("uri"), AudioItem.Source.valueOf(o.getString("source")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                // The saved time stamp becomes created, so saving the loaded list again keeps the
                // time it was first built.
                Playlist result = new Playlist(b, items, timestamp);
                result.currentIndex = p.getInt("current");
                setState(LoadState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void write(Context context, String name) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONObject p = new JSONObject();
                String[] values = {playlist.id, playlist.title, playlist.folder, playlist.artist, playlist.album,
                        playlist.year, playlist.genre, playlist.author, playlist.description, playlist.artwork, playlist.link};
                for (int i = 0; i < TEXT_FIELDS.length; i++) {
                    p.put(TEXT_FIELDS[i], values[i]);
                }
                p.put("mode", (playlist.mode != null ? playlist.mode : ExpandMode.AUTOMATIC).name());
                p.put("flags", playlist.flags);
                JSONArray array = new JSONArray();
                // Uses the lock the navigation methods hold, so the saved index and tracks belong
                // together.
                synchronized (playlist) {
                    p.put("current", playlist.currentIndex);
                    for (AudioItem item : playlist.items) {
                        JSONObject o = new JSONObject();
                        String[] itemValues = {item.title, item.description, item.uri, item.album, item.artist, item.year};
                        for (int i = 0; i < ITEM_FIELDS.length; i++) {
                            o.put(ITEM_FIELDS[i], itemValues[i]);
                        }
                        o.put("source", item.source.name());
                        array.put(o);
                    }
                }
                p.put("items", array);
                // This layout, a timestamp beside a playlist object holding current and items, is
                // what open and read expect.
                JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", p);
                File target = new File(context.getFilesDir(), name);
                // Data goes to a .tmp file first and only the rename touches the target, so a
                // write failing midway leaves an earlier file as it was.
                File temp = new File(context.getFilesDir(), name + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
