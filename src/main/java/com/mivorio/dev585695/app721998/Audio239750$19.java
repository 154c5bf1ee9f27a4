package com.mivorio.dev585695.app721998;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure.
 */
final class Audio239750$19 implements Runnable {
    final /* synthetic */ Audio239750 this$0;
    
    Audio239750$19(final Audio239750 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
