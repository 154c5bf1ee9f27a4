package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239758$19 implements Runnable {
    final Audio239758 this$0;

    Audio239758$19(Audio239758 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
