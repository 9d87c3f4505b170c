package com.mivorio.dev137436.app215996;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by uri. Every status change is told to statusListener; a file the map lets go
 * of (a uri given a new path) is deleted and the result told to deleteCallback.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String uri, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The app's audio cache folder, set by AudioCacheService when it starts. */
	static String cacheDir = "";

	/** Synchronized, so that the saver can write it while the main thread changes it. */
	final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());
	public DeleteCallback deleteCallback;
	public CacheController.StatusListener statusListener;

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	private CacheItem item(String uri) {
		synchronized (items) {
			CacheItem item = items.get(uri);
			if (item == null) {
				item = new CacheItem();
				items.put(uri, item);
			}
			return item;
		}
	}

	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/** The stored entry itself, so that later changes show in it; an empty one for an unknown uri. */
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	public String getPath(String uri) {
		return getItem(uri).path;
	}

	public void setStatus(String uri, CacheItem.CacheStatus status) {
		CacheItem item = item(uri);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public void setComplete(String uri, boolean complete) {
		item(uri).cached = complete;
	}

	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	/** A file left behind under the uri's old path is deleted. */
	public void setPath(final String uri, final String path) {
		CacheItem item = item(uri);
		final String oldPath = item.path;
		item.path = path;
		if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			new FileDeleter(success -> {
				if (deleteCallback != null) {
					deleteCallback.onDeleteResult(uri, oldPath, success);
				}
			}).execute(oldPath);
		}
	}

	public String getCacheDir() {
		return cacheDir;
	}

	/** A fresh whole path in the cache folder, named after the uri's file. */
	public String newPath(String uri) {
		String name = Integer.toHexString(uri.hashCode()) + Long.toHexString(System.currentTimeMillis());
		return new File(getCacheDir(), name + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	/** The other map's entries are added, replacing this map's entries for the same uri. */
	public void mergeFrom(AudioCacheMap map) {
		synchronized (map.items) {
			items.putAll(map.items);
		}
	}
}
