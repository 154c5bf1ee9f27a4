/*
 * Shoutcast fetch listener made for one item by Audio239746.createShoutcastInfoListener. It keeps
 * the item from its creation, so each result reaches the screen paired with the track the fetch
 * was started for. A failure never reaches onTrackInfoReceived.
 */
package com.mivorio.dev585695.app721998;

// Callback of the request started for an audio item

        final class Audio239746FetchListener implements ShoutcastInfoTask.Listener {
            final Audio239746 audio;
            final AudioItem item;
            
            Audio239746FetchListener(Audio239746 audio, AudioItem item) {
                this.audio = audio;
                this.item = item;
            }

            /**
             * The result is handed to the outer class, along with the item the request was made
             * for.
             */
            @Override
            public final void onShoutcastInfoLoaded(ShoutcastInfo result) {
                audio.onTrackInfoReceived(item, result);
            }

            @Override
            public final void onFetchError(String uri, int code) {
                // Only a parse or connection error stores the uri. Other codes leave any earlier
                // uri in place.
                if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
                    // Each qualifying error overwrites the earlier uri; this listener never clears
                    // lastBadHtml, not even on success.
                    audio.lastBadHtml = uri;
                }
            }
        }
