package com.mivorio.dev585695.app721998;

final class Audio239752$17 implements TrackInfoCallback {
	final Audio239752 audio;
	final AudioItem item;

	Audio239752$17(Audio239752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.infoItemTitle = this.item.title;
		// Without metadata, the track fields are set to empty strings so no earlier track's values
		// remain.
		if (trackInfo != null) {
			this.audio.infoTrackTitle = trackInfo.title;
			this.audio.infoTrackArtist = trackInfo.artist;
			this.audio.infoTrackAlbum = trackInfo.album;
		} else {
			this.audio.infoTrackTitle = "";
			this.audio.infoTrackArtist = "";
			this.audio.infoTrackAlbum = "";
		}

		// Notes are always cleared. Every field is set before showDialog(2) is called.
		this.audio.infoTrackNotes = "";
		this.audio.infoItemDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
