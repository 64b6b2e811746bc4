/*
 * Reads an asset track's tags off the main flow. It points a MediaMetadataRetriever at the asset's
 * byte range and passes the result, or null, to the listener through onPostExecute.
 */
package com.mivorio.dev842139.app975206;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track and hands them to the listener on the main thread.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        // Try-with-resources closes the descriptor however the read ends, and only the first
        // argument is used. An IOException, even one thrown on close, gives null.
        try (AssetFileDescriptor fd = fds[0]) {
            return TrackMetadata.read(new TrackMetadata.Source() {
                @Override
                public void setOn(MediaMetadataRetriever r) {
                    r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
