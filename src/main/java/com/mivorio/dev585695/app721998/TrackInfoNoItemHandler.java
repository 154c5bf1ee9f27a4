/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class TrackInfoNoItemHandler implements Runnable
{
	final Audio239756 activity;

	TrackInfoNoItemHandler(Audio239756 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
