/*
 * Keeps one MediaPlayer per track and a state of Stopped, Preparing, Playing or Paused. Every
 * change of state is copied into the held Playlist and announced as a local broadcast. A PLAY for
 * a list the service does not hold fires that list's load PendingIntent and waits for the
 * manager's PLAYLIST_LOADED broadcast. The static onPlaylistLoaded and onPlaylistExpanded hooks
 * post new copies of a list to the main thread through the static instance. The prepared,
 * completion and error callbacks ignore any player that is no longer current, and a count of
 * failures in a row stops a list in which every track fails.
 */
package com.mivorio.dev585695.app721998;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a playlist through MediaPlayer: a bundled asset, a file URL or a
 * live stream. Screens bind to it, hand it their playlist and drive it with the play, pause,
 * stop, previous and next actions; it reports its state in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev585695.app721998.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/** The playlist id extra of a PlaylistManager's broadcasts. */
	private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/** The running service, used on the main thread only. */
	private static AudioService instance;

	/** Tracks that failed in a row; playback moves past a failed track while this is below the list's size. */
	public int errorCount;

	/**
	 * Null whenever no track is being prepared or is loaded; a new player is made for every track
	 * and the old one is released.
	 */
	MediaPlayer mediaPlayer;
	private Playlist playlist;
	private State state = State.Stopped;
	private AudioItem currentItem;
	/**
	 * Never null: setNowPlayingText turns null into an empty string.
	 */
	private String nowPlayingText = "";
	/** Resume when audio focus comes back after a short loss. */
	private boolean autoResume;
	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;

	/** A PLAY for a playlist not held yet waits for its manager to load it. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * Filled by takeCopy when a copy with pendingPlaylistId arrives, then read by the load
	 * receiver.
	 */
	private Playlist pendingPlaylist;
	/**
	 * Registered only while a PLAY is waiting; stopWaiting unregisters it and clears the pending
	 * fields.
	 */
	private BroadcastReceiver loadReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static hooks reach this service through instance, so it has to be set before any
		// copy can be delivered.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onDestroy() {
		// Unregisters a waiting receiver before the player and audio focus are released.
		stopWaiting();
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		// Clears the field only if it still points to this service, so a newer instance is not
		// lost.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// At the first track (without ALL_TRACKS repeat) the current track starts again.
			if (playlist != null) {
				playlist.previous();
				startCurrentTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// next returns false when there is no track to move to; the current track then keeps
			// playing.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startCurrentTrack();
			}
		}
		// The system does not restart the service after its process is killed.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// setState copies the state only into the list held at that moment, so a newly set
			// list receives the current state here.
			playlist.playerState = state;
		}
	}

	/** The track loaded into the player, or null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		// Preparing counts as playing, so a track that is still buffering already shows as
		// playing.
		return state == State.Playing || state == State.Preparing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** A live stream is playing. */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
	}

	public boolean isTrackLoaded() {
		// Preparing is left out, so the position and duration are never asked of a player that has
		// not finished preparing.
		return mediaPlayer != null && (state == State.Playing || state == State.Paused);
	}

	/** In ms, or -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** In ms, or -1 when no track is loaded. */
	public int getDuration() {
		return isTrackLoaded() ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			mediaPlayer.seekTo(position);
			// The broadcast is sent only when the seek is actually passed to a loaded player.
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// With no list held, the mode is dropped, and getRepeatMode then reports OFF.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	/** A PlaylistManager loaded a saved copy of a list. */
	public static void onPlaylistLoaded(Playlist loaded) {
		takeOnMainThread(loaded);
	}

	/** A PlaylistManager rebuilt a list. */
	public static void onPlaylistExpanded(Playlist expanded) {
		takeOnMainThread(expanded);
	}

	/** The managers call from their worker thread; the copy is handed over on the main thread. */
	private static void takeOnMainThread(final Playlist copy) {
		// The Runnable runs on the main thread, where instance is used. If the service has been
		// destroyed before it runs, instance is null and the copy is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && copy != null) {
					instance.takeCopy(copy);
				}
			}
		});
	}

	/**
	 * A new copy of the list the player holds replaces it when it still holds the track the
	 * player is on, which stays current; a copy the player waits for is kept for its PLAY.
	 */
	private void takeCopy(Playlist copy) {
		// The copy is kept even when no list is held. The load receiver finds it only if this post
		// has run before the manager's PLAYLIST_LOADED broadcast is delivered; otherwise it
		// reports an error.
		if (copy.id != null && copy.id.equals(pendingPlaylistId)) {
			pendingPlaylist = copy;
		}
		// Does nothing when no list is held, when the copy is of a different list, or when it is
		// the same object already held.
		if (playlist == null || !playlist.isSameList(copy) || playlist.isSameInstance(copy)) {
			return;
		}
		// The place is the item in the player; when stopped, it is the list's current item.
		AudioItem place = currentItem != null ? currentItem : playlist.getCurrentItem();
		int index = -1;
		if (place != null) {
			index = copy.indexOf(place);
			if (index == -1) {
				// If the whole track is not found, the uri alone is tried, so a track whose title
				// changed keeps its place. If neither is found, the old list stays, so playback
				// never jumps to another track.
				index = copy.indexOfUri(place.uri);
			}
			if (index == -1) {
				return;
			}
		} else if (copy.size() == 0) {
			return;
		}
		copy.setCurrentIndex(index);
		// The listener's repeat and shuffle choices carry over to the new copy.
		copy.repeatMode = playlist.repeatMode;
		copy.shuffleMode = playlist.shuffleMode;
		setPlaylist(copy);
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// The service waits only when both the id and the load intent are given and it holds no
		// list or a different one. Otherwise it plays from the list it holds, including when no id
		// was sent.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), index,
					intent.getStringExtra(EXTRA_TITLE), loadIntent);
		} else {
			play(index);
		}
	}

	/**
	 * Resumes a paused track when it is the one asked for; else starts the track at index, or the
	 * list's current track (the first when none) for an index outside the list.
	 */
	private void play(int index) {
		// Only an error broadcast is sent; the state stays as it was.
		if (playlist == null || playlist.size() == 0) {
			reportError(getString(R.string.audio_error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// For example, index -1 with current index 3 plays track 3; if the current index is
			// also invalid, track 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Resumes only from Paused on the same track. A PLAY for the track that is already playing
		// starts it again from the beginning.
		if (state == State.Paused && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
			resume();
			return;
		}
		playlist.setCurrentIndex(index);
		startCurrentTrack();
	}

	/** Sends the manager's load intent and plays the track once its PLAYLIST_LOADED arrives. */
	private void awaitPlaylist(final String playlistId, String managerPrefix, int index, String title,
			PendingIntent loadIntent) {
		// A new wait drops any earlier one, so only the latest PLAY is answered.
		stopWaiting();
		if (managerPrefix == null) {
			reportError(getString(R.string.audio_error_no_playlist));
			return;
		}
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (title != null) {
			// Shows the given title while the list loads.
			setNowPlayingText(title);
		}
		// The manager's action names come from its prefix: a prefix "P." gives
		// "P.broadcast.PLAYLIST_LOADED".
		final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
		IntentFilter filter = new IntentFilter(loaded);
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		// A filter matches only intents whose categories it all lists, so broadcasts that add
		// CATEGORY_DEFAULT, as send() does, need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Read before stopWaiting clears them.
				Playlist list = pendingPlaylist;
				int track = pendingTrackIndex;
				// PLAYLIST_NOT_LOADED, ERROR, a missing copy or a different id all count as
				// failure.
				boolean found = loaded.equals(intent.getAction()) && list != null
						&& playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID));
				stopWaiting();
				if (found) {
					setPlaylist(list);
					// A new list starts with no failures counted against it.
					errorCount = 0;
					play(track);
				} else {
					reportError(getString(R.string.audio_error_no_playlist));
				}
			}
		};
		// Registered before the load intent is sent, so a quick answer is not missed.
		broadcaster.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			stopWaiting();
			reportError(getString(R.string.audio_error_no_playlist));
		}
	}

	private void stopWaiting() {
		if (loadReceiver != null) {
			broadcaster.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
		pendingPlaylistId = null;
		pendingPlaylist = null;
	}

	private void startCurrentTrack() {
		// After the release, the old player no longer equals mediaPlayer, so its late callbacks
		// are ignored.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		send(new Intent(BROADCAST_TRACK_CHANGED));
		// Uses the title, or the uri when the title is null or empty; the same text goes into the
		// cannot-play error message.
		setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
		setState(State.Preparing);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; without a folder the uri alone.
				String folder = playlist.assetFolder;
				String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
				// A missing asset makes openFd throw an IOException, and so does a compressed one,
				// because openFd only opens assets stored uncompressed. Either case is handled
				// below as a failed track.
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// Closed in the finally block whether setDataSource succeeds or throws.
					descriptor.close();
				}
			} else {
				mediaPlayer.setDataSource(currentItem.uri);
			}
			// Returns at once; onPrepared or onError follows later on this service's listeners.
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// A failure while setting up takes the same path as a later onError.
			onTrackFailed();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// A prepared callback from a player already replaced or released is ignored.
		if (player != mediaPlayer) {
			return;
		}
		// Focus is asked for only once the track can start; the answer to the request is not
		// checked.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		// One successful start ends the run of failures.
		errorCount = 0;
		setState(State.Playing);
	}

	/** At a track's end the list moves on by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (player != mediaPlayer) {
			return;
		}
		// When next gives no track under the list's modes, playback stops.
		if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startCurrentTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (player == mediaPlayer) {
			onTrackFailed();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Reports and counts the failed track, then moves on unless every track has failed in a row. */
	private void onTrackFailed() {
		errorCount++;
		reportError(getString(R.string.audio_error_cannot_play, nowPlayingText));
		releasePlayer();
		// For a list of 3 tracks that all fail, the first two failures move on and the third stops
		// playback. A next() that gives no track also stops it.
		if (errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.FAILED)) {
			startCurrentTrack();
		} else {
			stop();
		}
	}

	private void pause() {
		// Only a playing track can pause; a player that is still preparing is left running.
		if (state == State.Playing) {
			mediaPlayer.pause();
			setState(State.Paused);
		}
	}

	private void resume() {
		if (state == State.Paused) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			mediaPlayer.start();
			setState(State.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		audioManager.abandonAudioFocus(this);
		setNowPlayingText("");
		setState(State.Stopped);
		// Ends the started state; bound screens keep the service alive until they unbind.
		stopSelf();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// A short loss, ducking included, pauses and marks the track for resuming, but only if it
		// was playing.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			if (state == State.Playing) {
				pause();
				autoResume = true;
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// A lasting loss pauses without resuming later.
			autoResume = false;
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume) {
			autoResume = false;
			resume();
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text == null ? "" : text;
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void reportError(String message) {
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void send(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so receivers whose filters list that category
		// match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}
}
