/*
 * Handles loaded metadata for one AudioItem on Audio239758: dialog 3 is removed, the track-info
 * fields are reset and filled from the item and the metadata, the views are refreshed and dialog 2
 * is shown. Every field is written before showDialog(2) is called.
 */
package com.mivorio.dev585695.app721998;

final class Audio239758InfoCallback implements TrackInfoCallback {
    final Audio239758 owner;
    final AudioItem item;

    Audio239758InfoCallback(Audio239758 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        // resetTrackInfo runs before the first assignment, so it cannot erase any value written
        // below.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
            this.owner.trackInfoYear = trackMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, even when metadata is present.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // The flag is set before showDialog(2) so it is already true while the dialog is being
        // built.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
