package com.mivorio.dev585695.app721998;

final class Audio239755$18
  implements Runnable
{
  final Audio239755 this$0;
  final AudioItem val$a;

  Audio239755$18(Audio239755 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // This shows the item's own title and description with every track field left empty.
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.infoTrackTitle = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
