/*
 * Configuration of Audio239758 for this screen. Each hook returns a fixed resource id, literal or
 * file name, or forwards to one static call on Audio239750_PlaylistManager with this activity.
 * This class keeps no fields of its own. The four factories create helpers that hold this activity
 * and one item, and those helpers later write its trackInfo fields and handle its dialogs.
 */
package com.mivorio.dev585695.app721998;

import android.content.Intent;

/** The Night Owl Radio audio screen: Audio239758's screen with its own tracks, playlist, manager and track-info helpers. */
public class Audio239750 extends Audio239758 {

    @Override
    protected int getTitleId() {
        return R.string.Audio239750_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio239750_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio239750_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio239750_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio239750_track_types;
    }

    @Override
    protected String getPlaylistId() {
        // This screen's own playlist id; Audio239746 and Audio239747 return different literals.
        return "Audio239750/playlist_6";
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio239750;
    }

    @Override
    protected String getPlaylistFileName() {
        // Both file names carry the class name, which keeps this screen's saved playlist and cache
        // apart from other screens'.
        return "Audio239750_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio239750_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio239750_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio239750_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistManagerStatus readManagerStatus() {
        return Audio239750_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        // Forwarded to the manager with this activity; the answer is read fresh on every call.
        return Audio239750_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio239750_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio239750_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // The playlist is handed to the manager's static setter; this activity keeps no copy.
        Audio239750_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio239750_PlaylistManager.getPlaylist();
    }

    @Override
    protected Intent createManagerLoadIntent(String fileName) {
        return Audio239750_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.Listener createShoutcastInfoListener(AudioItem item) {
        // Each call makes a new listener tied to this item, so fetches for different items each
        // come back with their own item.
        return new Audio239750FetchListener(this, item);
    }

    @Override
    protected TrackMetadataListener createTrackMetadataListener(AudioItem item) {
        return new Audio239750InfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
        // Fallback that fills the dialog from the item alone.
        return new Audio239750InfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoMissingRunnable() {
        // Reports failure with a toast after closing dialog 3.
        return new Audio239750FailureRunnable(this);
    }
}
