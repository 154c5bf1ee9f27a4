/*
 * Made by Audio239752.createTrackInfoMissingRunnable. It closes dialog 3 and shows a long failure
 * toast, writing no trackInfo field.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239752FailureRunnable implements Runnable {
	final Audio239752 audio;

	Audio239752FailureRunnable(Audio239752 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
