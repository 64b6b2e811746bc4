package com.mivorio.dev842139.app975206;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's artist, album and year tags.
 */
final class TrackMetadata {
    /** Points a retriever at a track. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    String artist;
    String album;
    String year;

    /** The tags of the track, null when it has none of them or cannot be read. */
    static TrackMetadata read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The source may throw checked or runtime exceptions; both give null.
            source.setOn(retriever);
            TrackMetadata m = new TrackMetadata();
            m.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            m.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            m.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // One tag is enough to return the tags; the others may stay null.
            return m.artist == null && m.album == null && m.year == null ? null : m;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path; release() declares IOException on newer platforms.
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }
}
