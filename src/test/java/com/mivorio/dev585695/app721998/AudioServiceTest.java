/*
 * Tests AudioService on its own. It is created and bound as a screen binds it, then driven through
 * onStartCommand with its own action strings. A local broadcast receiver records each broadcast as
 * a short line in heard. Media info from the player shadow gives tracks A and C their lengths and
 * makes BAD throw on load, so the end of a track is reached by advancing the main looper. The
 * tests cover play, pause, next and the end of the list under two repeat modes, failure counting
 * and skipping, and a play for another playlist that waits for its manager.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** AudioService bound and driven the way the Audio screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the service's broadcast actions; the receiver strips it to log the short name.
	 */
	private static final String B = "com.mivorio.dev585695.app721998.broadcast.";
	private static final String E = "com.mivorio.dev585695.app721998.extra.";
	private static final String A = "http://media.example.com/a.mp3";
	private static final String C = "http://media.example.com/c.mp3";
	private static final String BAD = "http://media.example.com/gone.mp3";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// A lasts 1000 ms and C 2000 ms; BAD throws an IOException when the player loads it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(C), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unreachable"));

		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(B + name);
		}
		// An intent filter matches a broadcast only if it holds every category the broadcast
		// carries, so the default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Each entry is the short action name plus the state, now-playing text or error
				// message when present, e.g. "STATE_CHANGED Playing".
				String name = intent.getAction().substring(B.length());
				if (intent.hasExtra(E + "STATE")) {
					name += " " + intent.getStringExtra(E + "STATE");
				} else if (intent.hasExtra(E + "NOW_PLAYING_TEXT")) {
					name += " " + intent.getStringExtra(E + "NOW_PLAYING_TEXT");
				} else if (intent.hasExtra(E + "ERROR_MESSAGE")) {
					name += " " + intent.getStringExtra(E + "ERROR_MESSAGE");
				}
				heard.add(name);
			}
		}, filter);

		// As a screen binds: the START intent, then the binder's service reference.
		Intent bind = new Intent("com.mivorio.dev585695.app721998.audio.action.START", null, context, AudioService.class);
		ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
		// The binder's serviceReference holds the created service, the same way a screen receives
		// it.
		service = (AudioService) binder.serviceReference.get();
	}

	private Playlist list(String... uris) {
		String[] titles = new String[uris.length];
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			// Title and description are both "Track i"; this title is what the now-playing text
			// and error messages show.
			titles[i] = "Track " + i;
			types[i] = "file";
		}
		return new Playlist.PlaylistBuilder("list", "List").addTracks(uris, titles, titles, types).build();
	}

	private void send(String action) {
		service.onStartCommand(new Intent(action, null, context, AudioService.class), 0, 1);
		// Idled so the service's broadcasts are delivered before the test reads heard.
		ShadowLooper.idleMainLooper();
	}

	private void play(Playlist playlist, int index) {
		service.setPlaylist(playlist);
		// errorCount is reset before each play so failures from earlier plays do not count toward
		// the new list.
		service.errorCount = 0;
		service.setAutoResume(false);
		service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(E + "TRACK_INDEX", index), 0, 1);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void playsPausesSkipsAndStopsAtTheEndOfTheList() {
		Playlist playlist = list(A, C);
		play(playlist, 0);
		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.State.Playing, playlist.playerState);
		// This is the broadcast order for a freshly started track.
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 0, STATE_CHANGED Preparing, STATE_CHANGED Playing]", heard.toString());

		heard.clear();
		send(service.getPauseAction());
		assertTrue(service.isPaused());
		assertEquals(AudioService.State.Paused, playlist.playerState);
		assertEquals("[STATE_CHANGED Paused]", heard.toString());

		send(service.getNextAction());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Track 1", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// Repeat off: the end of the last track stops the player.
		heard.clear();
		// Advancing 2000 ms covers the whole of C, the second and last track.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		// Once stopped, the position reads -1 and the index stays on the last track.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(1, playlist.getCurrentIndex());
		// The now-playing text is cleared to empty, hence the trailing space after its name.
		assertEquals("[NOW_PLAYING_TEXT_CHANGED , STATE_CHANGED Stopped]", heard.toString());

		// Repeat all: it goes on with the first track.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Replays from index 1; when C ends, ALL_TRACKS wraps to index 0.
		play(playlist, 1);
		heard.clear();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 0, STATE_CHANGED Preparing, STATE_CHANGED Playing]", heard.toString());
	}

	@Test
	public void aTrackThatFailsIsReportedCountedAndSkipped() {
		Playlist playlist = list(BAD, A);
		service.setPlaylist(playlist);
		service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(E + "TRACK_INDEX", 0), 0, 1);
		// The failure is counted inside onStartCommand, before the looper runs.
		assertEquals(1, service.errorCount);
		ShadowLooper.idleMainLooper();
		assertTrue(heard.contains("ERROR Could not play Track 0"));
		// After the failure the service moved on to A and plays it.
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());

		// When every track has failed in a row the player stops.
		Playlist broken = list(BAD);
		heard.clear();
		play(broken, 0);
		// Here one failure equals the size of the list, so the service stops instead of skipping.
		assertEquals(1, service.errorCount);
		assertTrue(service.isStopped());
		assertTrue(heard.contains("ERROR Could not play Track 0"));
		assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 1));
	}

	@Test
	public void aPlayForAnotherListLoadsItThroughItsManagerFirst() throws Exception {
		Playlist saved = list(A, C);
		saved.id = "Audio239758/playlist_12";
		// Saved to the json file that the load intent names, so the manager can read it back.
		new Playlist.PlaylistLoader(saved).save(context, "Audio239758_playlist.json");
		service.setPlaylist(list(A));

		// As a screen builds the autoplay intent that the cache service fires after a download.
		Intent loadIntent = Audio239758_PlaylistManager.createLoadIntent(context, "Audio239758_playlist.json");
		// The play intent names a playlist other than the current one, so the service shows the
		// given title and fires the pending load intent before playing.
		service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(E + "TRACK_INDEX", 1)
				.putExtra(E + "PLAYLIST_ID", saved.id)
				.putExtra(E + "PLAYLIST_MANAGER_PREFIX", Audio239758_PlaylistManager.getActionPrefix())
				.putExtra(E + "TITLE", "Track 1")
				.putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, loadIntent, 0)), 0, 1);
		assertEquals("Track 1", service.getNowPlayingText());

		// The service fired the pending intent, which must match the load intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(started.filterEquals(loadIntent));
		// Running the manager loads the saved list; the service then plays its requested index 1,
		// which is C.
		Robolectric.buildIntentService(Audio239758_PlaylistManager.class, started).create().handleIntent();
		ShadowLooper.idleMainLooper();

		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(C, service.getCurrentItem().uri);
		assertEquals(AudioService.State.Playing, service.getState());
	}
}
