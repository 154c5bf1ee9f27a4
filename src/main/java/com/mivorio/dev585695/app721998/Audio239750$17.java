package com.mivorio.dev585695.app721998;

/**
 * Fills the track-info fields from the track's own metadata and opens dialog 2.
 */
final class Audio239750$17 implements TrackInfoCallback {
    final /* synthetic */ Audio239750 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio239750$17(final Audio239750 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackMetadata trackMetadata) {
        // Dialog 3 is closed first, so it is gone before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata blanks artist, album and year instead of keeping values from the
        // previously shown track.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path has no Shoutcast data, so that field is always blank.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before the dialog is prepared and shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
