/*
 * Fills Audio239757's track-info fields for one AudioItem once metadata has loaded, then shows the
 * TRACK_INFO_DIALOG_ID dialog after removing LOAD_TRACK_INFO_DIALOG_ID. The item gives the title
 * and description, and the metadata gives the artist, album and year.
 */
package com.mivorio.dev585695.app721998;

final class Audio239757InfoCallback implements TrackInfoCallback {

	final Audio239757 owner;
	final AudioItem item;

	Audio239757InfoCallback(Audio239757 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata) {
		// Null metadata leaves empty strings rather than nulls. All fields are set before
		// showDialog so the dialog shows this item.
		owner.removeDialog(Audio239757.LOAD_TRACK_INFO_DIALOG_ID);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The stream field is emptied here even when metadata is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio239757.TRACK_INFO_DIALOG_ID);
	}
}
