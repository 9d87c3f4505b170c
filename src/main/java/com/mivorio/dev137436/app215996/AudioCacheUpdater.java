package com.mivorio.dev137436.app215996;

import android.app.IntentService;
import android.content.Intent;

/**
 * SET_DOWNLOADED records a download finished for a cache file other than the one in use: the uri
 * KEY gets the file PATH, complete and DOWNLOADED, in the map registered for AUDIO_CACHE_FILENAME or
 * else in its file, which is then written. Answers SAVED, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startForeground(this);
		final String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.KEY");
		String result = "ERROR";
		if ("com.mivorio.dev137436.app215996.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
			}
			if (cancelled) {
				result = "CANCELLED";
			}
			else if (map != null) {
				map.setPath(key, intent.getStringExtra("com.mivorio.dev137436.app215996.extra.PATH"));
				map.setComplete(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				if (AudioCacheSaver.write(this, filename, map)) {
					result = "SAVED";
				}
			}
		}
		AudioCacheSaver.broadcast(this, "com.mivorio.dev137436.app215996.AudioCacheUpdater.broadcast." + result, intent);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
