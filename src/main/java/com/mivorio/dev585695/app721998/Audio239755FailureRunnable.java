/*
 * Reports a failed track-info request on Audio239755 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast; no track-info field changes.
 */
package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239755FailureRunnable
  implements Runnable
{
  final Audio239755 owner;

  Audio239755FailureRunnable(Audio239755 owner)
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
