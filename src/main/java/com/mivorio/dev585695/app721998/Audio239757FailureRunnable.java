/*
 * Reports a failed track-info request on Audio239757 by removing its LOAD_TRACK_INFO_DIALOG_ID
 * dialog and showing a long toast; no field changes.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239757FailureRunnable implements Runnable {

	final Audio239757 owner;

	Audio239757FailureRunnable(Audio239757 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio239757.LOAD_TRACK_INFO_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
