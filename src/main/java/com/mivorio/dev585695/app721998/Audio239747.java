/*
 * Configuration of Audio239758 with this screen's own resources, file names and
 * Audio239747_PlaylistManager. Each hook returns a fixed value or forwards to one static manager
 * call, passing this activity. This manager's method names differ from other screens' managers
 * (getStatus, setSharedPlaylist, getSharedPlaylist), so each hook must name the call this manager
 * offers. The four factories create per-item helpers bound to this activity.
 */
package com.mivorio.dev585695.app721998;

import android.content.Intent;

/** The Harbour Sounds audio screen: Audio239758's screen with its own tracks, playlist, manager and track-info helpers. */
public class Audio239747 extends Audio239758 {

    @Override
    protected int getTitleId() {
        return R.string.Audio239747_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio239747_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio239747_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio239747_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio239747_track_types;
    }

    @Override
    protected String getPlaylistId() {
        // Returned as is; no other screen here returns this literal.
        return "Audio239747/playlist_5";
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio239747;
    }

    @Override
    protected String getPlaylistFileName() {
        // Named after this class, like the cache file, so no two screens write the same file.
        return "Audio239747_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio239747_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio239747_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio239747_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistManagerStatus readManagerStatus() {
        // Read with this activity as the argument on every call; the result is not kept here.
        return Audio239747_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio239747_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio239747_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio239747_PlaylistManager.isSaving(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // The playlist goes to the manager's static setter, not to a field of this activity;
        // getManagerPlaylist reads from the manager's getSharedPlaylist.
        Audio239747_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio239747_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected Intent createManagerLoadIntent(String fileName) {
        return Audio239747_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.Listener createShoutcastInfoListener(AudioItem item) {
        return new Audio239747FetchListener(this, item);
    }

    @Override
    protected TrackMetadataListener createTrackMetadataListener(AudioItem item) {
        return new Audio239747InfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
        // The fallback helper fills in only the item's title and description, leaves the other
        // fields blank, and then opens dialog 2.
        return new Audio239747InfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoMissingRunnable() {
        // Closes dialog 3 and shows a toast, without opening the info dialog.
        return new Audio239747FailureRunnable(this);
    }
}
