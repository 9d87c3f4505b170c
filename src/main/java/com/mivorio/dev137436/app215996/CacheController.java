package com.mivorio.dev137436.app215996;

/**
 * What a cache of downloaded audio tells its listeners.
 */
public interface CacheController {
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
