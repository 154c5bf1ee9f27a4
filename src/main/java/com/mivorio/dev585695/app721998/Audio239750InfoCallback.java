/*
 * Made per item by Audio239750.createTrackMetadataListener. Only the artist, album and year are
 * taken from the metadata. The title and description always come from the item and the Shoutcast
 * field is emptied, so the dialog never shows stale data from an earlier track.
 */
package com.mivorio.dev585695.app721998;

/**
 * Fills the track-info fields from the track's own metadata and opens dialog 2.
 */
final class Audio239750InfoCallback implements TrackInfoCallback {
    final Audio239750 owner;
    final AudioItem item;
    
    Audio239750InfoCallback(final Audio239750 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackMetadata trackMetadata) {
        // Dialog 3 is closed first, so it is gone before dialog 2 opens.
        this.owner.removeDialog(3);
        // Runs before the six fields are set, so the assignments below are what the dialog shows.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year instead of keeping values from the
        // previously shown track.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This path has no Shoutcast data, so that field is always blank.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Pushes the fields to the views only once all of them are assigned for this item.
        this.owner.updateTrackInfoViews();
        // The flag is set before the dialog is prepared and shown.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
