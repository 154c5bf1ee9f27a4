/*
 * Drives seven Audio239758 screens one at a time through the launcher, using the AudioScreenTest
 * helper. Each screen must list its tracks, play its first one under its own playlist id, and show
 * tag info through its own helper classes. A second test reuses the helper's turn scenario on
 * Audio239751. A third checks that Audio239750 loads and expands its feed through its own manager.
 * Each driver is prepared before its screen opens and torn down before the next one, because
 * prepare binds the service and starts the proxy server.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The seven audio screens that extend Audio239758, opened from the launcher, each on its own parts. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenFamilyTest {
	// Screen, playlist number, and its four track-info helpers.
	private static final String[][] SCREENS = {
			{"Audio239746", "4", "Audio239746FetchListener", "Audio239746InfoCallback", "Audio239746InfoRunnable", "Audio239746FailureRunnable"},
			{"Audio239747", "5", "Audio239747FetchListener", "Audio239747InfoCallback", "Audio239747InfoRunnable", "Audio239747FailureRunnable"},
			{"Audio239750", "6", "Audio239750FetchListener", "Audio239750InfoCallback", "Audio239750InfoRunnable", "Audio239750FailureRunnable"},
			{"Audio239751", "7", "Audio239751FetchListener", "Audio239751InfoCallback", "Audio239751InfoRunnable", "Audio239751FailureRunnable"},
			{"Audio239752", "8", "Audio239752FetchListener", "Audio239752InfoCallback", "Audio239752InfoRunnable", "Audio239752FailureRunnable"},
			{"Audio239755", "9", "Audio239755FetchListener", "Audio239755InfoCallback", "Audio239755InfoRunnable", "Audio239755FailureRunnable"},
			{"Audio239756", "10", "TrackInfoStreamCallback", "TrackInfoFileCallback", "TrackInfoIoErrorHandler", "TrackInfoNoItemHandler"},
	};

	@Test
	public void eachPlaysItsFirstTrackAndShowsItsTagsThroughItsOwnPlaylistAndHelpers() throws Exception {
		// The launcher is built once and reused; each pass of the loop clicks a different row of
		// its list.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView entries = (ListView) launcher.findViewById(R.id.list);
		// Row positions follow the launcher's class-name array, so a screen's row is the index of
		// its fully qualified name there.
		List<String> classes = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes));
		for (String[] screen : SCREENS) {
			AudioScreenTest driver = new AudioScreenTest(screen[0]);
			driver.prepare();
			shadowOf(entries).performItemClick(classes.indexOf(MainActivity.class.getPackage().getName() + "." + screen[0]));
			// The screen is opened with the intent the launcher started, so it gets what a tap on
			// the launcher gives it.
			driver.start(shadowOf(launcher).getNextStartedActivity());
			Audio239758 activity = (Audio239758) driver.activity;
			// Only the first three rows are compared, because Audio239750 appends a feed episode
			// after them, as the last test shows.
			assertEquals(Arrays.asList(driver.titles).subList(0, 3), driver.rows().subList(0, 3));

			assertTrue(driver.list().getChildAt(0).performClick());
			driver.drain();
			// The id is the screen name, "/playlist_" and the number from SCREENS, e.g.
			// "Audio239746/playlist_4".
			assertEquals(screen[0] + "/playlist_" + screen[1], driver.service.getPlaylist().id);
			assertEquals(driver.files[0], driver.service.getCurrentItem().uri);

			String[] tags = {"Tagged Title", "Band", "Album", "1999"};
			int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
					MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
			for (int i = 0; i < keys.length; i++) {
				// Tags are keyed by the same data source the player builds for the first track, so
				// the retriever finds them when the info dialog reads that file.
				ShadowMediaMetadataRetriever.addMetadata(driver.source(driver.files[0]), keys[i], tags[i]);
			}
			driver.choose(0, R.string.audio_context_menu_track_info);
			// Audio239752 and Audio239755 show the tag's own title; 239752 and 239755 keep no year.
			boolean tagTitle = screen[0].equals("Audio239752") || screen[0].equals("Audio239755");
			// The six entries are title, artist, album, year, stream status and description; null
			// marks a hidden section, and a file track never shows a stream status.
			assertEquals(Arrays.asList(tagTitle ? tags[0] : driver.titles[0], tags[1], tags[2], tagTitle ? null : tags[3],
					null, driver.descriptions[0]), driver.trackInfo());
			// Each factory is called with null only to read the class it returns; the names must
			// match columns 2 to 5 of this screen's row in SCREENS.
			assertEquals(Arrays.asList(screen).subList(2, 6), Arrays.asList(
					activity.createShoutcastInfoListener(null).getClass().getSimpleName(),
					activity.createTrackMetadataListener(null).getClass().getSimpleName(),
					activity.createTrackInfoErrorRunnable(null).getClass().getSimpleName(),
					activity.createTrackInfoMissingRunnable().getClass().getSimpleName()));
			// Torn down before the next pass, so this screen's receivers and proxy server are gone
			// when the next driver prepares.
			driver.tearDown();
		}
	}

	@Test
	public void anAutoPlayTrackIsNotPlayedAgainWhenTheScreenTurns() throws Exception {
		// Audio239751's list comes from its arrays, so the service connection plays the track.
		AudioScreenTest driver = new AudioScreenTest("Audio239751");
		// The helper is used outside its JUnit lifecycle, so prepare is called by hand; setUp
		// would also open the screen without the AutoPlayTrack extra.
		driver.prepare();
		driver.autoPlayTrackPlaysOnceAcrossATurn();
		driver.tearDown();
	}

	@Test
	public void aScreenWithAFeedExpandsItThroughItsOwnManager() throws Exception {
		AudioScreenTest driver = new AudioScreenTest("Audio239750");
		driver.prepare();
		List<String> actions = new ArrayList<>();
		// start returns every intent drained after opening, AudioService ones included; only those
		// aimed at the playlist manager are kept, in order.
		for (Intent handled : driver.start(null)) {
			if (handled.getComponent().getClassName().equals(Audio239750_PlaylistManager.class.getName())) {
				actions.add(handled.getAction());
			}
		}
		String prefix = "com.mivorio.dev585695.app721998.Audio239750.PlaylistManager.action.";
		assertEquals(Arrays.asList(prefix + "LOAD", prefix + "EXPAND"), actions);
		List<String> tracks = new ArrayList<>(Arrays.asList(driver.titles).subList(0, 3));
		// The served feed holds one episode, listed after the three tracks from the arrays.
		tracks.add("Episode 1");
		assertEquals(tracks, driver.rows());
		driver.tearDown();
	}
}
