/*
 * Per-item listener from Audio239752.createShoutcastInfoListener. Results go to
 * onTrackInfoReceived, which on this screen first clears infoTrackTitle. Parse or connection
 * errors store the uri in lastBadHtml.
 */
package com.mivorio.dev585695.app721998;

final class Audio239752FetchListener implements ShoutcastInfoTask.Listener {
	final Audio239752 audio;
	final AudioItem item;

	Audio239752FetchListener(Audio239752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfoLoaded(ShoutcastInfo info) {
		this.audio.onTrackInfoReceived(this.item, info);
	}

	@Override
	public final void onFetchError(String uri, int code) {
		// Only a parse or connection error stores the uri. Any other code is dropped.
		switch (code) {
			// Falls through to the shared store; no break is needed because nothing follows it.
			case ShoutcastInfoTask.ERROR_PARSE:
			case ShoutcastInfoTask.ERROR_CONNECTION:
				this.audio.lastBadHtml = uri;
		}
	}
}
