/*
 * Bridges the four-string metadata callback to a single-object one: implementers write
 * onTrackInfoLoaded, and the default method bundles the tags.
 */
package com.mivorio.dev585695.app721998;

/** A metadata listener that takes the tags as one TrackMetadata. */
interface TrackInfoCallback extends TrackMetadataListener {
    void onTrackInfoLoaded(TrackMetadata metadata);

    @Override
    default void onTrackMetadataLoaded(String title, String artist, String album, String year) {
        onTrackInfoLoaded(new TrackMetadata(title, artist, album, year));
    }
}
