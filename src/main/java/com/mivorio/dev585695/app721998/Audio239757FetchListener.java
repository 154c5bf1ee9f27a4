/*
 * Passes the outcome of a ShoutcastInfoTask for one AudioItem to Audio239757: loaded info goes to
 * fetchTrackInfo with the item, and a parse or connection error stores the uri in lastBadHtml.
 */
package com.mivorio.dev585695.app721998;

final class Audio239757FetchListener implements ShoutcastInfoTask.Listener {

	final Audio239757 owner;
	final AudioItem item;

	Audio239757FetchListener(Audio239757 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfoLoaded(ShoutcastInfo info) {
		owner.fetchTrackInfo(item, info);
	}

	@Override
	public final void onFetchError(String uri, int code) {
		// Stores the uri only for these two codes; every other error is ignored.
		if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
			owner.lastBadHtml = uri;
		}
	}
}
