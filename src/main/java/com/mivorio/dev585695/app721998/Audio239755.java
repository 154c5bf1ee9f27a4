/*
 * Sets up the Audio239758 screen for one track set by returning its resource ids, playlist id and
 * file names, and by forwarding every playlist-manager call to the static methods of
 * Audio239755_PlaylistManager. It also adds a tag title to the track-info state:
 * onTrackInfoReceived empties it for stream info, the metadata helpers fill it, and
 * updateTrackInfoViews writes it over the title line. The four factory methods give the superclass
 * helper objects bound to this activity and, where given, the item.
 */
package com.mivorio.dev585695.app721998;

import android.content.Intent;
import android.widget.TextView;

/** The Forest Rain audio screen: Audio239758's screen with its own tracks, playlist, manager and track-info helpers. */
public class Audio239755 extends Audio239758 {

    // The tag's own title, shown on the title line when the tags hold one.
    String infoTrackTitle;

    @Override
    void onTrackInfoReceived(AudioItem item, ShoutcastInfo info) {
        // The tag title is emptied before the superclass handles stream info, so a tag title left
        // by an earlier track cannot replace the title line in updateTrackInfoViews.
        infoTrackTitle = "";
        super.onTrackInfoReceived(item, info);
    }

    @Override
    void updateTrackInfoViews() {
        super.updateTrackInfoViews();
        // The superclass fills the views first, and the title line is replaced only while track
        // info is showing, the view exists and the tag title is non-empty; a null or empty tag
        // title leaves the line as the superclass left it.
        if (showingTrackInfo && trackInfoView != null && infoTrackTitle != null && infoTrackTitle.length() > 0) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTrackTitle);
        }
    }

    @Override
    protected int getTitleId() {
        // The getters below only return ids and names; the superclass decides when to read them.
        return R.string.Audio239755_activity_title;
    }

    @Override
    protected int getTrackFilesId() {
        return R.array.Audio239755_track_files;
    }

    @Override
    protected int getTrackTitlesId() {
        return R.array.Audio239755_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId() {
        return R.array.Audio239755_track_descriptions;
    }

    @Override
    protected int getTrackTypesId() {
        return R.array.Audio239755_track_types;
    }

    @Override
    protected String getPlaylistId() {
        // The playlist id, row layout and the playlist and cache file names differ from the other
        // screens' values, so each screen keeps its own stored data.
        return "Audio239755/playlist_9";
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio239755;
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio239755_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio239755_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // Each manager method below forwards to the static state of Audio239755_PlaylistManager,
        // passing this activity where a context is needed.
        return Audio239755_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio239755_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistManagerStatus readManagerStatus() {
        return Audio239755_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio239755_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio239755_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio239755_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio239755_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio239755_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createManagerLoadIntent(String fileName) {
        return Audio239755_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected ShoutcastInfoTask.Listener createShoutcastInfoListener(AudioItem item) {
        // Each factory builds a new helper per request, bound to this activity and the item, so
        // results land in this screen's fields, infoTrackTitle included.
        return new Audio239755FetchListener(this, item);
    }

    @Override
    protected TrackMetadataListener createTrackMetadataListener(AudioItem item) {
        return new Audio239755InfoCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
        return new Audio239755InfoRunnable(this, item);
    }

    @Override
    protected Runnable createTrackInfoMissingRunnable() {
        return new Audio239755FailureRunnable(this);
    }
}
