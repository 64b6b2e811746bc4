package com.mivorio.dev842139.app975206;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL or file path and hands them to the listener on the main
 * thread.
 */
final class ItemInfoTask extends InfoLoadTask<String, TrackMetadata> {
    private final MetadataListener listener;

    ItemInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        return TrackMetadata.read(new TrackMetadata.Source() {
            @Override
            public void setOn(MediaMetadataRetriever r) {
                // A string with a scheme is treated as a URL and uses the headers form; anything
                // else is a local path.
                if (uris[0].contains("://")) {
                    r.setDataSource(uris[0], new HashMap<String, String>());
                } else {
                    r.setDataSource(uris[0]);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread; metadata may be null when the track has no tags.
        listener.onMetadata(metadata);
    }
}
