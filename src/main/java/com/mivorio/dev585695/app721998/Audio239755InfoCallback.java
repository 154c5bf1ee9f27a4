/*
 * Fills Audio239755's track-info fields for one AudioItem once metadata has loaded, then shows
 * dialog 2. The item gives the title and description; the metadata gives the artist, the album and
 * the tag title, which updateTrackInfoViews puts on the title line when it is non-empty.
 */
package com.mivorio.dev585695.app721998;

final class Audio239755InfoCallback
  implements TrackInfoCallback
{
  final Audio239755 owner;
  final AudioItem item;

  Audio239755InfoCallback(Audio239755 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // Null metadata clears the fields so the dialog does not show values from a previous track.
    if (metadata != null)
    {
      owner.trackInfoArtist = metadata.artist;
      // A null or empty tag title here leaves the title line as the superclass sets it.
      owner.infoTrackTitle = metadata.title;
      owner.trackInfoAlbum = metadata.album;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.infoTrackTitle = "";
      owner.trackInfoAlbum = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    // The flag is set before showDialog.
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
