/*
 * Turns tag metadata for one Audio239746 item into the screen's info dialog. It rewrites all six
 * trackInfo fields on the screen, refreshes the views and then opens dialog 2. It writes the
 * screen's fields directly and makes dialog calls, so it must run on the screen's main thread.
 */
package com.mivorio.dev585695.app721998;

// Callback that receives the track info and shows it in the info dialog

        final class Audio239746InfoCallback implements TrackInfoCallback {
            final Audio239746 audio;
            final AudioItem item;
            
            Audio239746InfoCallback(Audio239746 audio, AudioItem item) {
                this.audio = audio;
                this.item = item;
            }

            /**
             * Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
             */
            @Override
            public final void onTrackInfoLoaded(TrackMetadata info) {
                audio.removeDialog(3);
                // Called before any field is written, so the assignments below decide the final
                // values.
                audio.resetTrackInfo();
                // The title always comes from the item, not from the tags, even when the tags hold
                // one.
                audio.trackInfoTitle = item.title;
                // Null info blanks the fields so values from a previously shown track cannot leak
                // into this dialog.
                if (info != null) {
                    audio.trackInfoArtist = info.artist;
                    audio.trackInfoAlbum = info.album;
                    audio.trackInfoYear = info.year;
                } else {
                    audio.trackInfoArtist = "";
                    audio.trackInfoAlbum = "";
                    audio.trackInfoYear = "";
                }
                // The Shoutcast info is always cleared, because TrackMetadata supplies none here.
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;
                // Runs only after all six fields are set, so the views get this item's values and
                // none from an earlier track.
                audio.updateTrackInfoViews();
                // The loaded flag is set only after every field is assigned, and before
                // showDialog(2) reads the state.
                audio.showingTrackInfo = true;
                audio.prepareTrackInfoDialog();
                audio.showDialog(2);
            }
        }
