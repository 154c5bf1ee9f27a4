/*
 * Made by Audio239750.createTrackInfoErrorRunnable. It needs no fetched data, so it always reaches
 * dialog 2, showing only the item's title and description.
 */
package com.mivorio.dev585695.app721998;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio239750InfoRunnable implements Runnable {
    final Audio239750 owner;
    final AudioItem item;
    
    Audio239750InfoRunnable(final Audio239750 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Closing dialog 3 first keeps the two dialogs from showing together.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // The dialog is prepared before the fields are filled here; updateTrackInfoViews below
        // pushes the new values.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Set after the views are refreshed, right before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
