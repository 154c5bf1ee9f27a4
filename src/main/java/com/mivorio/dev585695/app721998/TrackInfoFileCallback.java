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
	public final void onTrackInfo(TrackMetadata metadata) {
		activity.removeDialog( 3 );
		Audio239756.resetTrackInfoState(activity);
		
		// Title and description always come from the item. With null metadata, artist, album and
		// year are set to empty strings.
		activity.trackTitle = this.item.title;
		
		if (metadata != null)
		{
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		
		Audio239756.updateTrackInfoViews(activity);
		
		activity.showingTrackInfo = true;
		Audio239756.clearTrackInfoLoading( activity );
		activity.showDialog( 2 );
	}
}
