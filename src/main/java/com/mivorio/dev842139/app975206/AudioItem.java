package com.mivorio.dev842139.app975206;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the app's assets (under the playlist's folder), a remote
 * file, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Source {
        ASSET, REMOTE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * Shared instance: its public fields are the same object for every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, "", Source.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** A shared item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri is a network address. */
    public boolean isRemote() {
        // STREAM counts as remote too, not only REMOTE.
        return source != Source.ASSET;
    }

    /** The track is a whole file that can be downloaded into the cache. */
    public boolean isCacheable() {
        // Streams are remote but never cacheable.
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** The same track: same source and uri. */
    public boolean matches(AudioItem other) {
        // Title and description are ignored; a null uri matches nothing, not even an item with the
        // same null uri.
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        // The same object is always the same, even with a null uri; two nulls are the same too.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written by name; createFromParcel must read the fields in exactly this order.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source is null here and set below, after album, artist and year are read in write
            // order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws when the name is not a Source constant.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
