package com.mivorio.dev585695.app721998;

final class Audio239755$16
  implements ShoutcastInfoTask.Listener
{
  final Audio239755 this$0;
  final AudioItem val$a;

  Audio239755$16(Audio239755 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onFetchError(String message, int code)
  {
    // Only codes -3 and -1 store the message. Any other code is ignored.
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = message;
  }

  @Override
  public final void onShoutcastInfoLoaded(ShoutcastInfo info)
  {
    // The fetched info is handed to the activity together with the item it was requested for.
    this$0.onTrackInfoReceived(val$a, info);
  }
}
