/*
 * Shows dialog 2 for one AudioItem of Audio239752 when metadata cannot be used, after removing
 * dialog 3; only the item's title and description are filled in.
 */
package com.mivorio.dev585695.app721998;

final class Audio239752InfoRunnable implements Runnable {
	final Audio239752 audio;
	final AudioItem item;

	Audio239752InfoRunnable(Audio239752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as with no metadata: only the item title and description are kept, and the
		// track fields are cleared.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// prepareTrackInfoDialog is called here before the fields are written, whereas the
		// metadata callback calls it after updateTrackInfoViews.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.infoTrackTitle = "";
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
