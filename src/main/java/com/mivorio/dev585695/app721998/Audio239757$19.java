package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239757$19 implements Runnable {

	final Audio239757 this$0;

	Audio239757$19(Audio239757 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
