/*
 * Runs SetRingtoneService on the test thread with an AudioItem, a folder and a ringtone type, then
 * drains the main looper. The service's local broadcasts reach a receiver that records the last
 * segment of each action name. The success test checks the whole path: RINGTONE_SET is heard, and
 * the default notification sound points at a MediaStore row flagged as a notification under
 * Notifications. It also checks that the row's bytes equal the asset. The failure test checks that
 * a missing asset yields ERROR and leaves no default set.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started with the extras a screen's setSystemSound sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter("com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev585695.app721998.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Keeps only the text after the last dot, so the ERROR action becomes ERROR and
				// heard.toString() reads like [ERROR].
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	private void setNotificationSound(String assetUri) {
		// The item holds only the bare asset name, while the test compares against the asset at
		// Audio239758/chime.wav, so the folder extra is expected to be joined in front of it.
		AudioItem item = new AudioItem(assetUri, "Chime", "", AudioItem.TrackType.ASSET);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_FOLDER", "Audio239758")
				.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// handleIntent does the work on the test thread, and idling the looper then delivers the
		// broadcasts.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void anAssetBecomesTheNotificationSound() throws IOException {
		setNotificationSound("chime.wav");
		assertEquals("[RINGTONE_SET]", heard.toString());

		// The default sound is the MediaStore entry of a notification sound holding the asset's bytes.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(sound);
		try (Cursor row = context.getContentResolver().query(sound, new String[]{
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// Column 0 is IS_NOTIFICATION and column 1 the relative path, in the projection's
			// order.
			assertEquals(1, row.getInt(0));
			assertTrue(row.getString(1).startsWith("Notifications"));
		}
		// Compares the stored sound byte for byte against the asset.
		assertArrayEquals(read(context.getAssets().open("Audio239758/chime.wav")),
				read(context.getContentResolver().openInputStream(sound)));
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream source = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4 KB chunks until read returns -1. The try-with-resources closes the
			// stream that was passed in.
			for (int n; (n = source.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
	}

	@Test
	public void aMissingAssetEndsInError() {
		setNotificationSound("missing.wav");
		assertEquals("[ERROR]", heard.toString());
		// A failed set leaves the notification default unset, so it reads back as null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}
}
