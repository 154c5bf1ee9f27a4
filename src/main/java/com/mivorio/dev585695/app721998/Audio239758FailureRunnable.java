/*
 * Reports a failed track-info request on Audio239758: dialog 3 is removed and a long
 * unable_to_get_track_info toast is shown, with no track-info field changed.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239758FailureRunnable implements Runnable {
    final Audio239758 owner;

    Audio239758FailureRunnable(Audio239758 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
