package com.mivorio.dev585695.app721998;

import android.widget.Toast;

final class Audio239755$19
  implements Runnable
{
  final Audio239755 this$0;

  Audio239755$19(Audio239755 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
