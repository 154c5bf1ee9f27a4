/*
 * Shows track info for an item once its metadata arrives. It removes dialog 3, resets and refills
 * the activity's fields from the metadata and the item, then updates the views and shows dialog 2.
 */
package com.mivorio.dev585695.app721998;

final class TrackInfoFileCallback implements TrackInfoCallback
{
	final Audio239756 activity;
	final AudioItem item;

	TrackInfoFileCallback( Audio239756 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata) {
		activity.removeDialog( 3 );
		activity.resetTrackInfo();
		
		activity.trackInfoTitle = this.item.title;
		
		// Null metadata leaves artist, album and year empty, so the dialog still opens with the
		// title and description.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog( 2 );
	}
}
