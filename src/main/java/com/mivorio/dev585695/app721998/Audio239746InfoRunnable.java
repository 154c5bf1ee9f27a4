/*
 * Fallback made by Audio239746.createTrackInfoErrorRunnable. It needs no fetched data, so it can
 * always open dialog 2 for the item, filled from the item's title and description alone.
 */
package com.mivorio.dev585695.app721998;

// Shows the info dialog with only the item's own details

        final class Audio239746InfoRunnable implements Runnable {
            final Audio239746 audio;
            final AudioItem item;
            
            Audio239746InfoRunnable(Audio239746 audio, AudioItem item) {
                this.audio = audio;
                this.item = item;
            }

            /**
             * Fills the info fields from the item alone. Artist, album, year and Shoutcast info are
             * blanked so a previous track's values do not show.
             */
            @Override
            public final void run() {
                // Dialog 3 is gone before dialog 2 opens, as in the metadata callback.
                audio.removeDialog(3);
                audio.resetTrackInfo();
                // Here the dialog is prepared before the fields change; the new values reach the
                // views through updateTrackInfoViews below.
                audio.prepareTrackInfoDialog();
                audio.trackInfoTitle = item.title;
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;
                audio.updateTrackInfoViews();
                // The loaded flag is set after the fields and before the dialog is shown, as in
                // the track-info path.
                audio.showingTrackInfo = true;
                audio.showDialog(2);
            }
        }
