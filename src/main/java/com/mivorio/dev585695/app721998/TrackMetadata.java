/*
 * Immutable holder that passes four tag strings from a metadata task to its listener; the
 * package-visible fields are set once in the constructor.
 */
package com.mivorio.dev585695.app721998;

/** The tags read from an audio file; a tag the file lacks is null. */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
