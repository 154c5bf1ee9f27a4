/*
 * Drives Audio239758_PlaylistManager one intent at a time through handle(), which runs the
 * service's handler on the test thread and then drains the main looper. Draining the looper lets
 * the manager's local broadcasts reach the receiver from setUp, which records them in order. The
 * static current playlist is the state the test and the service share: it is cleared before each
 * test, set before SAVE and EXPAND, and read after LOAD and EXPAND, while readStatus gives the
 * last recorded outcome. A loopback HTTP server acting as proxy serves the feed for EXPAND, and
 * two latches let a test hold that request mid-flight to cancel it. The last test exercises the
 * Playlist cursor on its own.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio239758's PlaylistManager driven by the intents its screen sends, and the playlist cursor. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's action and broadcast names. X prefixes the extra keys, which sit
	 * under a different prefix without the Audio239758 segment.
	 */
	private static final String P = "com.mivorio.dev585695.app721998.Audio239758.PlaylistManager.";
	private static final String X = "com.mivorio.dev585695.app721998.PlaylistManager.extra.";
	/**
	 * Name of the saved playlist in the app's private files directory, read back through
	 * getFileStreamPath.
	 */
	private static final String FILE = "Audio239758_playlist.json";
	/**
	 * Feed body served by the proxy: two items with an audio enclosure around one without. The
	 * expand test expects only the two with enclosures, in feed order, plus the channel's author,
	 * link, description and image.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?>"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Mivorio Podcast</title><link>http://feeds.example.com/mivorio/</link>"
			+ "<description>Weekly sounds</description><itunes:author>Mivorio Team</itunes:author>"
			+ "<image><url>http://feeds.example.com/mivorio/cover.png</url></image>"
			+ "<item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"http://feeds.example.com/mivorio/ep2.mp3\" type=\"audio/mpeg\" length=\"100\"/></item>"
			+ "<item><title>Notes only</title><description>No audio</description></item>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://feeds.example.com/mivorio/ep1.mp3\" type=\"audio/mpeg\" length=\"100\"/></item>"
			+ "</channel></rss>";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	/**
	 * Counted down as soon as the server receives any request, so a test can wait until the
	 * manager is actually fetching.
	 */
	private volatile CountDownLatch feedRequested = new CountDownLatch(1);
	/**
	 * Starts at zero, so the handler's await returns at once. cancelStopsAnExpandInProgress swaps
	 * in a one-count latch to hold the response until it has sent CANCEL.
	 */
	private volatile CountDownLatch feedReleased = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		// The current playlist is static, so a list left by an earlier test would otherwise carry
		// into this one.
		Audio239758_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// Every broadcast the manager can send is registered, so last() sees the true final report
		// and the size checks count all reports.
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, because
		// only the intent's own categories must be present in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);

		// Registered at the root path because the manager reaches the server as a proxy and the
		// full URL arrives as the request URI. Only the feed URL gets 200; anything else gets 404
		// with the same body.
		server = ProxyServer.start("/", exchange -> {
			boolean feed = exchange.getRequestURI().toString().equals("http://feeds.example.com/mivorio/podcast.xml");
			feedRequested.countDown();
			try {
				// Blocks while feedReleased is held, for at most ten seconds, then answers anyway
				// so the server thread cannot hang.
				feedReleased.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it.
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(feed ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void tearDown() {
		// Also clears the proxy system properties, so later tests connect without this server.
		ProxyServer.stop(server);
	}

	private void handle(Intent intent) {
		// handleIntent runs the service's intent handler on this thread, so the manager's work is
		// done when it returns. Idling the main looper then delivers any broadcasts it posted.
		Robolectric.buildIntentService(Audio239758_PlaylistManager.class, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	private Intent action(String name) {
		// Explicit intent to the manager class, and every action carries the file name extra.
		return new Intent(P + "action." + name, null, context, Audio239758_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
	}

	private Intent load() {
		// 86400000 ms is 24 hours. The stale check later backdates the file by 25 hours to exceed
		// it.
		return action("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
	}

	private Intent expand() {
		// As Audio239758.expandPlaylist: a skeleton list through the static setter, then the arrays.
		Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(context);
		skeleton.playlistId = "Audio239758/playlist_12";
		Audio239758_PlaylistManager.setCurrentPlaylist(skeleton.build());
		// With SAVE_AFTER_EXPANDING the manager also writes the file, which is why the expand test
		// hears PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		return action("EXPAND")
				.putExtra(X + "FILES_RES_ID", R.array.Audio239758_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio239758_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio239758_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio239758_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent last(String name) {
		// Throws IndexOutOfBoundsException when nothing was broadcast, which fails the test just
		// as a wrong action would.
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		assertEquals(P + "broadcast." + name, intent.getAction());
		return intent;
	}

	private PlaylistManagerStatus status() {
		// Status comes back as the outcome the manager last recorded, not as a broadcast, so it
		// can be checked independently of the receiver.
		return Audio239758_PlaylistManager.readStatus(new android.content.ContextWrapper(context));
	}

	@Test
	public void loadReportsMissingFreshStaleAndBrokenCopies() throws Exception {
		// With no file yet, the first load reports NOT_FOUND both in the broadcast's STATUS extra
		// and in the stored status.
		handle(load());
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals(PlaylistManagerStatus.NOT_FOUND, status());

		// Two tracks, one per type (an asset path and an HTTP file), so the test can check that
		// the types survive a save and a load.
		Playlist saved = new Playlist.PlaylistBuilder("Audio239758/playlist_12", "Mine")
				.addTracks(new String[]{"Audio239758/chime.wav", "http://media.example.com/a.mp3"},
						new String[]{"Chime", "A"}, new String[]{"d1", "d2"}, new String[]{"asset", "file"})
				.build();
		Audio239758_PlaylistManager.setCurrentPlaylist(saved);
		handle(action("SAVE"));
		last("PLAYLIST_SAVED");
		assertEquals(PlaylistManagerStatus.SAVED, status());

		// Clearing the static list ensures the following assertions see what LOAD read from disk,
		// not the object that was just saved.
		Audio239758_PlaylistManager.setCurrentPlaylist(null);
		handle(load());
		assertEquals("Audio239758/playlist_12", last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(PlaylistManagerStatus.FRESH, status());
		Playlist loaded = Audio239758_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(saved));
		assertEquals("Mine", loaded.title);
		assertTrue(loaded.getItem(0).isAsset());
		assertTrue(loaded.getItem(1).isDownloadable());

		File file = context.getFileStreamPath(FILE);
		// 25 hours back exceeds the 24-hour MAX_AGE, so an otherwise valid copy is reported STALE
		// and not loaded.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		handle(load());
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals(PlaylistManagerStatus.STALE, status());

		// A file that is no playlist ends the load as an error, not as a load that goes on.
		try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		handle(load());
		assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandFetchesTheFeedThenSavesAndLoadsTheList() {
		// Precondition: the track type and file arrays for this screen must allow expansion for
		// the rest of the test to mean anything.
		assertTrue(Playlist.isExpandable(context, R.array.Audio239758_track_types, R.array.Audio239758_track_files));

		Intent expand = expand();
		// A player that holds the skeleton before expanding, so the test can check afterwards that
		// it was handed the expanded list.
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(Audio239758_PlaylistManager.getCurrentPlaylist());
		handle(expand);
		// The expand report comes first and the save report last, so expanding precedes saving.
		Intent expanded = broadcasts.get(0);
		assertEquals(P + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
		last("PLAYLIST_SAVED");
		assertEquals(PlaylistManagerStatus.SAVED, status());

		Playlist list = Audio239758_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio239758/playlist_12", list.id);
		// Five items: three from the resource arrays (asset, downloadable file, live stream) and
		// the feed's two enclosures, in feed order. The item without audio is absent.
		assertEquals(5, list.size());
		assertTrue(list.getItem(0).isAsset());
		assertEquals("Audio239758/chime.wav", list.getItem(0).uri);
		assertTrue(list.getItem(1).isDownloadable());
		assertTrue(list.getItem(2).type.isLiveStream());
		assertFalse(list.getItem(2).isDownloadable());
		assertEquals("Episode 2", list.getItem(3).title);
		assertEquals("http://feeds.example.com/mivorio/ep2.mp3", list.getItem(3).uri);
		assertTrue(list.getItem(3).isDownloadable());
		assertEquals("First", list.getItem(4).description);
		// Channel-level author, link, description and image URL end up in creator, location, info
		// and image.
		assertEquals("Mivorio Team", list.creator);
		assertEquals("http://feeds.example.com/mivorio/", list.location);
		assertEquals("Weekly sounds", list.info);
		assertEquals("http://feeds.example.com/mivorio/cover.png", list.image);
		// The player that held the skeleton now holds the expanded list.
		assertSame(list, player.getPlaylist());

		// Reloading from disk shows the expanded list, feed metadata included, round-trips through
		// the saved file.
		Audio239758_PlaylistManager.setCurrentPlaylist(null);
		handle(load());
		last("PLAYLIST_LOADED");
		Playlist loaded = Audio239758_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(list));
		assertEquals("Mivorio Team", loaded.creator);
	}

	@Test
	public void cancelStopsAnExpandInProgress() throws Exception {
		// Holds the feed response, so the expand is surely in flight when CANCEL arrives.
		feedReleased = new CountDownLatch(1);
		Audio239758_PlaylistManager manager = Robolectric.buildIntentService(Audio239758_PlaylistManager.class, expand()).create().get();
		// Unlike handle(), onStartCommand hands the intent to the service's worker thread. That
		// lets a second onStartCommand reach the service while this one is still busy.
		manager.onStartCommand(expand(), 0, 1);
		// Waits until the worker has asked the proxy for the feed, at which point the status must
		// be EXPANDING.
		assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
		assertEquals(PlaylistManagerStatus.EXPANDING, status());

		manager.onStartCommand(action("CANCEL"), 0, 2);
		feedReleased.countDown();
		// The worker thread reports through the main looper.
		for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
		assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
		// Exactly one report: a cancelled expand sends neither EXPANDED nor SAVED, and it leaves
		// no file.
		assertEquals(1, broadcasts.size());
		assertFalse(context.getFileStreamPath(FILE).exists());

		// A cancel that comes before the expand is handled ends it with that one report.
		broadcasts.clear();
		Audio239758_PlaylistManager next = Robolectric.buildIntentService(Audio239758_PlaylistManager.class).create().get();
		next.onStartCommand(action("CANCEL"), 0, 1);
		next.onHandleIntent(expand());
		ShadowLooper.idleMainLooper();
		assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
		assertEquals(1, broadcasts.size());
	}

	@Test
	public void cursorFollowsRepeatAndShuffleModes() {
		// Four asset tracks. With no index set, the cursor starts at -1, and an out-of-range
		// getItem gives null.
		Playlist list = new Playlist.PlaylistBuilder("id", "t")
				.addTracks(new String[]{"a", "b", "c", "d"}, new String[]{"A", "B", "C", "D"},
						new String[]{"", "", "", ""}, new String[]{"asset", "asset", "asset", "asset"})
				.build();
		assertEquals(-1, list.getCurrentIndex());
		assertNull(list.getItem(4));
		assertFalse(list.isSameList(null));

		// Repeat off: previous stays at the start, and the end is the end.
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertFalse(list.previous());
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(3);
		// At the last index with repeat off, a completed track does not advance, so the index
		// stays at 3.
		assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, list.getCurrentIndex());

		// Repeat one: a finished track plays again; the user still moves on.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(1);
		// ONE_TRACK applies only to COMPLETED, so the index stays at 1, while MANUAL still moves
		// it to 2.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		// Repeat all: both ends wrap.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(3);
		// With ALL_TRACKS, next from 3 wraps to 0 and previous from 0 wraps back to 3.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(3, list.getCurrentIndex());

		// Shuffle keeps the current track and then plays every other track once.
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(2);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffled with index 2 current. The current track stays put, and next then walks the
		// other three in random order until it returns false with repeat off.
		list.shuffle();
		assertEquals(2, list.getCurrentIndex());
		List<Integer> played = new ArrayList<>();
		// The loop ends when next returns false. With four tracks and one already current, exactly
		// three plays are expected, covering 0, 1 and 3 in any order.
		while (list.next(Playlist.AdvanceReason.COMPLETED)) {
			played.add(list.getCurrentIndex());
		}
		assertEquals(3, played.size());
		assertTrue(played.containsAll(java.util.Arrays.asList(0, 1, 3)));
		assertNotNull(list.getCurrentItem());
	}
}
