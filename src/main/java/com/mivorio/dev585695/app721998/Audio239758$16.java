package com.mivorio.dev585695.app721998;

final class Audio239758$16 implements ShoutcastInfoTask.Listener {
    final Audio239758 this$0;
    final AudioItem val$item;

    Audio239758$16(Audio239758 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo) {
        this.this$0.onTrackInfoReceived(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onFetchError(String response, int code) {
        // Only codes -3 and -1 keep the response body; every other code is ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
