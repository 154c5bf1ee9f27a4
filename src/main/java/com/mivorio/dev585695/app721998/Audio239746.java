/*
 * Configuration of Audio239758 for this screen. Each hook returns a fixed value: resource ids, a
 * playlist id, this screen's own file names, or a call into Audio239746_PlaylistManager for status
 * and for getting and setting the playlist. The last four factories bind a new helper to this
 * activity and, where given, one item. Those helpers write the activity's trackInfo fields and
 * open or close its dialogs.
 */
package com.mivorio.dev585695.app721998;

import android.content.Intent;

/** The Morning Stretch audio screen: Audio239758's screen with its own tracks, playlist, manager and track-info helpers. */
public class Audio239746 extends Audio239758 {

    @Override
    protected int getTitleId() {
        return R.string.Audio239746_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio239746_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio239746_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio239746_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio239746_track_types;
    }

    @Override
    protected String getPlaylistId() {
        // This screen's playlist id literal; each of the other screens returns a different one.
        return "Audio239746/playlist_4";
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio239746;
    }

    @Override
    protected String getPlaylistFileName() {
        // Both file names start with the class name, so this screen's playlist and cache files
        // stay apart from the other screens' files.
        return "Audio239746_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio239746_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Every manager hook in this class names Audio239746_PlaylistManager. A screen copied from
        // this one must change all of these hooks together, or it would query another screen's
        // manager.
        return Audio239746_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio239746_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistManagerStatus readManagerStatus() {
        return Audio239746_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio239746_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio239746_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio239746_PlaylistManager.isSaving(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio239746_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio239746_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createManagerLoadIntent(String fileName) {
        return Audio239746_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.Listener createShoutcastInfoListener(AudioItem item) {
        // On success, the result goes to onTrackInfoReceived with this item. On a parse or
        // connection error, the uri is stored in lastBadHtml.
        return new Audio239746FetchListener(this, item);
    }

    @Override
    protected TrackMetadataListener createTrackMetadataListener(AudioItem item) {
        return new Audio239746InfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
        // Shows the info dialog using only the item's title and description; the other fields are
        // left blank.
        return new Audio239746InfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoMissingRunnable() {
        // Only closes dialog 3 and shows a toast.
        return new Audio239746FailureRunnable(this);
    }
}
