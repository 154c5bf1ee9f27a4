/*
 * Runs on the IntentService worker thread, one request at a time. It reads the AudioItem, asset
 * folder and sound type from the intent, copies the audio into shared storage, registers the copy
 * in the MediaStore with the flag for that sound type and makes it the system default. From
 * Android Q the copy is written through a MediaStore entry; earlier versions write a file in the
 * public folder and register its path. Every request ends with exactly one local broadcast.
 */
package com.mivorio.dev585695.app721998;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (a bundled asset or a file
 * URL) to the shared Ringtones, Notifications or Alarms folder, adds the copy to the MediaStore
 * as that kind of sound and makes it the default. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String RINGTONE_TYPE = "com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev585695.app721998.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		try {
			set = setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
					intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		// A false result or a caught exception gives ERROR. CATEGORY_DEFAULT is added, so a
		// receiver's filter must list it too, since every category on the intent has to be in the
		// filter.
		Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Live streams cannot be copied, so they fail at once.
		if (item == null || item.uri == null || item.type.isLiveStream()) {
			return false;
		}
		// Any type other than notification or alarm goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// Example: a uri whose path ends in /sounds/bell.mp3 gives the name bell.mp3, the
		// extension mp3 and the MIME type audio/mpeg; a uri with no path segment gets the name
		// sound.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			name = "sound";
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		// A missing or empty track title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three sound flags is true, matching the chosen type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri soundUri;
		// The source is opened first, so a failed download or a missing asset throws before
		// anything is written.
		try (InputStream in = openTrack(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Shared storage is written through the MediaStore entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The entry is created first and then filled through its output stream; a null
				// insert ends with false.
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri == null) {
					return false;
				}
				try (OutputStream out = resolver.openOutputStream(soundUri)) {
					copy(in, out);
				}
			} else {
				File soundsDir = Environment.getExternalStoragePublicDirectory(directory);
				if (!soundsDir.isDirectory() && !soundsDir.mkdirs()) {
					throw new IOException("Cannot create " + soundsDir);
				}
				// A file with the same name in that folder is overwritten.
				File file = new File(soundsDir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				// The MediaStore row points at the file path written above, so the copy must exist
				// before the insert.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (soundUri == null) {
					return false;
				}
			}
		}
		// Needs permission to write system settings; a SecurityException here reaches
		// onHandleIntent and becomes ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/** An asset is read from its folder (folder/uri); any other track is downloaded. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Example: folder tones and uri bell.mp3 open tones/bell.mp3, while a null or empty
			// folder opens bell.mp3 at the assets root.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// On a non-200 code the connection is closed here; on success the caller's
		// try-with-resources closes the returned stream.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
