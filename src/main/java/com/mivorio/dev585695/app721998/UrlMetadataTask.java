/*
 * doInBackground points a MediaMetadataRetriever at one URL and reduces its tags to a
 * TrackMetadata, and onPostExecute spreads that object back into the four-argument listener call.
 * readTags and release are static and package-visible, holding the extraction and the cleanup
 * apart from the task.
 */
package com.mivorio.dev585695.app721998;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL and hands them to the listener on the main thread.
 * Executed with the URL.
 */
final class UrlMetadataTask extends LoadTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    UrlMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read, with an empty header map; any further arguments are ignored.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read: no tags.
            return new TrackMetadata(null, null, null, null);
        } finally {
            // Runs after both the return and the catch, so the retriever is released whether the
            // read succeeds or fails.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Any field may be null; after a failed read, all four are null.
        listener.onTrackMetadataLoaded(metadata.title, metadata.artist, metadata.album, metadata.year);
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        return new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch exists because release is declared to throw IOException; a failure here is
            // dropped, since the tags are already read or already given up.
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
