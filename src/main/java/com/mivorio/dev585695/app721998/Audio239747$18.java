package com.mivorio.dev585695.app721998;

/**
 * Fallback that shows track info with only the item's title and description.
 */
final class Audio239747$18 implements Runnable {
    final /* synthetic */ Audio239747 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio239747$18(final Audio239747 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The dialog is prepared before the fields are filled here; updateTrackInfoViews below
        // pushes the new values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
