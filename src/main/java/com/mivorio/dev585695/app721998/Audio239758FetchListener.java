/*
 * Connects a ShoutcastInfoTask for one AudioItem to Audio239758: loaded info goes to
 * onTrackInfoReceived together with the item, and a parse or connection error leaves the uri in
 * lastBadHtml.
 */
package com.mivorio.dev585695.app721998;

final class Audio239758FetchListener implements ShoutcastInfoTask.Listener {
    final Audio239758 owner;
    final AudioItem item;

    Audio239758FetchListener(Audio239758 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo) {
        // The call dispatches on the owner's runtime class, so a subclass override of
        // onTrackInfoReceived runs here.
        this.owner.onTrackInfoReceived(this.item, shoutcastInfo);
    }

    @Override
    public final void onFetchError(String uri, int code) {
        // Only a parse or connection error keeps the uri; every other code is ignored.
        if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
            this.owner.lastBadHtml = uri;
        }
    }
}
