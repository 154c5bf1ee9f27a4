/*
 * Made by Audio239747.createTrackInfoMissingRunnable. Unlike the fallback runnable, it writes no
 * trackInfo field and never opens dialog 2, only a long toast.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure.
 */
final class Audio239747FailureRunnable implements Runnable {
    final Audio239747 owner;
    
    Audio239747FailureRunnable(final Audio239747 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
