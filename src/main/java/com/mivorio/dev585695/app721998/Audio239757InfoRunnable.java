/*
 * Shows the TRACK_INFO_DIALOG_ID dialog for one AudioItem of Audio239757 using only the item's
 * title and description, with artist, album, year and stream fields emptied.
 */
package com.mivorio.dev585695.app721998;

final class Audio239757InfoRunnable implements Runnable {

	final Audio239757 owner;
	final AudioItem item;

	Audio239757InfoRunnable(Audio239757 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// The same fields as the metadata callback, with every metadata field empty, set before
		// showDialog.
		owner.removeDialog(Audio239757.LOAD_TRACK_INFO_DIALOG_ID);
		owner.resetTrackInfo();
		// prepareTrackInfoDialog runs here before the fields are written, whereas the metadata
		// callback calls it after updateTrackInfoViews.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio239757.TRACK_INFO_DIALOG_ID);
	}
}
