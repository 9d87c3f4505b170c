package com.mivorio.dev137436.app215996;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files,
 * and answers SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.mivorio.dev137436.app215996.extra.FILENAME";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		}
		else if (map != null && write(this, filename, map)) {
			result = "SAVED";
		}
		broadcast(this, "com.mivorio.dev137436.app215996.AudioCacheSaver.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	static boolean write(Context context, String filename, AudioCacheMap map) {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(map.items);
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The answer carries the request's extras (FILENAME, KEY, PATH, ...). */
	static void broadcast(Context context, String action, Intent request) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/** AudioCacheService starts the saver and the updater with startForegroundService. */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
}
