/*
 * Receives loaded metadata for one audio item and shows it. It clears dialog 3 and the old info on
 * the owner, takes the title and description from the item and the artist, album and year from the
 * metadata, then opens dialog 2.
 */
package com.mivorio.dev585695.app721998;

final class Audio239751InfoCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio239751 owner;

    Audio239751InfoCallback(Audio239751 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata info)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
