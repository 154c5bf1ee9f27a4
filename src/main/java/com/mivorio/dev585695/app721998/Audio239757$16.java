package com.mivorio.dev585695.app721998;

final class Audio239757$16 implements ShoutcastInfoTask.Listener {

	final Audio239757 this$0;
	final AudioItem val$item;

	Audio239757$16(Audio239757 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void onShoutcastInfoLoaded(ShoutcastInfo shoutcastinfo) {
		this$0.fetchTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onFetchError(String s, int i) {
		// Stores the text only for these two codes; every other error is ignored.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
