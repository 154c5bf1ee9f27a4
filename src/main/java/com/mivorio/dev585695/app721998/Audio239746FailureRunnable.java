/*
 * Created by Audio239746.createTrackInfoMissingRunnable and holding only the screen, it tells the
 * user with a long toast that no track info could be got.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

// Reports that the track info could not be fetched

        final class Audio239746FailureRunnable implements Runnable {
            final Audio239746 audio;
            
            Audio239746FailureRunnable(Audio239746 audio) {
                this.audio = audio;
            }

            /**
             * Only dialog 3 is closed. The info fields are untouched and dialog 2 is not shown.
             */
            @Override
            public final void run() {
                audio.removeDialog(3);
                // The screen serves as the toast's Context.
                Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
