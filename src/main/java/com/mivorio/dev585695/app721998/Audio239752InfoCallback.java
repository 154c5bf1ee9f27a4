/*
 * Fills Audio239752's track-info fields for one AudioItem once metadata has loaded, then shows
 * dialog 2 after removing dialog 3. The item supplies the title and description, and the metadata
 * supplies the tag title, artist and album.
 */
package com.mivorio.dev585695.app721998;

final class Audio239752InfoCallback implements TrackInfoCallback {
	final Audio239752 audio;
	final AudioItem item;

	Audio239752InfoCallback(Audio239752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackInfo) {
		this.audio.removeDialog(3);
		// resetTrackInfo runs before the first assignment, so it cannot erase any value written
		// below.
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// Without metadata, the track fields are set to empty strings so no earlier track's values
		// remain.
		if (trackInfo != null) {
			this.audio.infoTrackTitle = trackInfo.title;
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
		} else {
			this.audio.infoTrackTitle = "";
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
		}

		// Shoutcast info is always cleared. Every field is set before showDialog(2) is called.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
