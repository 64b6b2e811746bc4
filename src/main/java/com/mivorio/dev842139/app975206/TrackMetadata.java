package com.mivorio.dev842139.app975206;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year tags.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;

    /** The tags the retriever's source holds, null when it holds none of them. */
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        TrackMetadata m = new TrackMetadata();
        m.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        m.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        m.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return m.artist == null && m.album == null && m.year == null ? null : m;
    }
}
