package com.mivorio.dev137436.app215996;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache file FILENAME into a map, registers it with AudioCacheService.putMap and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result = "FILE_NOT_FOUND";
		if (getFileStreamPath(filename).exists()) {
			final AudioCacheMap map = read(this, filename);
			result = "ERROR";
			if (cancelled) {
				result = "CANCELLED";
			}
			else if (map != null) {
				AudioCacheService.putMap(filename, map);
				result = "LOADED";
			}
		}
		AudioCacheSaver.broadcast(this, "com.mivorio.dev137436.app215996.AudioCacheLoader.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/** Null when the file cannot be read. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String filename) {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			final AudioCacheMap map = new AudioCacheMap(null);
			map.items.putAll((Map<String, CacheItem>) in.readObject());
			return map;
		}
		catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			return null;
		}
	}
}
