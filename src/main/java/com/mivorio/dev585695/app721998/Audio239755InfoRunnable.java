/*
 * Shows dialog 2 for one AudioItem of Audio239755 when metadata is unavailable, after removing
 * dialog 3 and blanking every tag and stream field.
 */
package com.mivorio.dev585695.app721998;

final class Audio239755InfoRunnable
  implements Runnable
{
  final Audio239755 owner;
  final AudioItem item;

  Audio239755InfoRunnable(Audio239755 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows the item's own title and description with every track field left empty.
    owner.removeDialog(3);
    owner.resetTrackInfo();
    // prepareTrackInfoDialog runs before the fields are written here, unlike the metadata
    // callback.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    // With the tag title empty, updateTrackInfoViews leaves the title line as the superclass sets
    // it.
    owner.infoTrackTitle = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
