/*
 * Sets up the Audio239758 screen for another track set: the getters return its title, track
 * arrays, playlist id, row layout and file names, and every playlist-manager call goes to the
 * static methods of Audio239756_PlaylistManager. Track-info work is handed to
 * TrackInfoStreamCallback, TrackInfoFileCallback, TrackInfoIoErrorHandler and
 * TrackInfoNoItemHandler, each built with this activity.
 */
package com.mivorio.dev585695.app721998;

import android.content.Intent;

/** The Study Beats audio screen: Audio239758's screen with its own tracks, playlist, manager and track-info helpers. */
public class Audio239756 extends Audio239758 {

    @Override
    protected int getTitleId() {
        return R.string.Audio239756_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio239756_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio239756_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio239756_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio239756_track_types;
    }

    @Override
    protected String getPlaylistId() {
        // The playlist id and the playlist and cache file names differ from the other screens'
        // values, so each screen keeps its own stored data.
        return "Audio239756/playlist_10";
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio239756;
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio239756_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio239756_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio239756_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio239756_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistManagerStatus readManagerStatus() {
        // Status queries pass this activity to the manager, while setManagerPlaylist and
        // getManagerPlaylist use the manager's static current playlist with no context.
        return Audio239756_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio239756_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio239756_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio239756_PlaylistManager.isSaving(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio239756_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio239756_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createManagerLoadIntent(String fileName) {
        return Audio239756_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.Listener createShoutcastInfoListener(AudioItem item) {
        // Each factory builds a new helper per request, bound to this activity and, for the first
        // three, the item the request is for.
        return new TrackInfoStreamCallback(this, item);
    }

    @Override
    protected TrackMetadataListener createTrackMetadataListener(AudioItem item) {
        return new TrackInfoFileCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
        return new TrackInfoIoErrorHandler(this, item);
    }

    @Override
    protected Runnable createTrackInfoMissingRunnable() {
        return new TrackInfoNoItemHandler(this);
    }
}
