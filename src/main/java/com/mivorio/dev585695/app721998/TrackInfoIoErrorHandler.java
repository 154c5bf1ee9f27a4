/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * with artist, album, year and shoutcast fields set empty.
 */
package com.mivorio.dev585695.app721998;

final class TrackInfoIoErrorHandler implements Runnable
{
	final Audio239756 activity;
	final AudioItem item;

	TrackInfoIoErrorHandler( Audio239756 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
