/*
 * Configuration of Audio239758 with this screen's resource ids, playlist id and file names. Every
 * manager hook forwards to a static call on Audio239751_PlaylistManager, passing this activity
 * where the call takes one. It keeps no state of its own. Each factory creates a new helper from
 * this activity, and the item where given, on every call.
 */
package com.mivorio.dev585695.app721998;

import android.content.Intent;

/** The City Walks audio screen: Audio239758's screen with its own tracks, playlist, manager and track-info helpers. */
public class Audio239751 extends Audio239758 {

    @Override
    protected int getTitleId() {
        return R.string.Audio239751_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio239751_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio239751_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio239751_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio239751_track_types;
    }

    @Override
    protected String getPlaylistId() {
        // The playlist id literal for this screen; the other screens return different ones.
        return "Audio239751/playlist_7";
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio239751;
    }

    @Override
    protected String getPlaylistFileName() {
        // Named after this class, so this screen's saved playlist and cache never share a file
        // with another screen's.
        return "Audio239751_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio239751_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio239751_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        // This manager's prefix getter is getPrefix, unlike the getActionPrefix used by the other
        // screens.
        return Audio239751_PlaylistManager.getPrefix();
    }

    @Override
    protected PlaylistManagerStatus readManagerStatus() {
        return Audio239751_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        // Forwarded with this activity and read fresh on every call; nothing is cached here.
        return Audio239751_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio239751_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio239751_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // Hands the playlist to the manager's static setter; getManagerPlaylist asks the manager's
        // getter.
        Audio239751_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio239751_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createManagerLoadIntent(String fileName) {
        return Audio239751_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.Listener createShoutcastInfoListener(AudioItem item) {
        // A new listener on every call, holding this activity and the item.
        return new Audio239751FetchListener(this, item);
    }

    @Override
    protected TrackMetadataListener createTrackMetadataListener(AudioItem item) {
        return new Audio239751InfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
        return new Audio239751InfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoMissingRunnable() {
        // Built from the activity alone, with no item.
        return new Audio239751FailureRunnable(this);
    }
}
