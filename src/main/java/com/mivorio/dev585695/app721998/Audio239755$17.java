package com.mivorio.dev585695.app721998;

final class Audio239755$17
  implements TrackInfoCallback
{
  final Audio239755 this$0;
  final AudioItem val$a;

  Audio239755$17(Audio239755 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$a.title;
    // Null metadata clears the fields so the dialog does not show values from a previous track.
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.infoTrackTitle = metadata.title;
      this$0.trackInfoAlbum = metadata.album;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.infoTrackTitle = "";
      this$0.trackInfoAlbum = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.updateTrackInfoViews();
    // The flag is set before showDialog.
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
