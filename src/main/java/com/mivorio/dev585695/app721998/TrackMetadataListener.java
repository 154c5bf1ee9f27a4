/*
 * Implemented by receivers of metadata results; TrackInfoCallback adapts it to a single object.
 */
package com.mivorio.dev585695.app721998;

/** Receives the tags a metadata task read; a tag the file lacks is null. */
interface TrackMetadataListener {
    void onTrackMetadataLoaded(String title, String artist, String album, String year);
}
