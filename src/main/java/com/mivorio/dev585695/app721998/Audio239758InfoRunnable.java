/*
 * Builds the track-info dialog for one AudioItem of Audio239758 when no metadata can be used,
 * following the metadata callback's steps with empty artist, album, year and stream fields.
 */
package com.mivorio.dev585695.app721998;

final class Audio239758InfoRunnable implements Runnable {
    final Audio239758 owner;
    final AudioItem item;

    Audio239758InfoRunnable(Audio239758 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runs when no metadata is available: only the item's title and description are
        // shown, and every other field is blank.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // prepareTrackInfoDialog comes before the fields are written here, while the metadata
        // callback calls it after updateTrackInfoViews; both set showingTrackInfo before
        // showDialog(2).
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
