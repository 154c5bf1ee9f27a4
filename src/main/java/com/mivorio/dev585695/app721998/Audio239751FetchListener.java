package com.mivorio.dev585695.app721998;

final class Audio239751FetchListener implements ShoutcastInfoTask.Listener
{
    final AudioItem item;
    final Audio239751 owner;

    Audio239751FetchListener(Audio239751 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo info)
    {
        owner.onTrackInfoReceived(item, info);
    }

    @Override
    public final void onFetchError(String uri, int code)
    {
        // Only a parse or connection error keeps the uri on the owner. All other failures are
        // ignored here.
        if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_CONNECTION)
            owner.lastBadHtml = uri;
    }
}
