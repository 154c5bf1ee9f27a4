/*
 * Reads the tags of an asset stored inside the app package in the background. doInBackground opens
 * a MediaMetadataRetriever on the descriptor's byte range and reuses UrlMetadataTask's tag reading
 * and release. It closes the descriptor on every path. onPostExecute then unpacks the result into
 * the listener's four arguments.
 */
package com.mivorio.dev585695.app721998;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to the listener on the main thread. Executed
 * with the asset's AssetFileDescriptor, which it closes.
 */
final class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, so execute must be given at least one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's bytes within the package file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return UrlMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read: no tags.
            return new TrackMetadata(null, null, null, null);
        } finally {
            UrlMetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadataLoaded(metadata.title, metadata.artist, metadata.album, metadata.year);
    }
}
