package com.mivorio.dev137436.app215996;

import java.io.Serializable;

/**
 * One cache entry: the state of a uri's download, whether its file is complete, the file's whole
 * path and the playback position.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean cached;
	public String path = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
