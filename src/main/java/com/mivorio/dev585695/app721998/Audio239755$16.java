package com.mivorio.dev585695.app721998;

final class Audio239755$16
  implements ShoutcastInfoFetcher.TrackFetchListener
{
  final Audio239755 this$0;
  final AudioItem val$a;

  Audio239755$16(Audio239755 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message. Any other code is ignored.
    if ((code == -3) || (code == -1))
      this$0.streamMessage = message;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    // The fetched info is handed to the activity together with the item it was requested for.
    Audio239755.access$2900(this$0, val$a, info);
  }
}
