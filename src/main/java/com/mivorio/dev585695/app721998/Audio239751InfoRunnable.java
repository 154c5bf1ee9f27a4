/*
 * Shows the track info dialog for an item with only its title and description set and every other
 * field empty. Unlike the metadata callback, it prepares the dialog before filling in the fields.
 */
package com.mivorio.dev585695.app721998;

final class Audio239751InfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio239751 owner;

    Audio239751InfoRunnable(Audio239751 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
