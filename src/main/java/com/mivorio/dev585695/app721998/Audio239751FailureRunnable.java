/*
 * Runs when a track info request fails: it removes dialog 3 from the owner and shows a long toast
 * saying the info could not be fetched.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239751FailureRunnable implements Runnable
{
    final Audio239751 owner;

    Audio239751FailureRunnable(Audio239751 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
