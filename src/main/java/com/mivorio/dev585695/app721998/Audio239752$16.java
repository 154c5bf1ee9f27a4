package com.mivorio.dev585695.app721998;

final class Audio239752$16 implements MetadataFetchTask.TrackFetchListener {
	final Audio239752 audio;
	final AudioItem item;

	Audio239752$16(Audio239752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio239752.access$2900(this.audio, this.item, info);
	}

	@Override
	public final void onError(String errorMessage, int httpError) {
		// Only codes -3 and -1 store the message. Any other code is dropped.
		switch (httpError) {
			case -3:
			case -1:
				this.audio.metadataError = errorMessage;
		}
	}
}
