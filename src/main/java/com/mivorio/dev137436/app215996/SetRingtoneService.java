package com.mivorio.dev137436.app215996;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound. Given AUDIO_ITEM, AUDIO_FOLDER (the
 * playlist's assets folder) and RINGTONE_TYPE (a RingtoneManager type), it copies the track into
 * the media store, in the shared folder for that kind of sound and marked as that kind, and makes
 * it the default. It then broadcasts RINGTONE_SET locally, or ERROR when it could not; a live
 * stream cannot be set.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev137436.app215996.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		if (item != null && !item.trackType.isLive()) {
			try {
				set = setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
			} catch (IOException | SecurityException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_ALARMS;
		String name = Uri.parse(item.uri).getLastPathSegment();
		InputStream in;
		if (item.isAsset()) {
			// Assets live under the playlist's folder when it has one
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		try (InputStream input = in) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The shared folder for the kind of sound: named relative to the storage from Android
			// 10 on, by its whole path before
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				return false;
			}
			try (OutputStream out = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			return true;
		}
	}
}
