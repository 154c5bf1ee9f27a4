package com.mivorio.dev585695.app721998;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
		Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		if (item == null || item.uri == null || item.type.isLiveStream()) {
			return false;
		}
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File soundsDir = Environment.getExternalStoragePublicDirectory(directory);
		if (!soundsDir.isDirectory() && !soundsDir.mkdirs()) {
			throw new IOException("Cannot create " + soundsDir);
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		File copy = new File(soundsDir, name == null ? "sound" : name);
		copyTrack(item, folder, copy);

		String extension = MimeTypeMap.getFileExtensionFromUrl(copy.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : copy.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
		if (soundUri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/** An asset is read from its folder (folder/uri); any other track is downloaded. */
	private void copyTrack(AudioItem item, String folder, File copy) throws IOException {
		HttpURLConnection connection = null;
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}
			in = connection.getInputStream();
		}
		try (InputStream source = in; OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = source.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
