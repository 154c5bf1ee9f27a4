package com.mivorio.dev585695.app721998;

// Callback that receives the track info and shows it in the info dialog

        final class Audio239746$17 implements TrackInfoListener {
            final Audio239746 audio;
            final AudioItem item;
            
            Audio239746$17(Audio239746 audio, AudioItem item) {
                this.audio = audio;
                this.item = item;
            }

            /**
             * Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
             */
            @Override
            public final void onTrackInfo(TrackInfo info) {
                audio.removeDialog(3);
                Audio239746.access$4500(audio);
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
                // The comment is always cleared, because TrackInfo supplies no comment here.
                audio.trackInfoComment = "";
                audio.trackInfoDescription = item.description;
                Audio239746.access$4300(audio);
                // The loaded flag is set only after every field is assigned, and before
                // showDialog(2) reads the state.
                audio.trackInfoLoaded = true;
                Audio239746.access$4700(audio);
                audio.showDialog(2);
            }
        }
