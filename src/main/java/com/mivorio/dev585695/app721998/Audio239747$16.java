package com.mivorio.dev585695.app721998;

/**
 * Listener for a Shoutcast metadata fetch on one track; success shows the info, and failure only
 * records the page text.
 */
final class Audio239747$16 implements ShoutcastInfoTask.Listener {
    final /* synthetic */ Audio239747 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio239747$16(final Audio239747 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onShoutcastInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        this.this$0.onTrackInfoReceived(this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onFetchError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code leaves
        // the previous value.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
