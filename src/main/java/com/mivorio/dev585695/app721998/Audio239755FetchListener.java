/*
 * Routes the result of a ShoutcastInfoTask for one AudioItem back to Audio239755: success calls
 * onTrackInfoReceived, whose override empties infoTrackTitle before the superclass runs, and a
 * parse or connection error keeps the uri in lastBadHtml.
 */
package com.mivorio.dev585695.app721998;

final class Audio239755FetchListener
  implements ShoutcastInfoTask.Listener
{
  final Audio239755 owner;
  final AudioItem item;

  Audio239755FetchListener(Audio239755 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onFetchError(String uri, int code)
  {
    // Only a parse or connection error stores the uri. Any other code is ignored.
    if ((code == ShoutcastInfoTask.ERROR_PARSE) || (code == ShoutcastInfoTask.ERROR_CONNECTION))
      owner.lastBadHtml = uri;
  }

  @Override
  public final void onShoutcastInfoLoaded(ShoutcastInfo info)
  {
    // The fetched info is handed to the activity together with the item it was requested for.
    owner.onTrackInfoReceived(item, info);
  }
}
