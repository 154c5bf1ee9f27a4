/*
 * Runs Audio239757 and Audio239758 under Robolectric with a bound AudioService and a proxy server
 * that answers for the hosts in the track arrays. It checks playback, modes, track info, ringtone
 * setting, sharing, auto-play and feed refresh. setUp calls prepare, which starts the proxy,
 * registers media for the screen's files and binds the service, then start, which opens the screen
 * and drains every service it started. Other tests reuse an instance outside the JUnit lifecycle
 * and call prepare, start, drain, choose and trackInfo themselves, with tearDown after each use.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Audio239757 and Audio239758 as the launcher starts them, with AudioService bound; one test a job. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * One RSS item: the first %s is the episode title and the second is the file name of its mp3
	 * enclosure.
	 */
	private static final String EPISODE = "<item><title>%s</title><description>d</description>"
			+ "<enclosure url=\"http://feeds.example.com/mivorio/%s.mp3\" type=\"audio/mpeg\" length=\"100\"/></item>";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each name is resolved to a class in this package by start and to its resource arrays by
		// array.
		return Arrays.asList(new Object[][]{{"Audio239757"}, {"Audio239758"}});
	}

	private final String screen;
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * The screen's track arrays, read in prepare; the same index means the same track in files,
	 * titles and descriptions.
	 */
	String[] files;
	String[] titles;
	String[] descriptions;
	AudioService service;
	Activity activity;
	private ActivityController<? extends Activity> controller;
	private HttpServer server;
	/**
	 * Read on the proxy's handler thread and changed by tests, hence volatile; the refresh test
	 * prepends a second item to it.
	 */
	private volatile String episodes = String.format(EPISODE, "Episode 1", "ep1");
	/**
	 * When set, requests for the stream status page have their connection closed with no reply.
	 */
	private volatile boolean streamServerDown;

	public AudioScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		prepare();
		start(null);
	}

	/** Serves the made-up hosts, registers the media of the screen's tracks and binds AudioService. */
	void prepare() throws Exception {
		// The made-up hosts of the track arrays reach this server as a proxy.
		server = ProxyServer.start("/", exchange -> {
			// Requests reach this server as proxy requests, so the request URI is the full
			// absolute URL rather than just a path.
			String uri = exchange.getRequestURI().toString();
			String body = null;
			if (uri.equals("http://radio.example.com:8000/7.html")) {
				if (streamServerDown) {
					exchange.close();
					return;
				}
				// The info test expects fields 1, 3, 4, 5, 6 and 7 of this comma list as
				// listeners, peak, max, unique, bitrate and song.
				body = "<html><body>12,1,40,100,9,128,Song A</body></html>";
			} else if (uri.endsWith(".xml")) {
				body = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Mivorio Podcast</title>"
						+ episodes + "</channel></rss>";
			}
			// Every other URL is answered with a null body.
			ProxyServer.reply(exchange, body);
		});
		// Async tasks run at once on the calling thread, so each fetch ends inside the click or
		// drain that started it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Media info for every track; an asset's data source is its descriptor, known by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		files = array("files");
		titles = array("titles");
		descriptions = array("descriptions");
		for (String file : files) {
			// Every track lasts 60000 ms, which is why the total time reads "1:00".
			ShadowMediaPlayer.addMediaInfo(source(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}

		// Bound before the screen opens, so the screen's service connection finds this instance.
		service = StartProgram.bindAudioService();
	}

	/** Opens the screen with the given intent (or none) and runs what it starts; returns those intents. */
	List<Intent> start(Intent intent) throws Exception {
		// The intent may be null, as setUp passes it, in which case the screen opens with no
		// extras.
		controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
				.asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		return drain();
	}

	@After
	public void tearDown() {
		// Closed as Android would, so that its receivers leave the app-wide broadcast manager.
		controller.pause().stop().destroy();
		ProxyServer.stop(server);
	}

	private String[] array(String name) {
		// The resource name is the screen, "_track_" and the name, e.g.
		// "Audio239757_track_titles".
		return application.getResources().getStringArray(application.getResources().getIdentifier(
				screen + "_track_" + name, "array", application.getPackageName()));
	}

	DataSource source(String file) throws Exception {
		// URLs are keyed by their string; anything else is taken as an asset path and keyed by its
		// descriptor, which the transform set in prepare turns into its offset.
		if (file.contains("://")) {
			return DataSource.toDataSource(file);
		}
		try (AssetFileDescriptor asset = application.getAssets().openFd(file)) {
			return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
	}

	/** The host's part: runs each service the screen started, in order; returns their intents. */
	List<Intent> drain() throws Exception {
		List<Intent> handled = new ArrayList<>();
		// Idled first, so work posted by the triggering click runs before the started-service
		// queue is read.
		ShadowLooper.idleMainLooper();
		// Loops until the queue is empty, so services started while one is handled are run in the
		// same call.
		for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
			handled.add(next);
			Class<?> type = Class.forName(next.getComponent().getClassName());
			if (type == AudioService.class) {
				// The start id is the count handled so far, e.g. 1 for the first intent of this
				// drain.
				service.onStartCommand(next, 0, handled.size());
			} else {
				// Every other service is run as an IntentService, built fresh and handled
				// synchronously on this thread.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent();
			}
			// Idled after each service, so its broadcasts and callbacks reach the screen before
			// the next intent runs.
			ShadowLooper.idleMainLooper();
		}
		return handled;
	}

	/** The list's rows as shown, after a layout pass. */
	RecyclerView list() {
		View root = activity.getWindow().getDecorView();
		// The RecyclerView creates its row views only in a layout pass, so a fixed 480 by 1600
		// pass runs first; without it getChildAt finds no rows.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	List<String> rows() {
		List<String> texts = new ArrayList<>();
		RecyclerView list = list();
		// Only rows laid out in that pass are read, so a list longer than the screen yields just
		// the rows that fit.
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private void tap(int id) throws Exception {
		// performClick returns true only when a click listener is set, so this also checks that
		// the button is wired.
		assertTrue(activity.findViewById(id).performClick());
		drain();
	}

	/** Long press on a row: picks an entry of the context menu the adapter builds for it. */
	void choose(int row, int entry) throws Exception {
		// The menu is built as for a long press: the row fills it, then the chosen item goes to
		// the activity.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are matched by title, so the row's menu must use exactly that string
			// resource.
			if (item.getTitle().toString().equals(activity.getString(entry))) {
				assertTrue(activity.onContextItemSelected(item));
				drain();
				return;
			}
		}
		throw new AssertionError("no entry " + activity.getString(entry) + " in " + menu);
	}

	/**
	 * The track-info dialog's sections, null where hidden; then OK closes it. Robolectric prepares
	 * a managed dialog only when it creates it, Android on every show: the dialog is removed here
	 * so that the next show prepares it, as Android would.
	 */
	List<String> trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		List<String> sections = new ArrayList<>();
		for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text}) {
			TextView text = (TextView) dialog.findViewById(id);
			// GONE and INVISIBLE both count as hidden and give null, which is how the expected
			// lists mark absent sections.
			sections.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
		}
		assertTrue(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		activity.removeDialog(2);
		return sections;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String preference(String key) {
		// The same preferences file is read whichever screen is under test.
		return application.getSharedPreferences("com.mivorio.dev585695.app721998.AudioActivity", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	@Test
	public void aTappedTrackPlaysPausesAndNextPlaysTheFollowingOne() throws Exception {
		// Before any click, the title shows the no_track string.
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(list().getChildAt(0).performClick());
		drain();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(files[0], service.getCurrentItem().uri);
		// The current track's row gets " (playing)" or " (paused)" after its title.
		assertEquals(titles[0] + " (playing)", rows().get(0));
		assertEquals(titles[0], text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		tap(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(titles[0] + " (paused)", rows().get(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		tap(R.id.next);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(files[1], service.getCurrentItem().uri);
		// After Next, the first row drops its marker and the second carries it.
		assertEquals(Arrays.asList(titles[0], titles[1] + " (playing)"), rows().subList(0, 2));
		assertEquals(titles[1], text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatButtonsChangeModeIconAndPreference() throws Exception {
		// The tint expected on an active mode button; an inactive one has no filter or a different
		// one.
		PorterDuffColorFilter on = new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		assertFalse(on.equals(shuffle.getColorFilter()));

		tap(R.id.indicator_shuffle);
		// Each tap writes the mode name to preferences and sets it on the service.
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(on, shuffle.getColorFilter());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
		assertFalse(on.equals(shuffle.getColorFilter()));

		// Three taps cycle repeat through ONE_TRACK, ALL_TRACKS and OFF; OFF keeps the plain
		// repeat icon but loses the tint.
		String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		for (int i = 0; i < modes.length; i++) {
			tap(R.id.indicator_repeat);
			assertEquals(modes[i], preference("REPEAT_MODE"));
			assertEquals(modes[i], service.getRepeatMode().name());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(!modes[i].equals("OFF"), on.equals(repeat.getColorFilter()));
			assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void trackInfoShowsAFilesTagsOrJustItsTitle() throws Exception {
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
		String[] tags = {"Tagged Title", "Band", "Album", "1999"};
		for (int i = 0; i < keys.length; i++) {
			// Tags are registered for the first track only.
			ShadowMediaMetadataRetriever.addMetadata(source(files[0]), keys[i], tags[i]);
		}
		// Audio239758 keeps the list's title; Audio239757 shows the tagged one.
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals(Arrays.asList(screen.equals("Audio239757") ? tags[0] : titles[0], tags[1], tags[2], tags[3], null,
				descriptions[0]), trackInfo());

		// The file URL has no tags: title and description only.
		choose(1, R.string.audio_context_menu_track_info);
		// The second row has no tags, so artist, album and year are hidden.
		assertEquals(Arrays.asList(titles[1], null, null, null, null, descriptions[1]), trackInfo());
	}

	@Test
	public void trackInfoShowsALiveStreamsShoutcastStatusOrJustItsTitle() throws Exception {
		// Row 2 is a live stream whose status comes from the proxy's status page.
		choose(2, R.string.audio_context_menu_track_info);
		// The dialog joins lines with the platform separator; the title section adds a blank line
		// and then the current song.
		String n = System.getProperty("line.separator");
		assertEquals(Arrays.asList(titles[2] + n + n + "Song A", null, null, null,
				"Stream is online" + n + "Listeners: 12 (9 unique)" + n + "Peak listeners: 40" + n
						+ "Max listeners: 100" + n + "Bitrate: 128 kbps", descriptions[2]), trackInfo());

		// With the status page dropping the connection, only the title and description remain.
		streamServerDown = true;
		choose(2, R.string.audio_context_menu_track_info);
		assertEquals(Arrays.asList(titles[2], null, null, null, null, descriptions[2]), trackInfo());
	}

	@Test
	public void notificationSoundGoesToSetRingtoneServiceAfterThePermissionsItNeeds() throws Exception {
		// Mounted storage and a granted write permission let the first choice set the ringtone
		// with no prompts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION));
		choose(0, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION));

		// Without write-settings access: the settings screen, then the storage permission request.
		AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
		// Errored write-settings access plus a denied storage permission make the second choice
		// ask first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(1, R.string.audio_context_menu_notification_sound);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The settings screen returns with access now allowed, after which the screen requests the
		// storage permission.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		// Nothing is started while the permission request is pending.
		assertTrue(drain().isEmpty());

		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is reported as the platform would report it, and that starts the ringtone
		// service.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent set = drain().get(0);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// The item sent is row 1's, the row the menu was opened on.
		assertEquals(files[1], ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
	}

	/** Opens the screen to play its second track, pauses it and turns the screen: the track stays paused. */
	void autoPlayTrackPlaysOnceAcrossATurn() throws Exception {
		// AutoPlayTrack is a track index, so 1 picks the second track.
		start(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals(files[1], service.getCurrentItem().uri);
		tap(R.id.pause);
		// The recreated activity gets the same intent and extra; the track must still be paused
		// after that.
		controller.recreate();
		activity = controller.get();
		drain();
		assertTrue(service.isPaused());
	}

	@Test
	public void anAutoPlayTrackIsNotPlayedAgainWhenTheScreenTurns() throws Exception {
		// setUp already opened the screen without the extra, so that instance is closed before
		// reopening with one.
		controller.pause().stop().destroy();
		autoPlayTrackPlaysOnceAcrossATurn();
	}

	private String shared() {
		// Each call takes the next started activity, so calls must follow the order of the shares.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheDescribedTrack() throws Exception {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		// With nothing playing, the toolbar share names only the app.
		assertEquals("Listening to " + activity.getString(R.string.app_name), shared());

		choose(1, R.string.audio_context_menu_share);
		assertEquals("Listening to " + titles[1] + " " + files[1], shared());

		assertTrue(list().getChildAt(2).performClick());
		drain();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		// After row 2 is played, the toolbar share names the current track and its file.
		assertEquals("Listening to " + titles[2] + " " + files[2], shared());
	}

	@Test
	public void refreshExpandsThePodcastFeedIntoTheList() throws Exception {
		List<String> tracks = new ArrayList<>(Arrays.asList(titles).subList(0, 3));
		// findItem gives null where the menu has no refresh entry.
		MenuItem refresh = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		if (screen.equals("Audio239757")) {
			// A list without a feed is built from its arrays and offers no refresh.
			assertNull(refresh);
			assertEquals(tracks, rows());
			return;
		}
		tracks.add("Episode 1");
		assertEquals(tracks, rows());

		// The new episode goes before the old one, so it is expected at index 3, right after the
		// three array tracks.
		episodes = String.format(EPISODE, "Episode 2", "ep2") + episodes;
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The action view stays expanded until the refresh has finished.
		assertTrue(refresh.isActionViewExpanded());
		Intent expand = drain().get(0);
		assertEquals("com.mivorio.dev585695.app721998.Audio239758.PlaylistManager.action.EXPAND", expand.getAction());
		tracks.add(3, "Episode 2");
		assertEquals(tracks, rows());
		assertFalse(refresh.isActionViewExpanded());
	}
}
