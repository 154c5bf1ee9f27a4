/*
 * One listener per item, from Audio239750.createShoutcastInfoListener. The item is fixed at
 * construction, so a result always reaches onTrackInfoReceived with the item it was requested for.
 */
package com.mivorio.dev585695.app721998;

/**
 * Listener for a Shoutcast metadata fetch on one track; success shows the info, and failure only
 * records the stream's uri.
 */
final class Audio239750FetchListener implements ShoutcastInfoTask.Listener {
    final Audio239750 owner;
    final AudioItem item;
    
    Audio239750FetchListener(final Audio239750 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        this.owner.onTrackInfoReceived(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onFetchError(final String uri, final int code) {
        // Only a parse or connection error keeps the uri in lastBadHtml; any other code leaves
        // the previous value.
        if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
            // A later qualifying error overwrites this value; a successful load never touches
            // lastBadHtml here.
            this.owner.lastBadHtml = uri;
        }
    }
}
