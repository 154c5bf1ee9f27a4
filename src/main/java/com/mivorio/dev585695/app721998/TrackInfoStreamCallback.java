package com.mivorio.dev585695.app721998;

final class TrackInfoStreamCallback implements ShoutcastInfoTask.Listener
{
	final Audio239756 activity;
	final AudioItem item;

	TrackInfoStreamCallback( Audio239756 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfoLoaded(ShoutcastInfo info) {
		activity.onTrackInfoReceived(this.item, info);
	}

	/**
	 * Only a parse or connection error keeps the uri on the activity; any other error is dropped.
	 */
	@Override
	public final void onFetchError(String uri, int code) {
		if ((code == ShoutcastInfoTask.ERROR_PARSE) || (code == ShoutcastInfoTask.ERROR_CONNECTION)) {
			activity.lastBadHtml = uri;
		}
	}
}
