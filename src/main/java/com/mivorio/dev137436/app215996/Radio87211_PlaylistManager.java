/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static isExpanding-style queries
 * can read progress from any component. The loaded or expanded playlist is kept in the static
 * _curPlaylist, which EXPAND and SAVE read. A LOAD or a setCurrentPlaylist call must therefore
 * come first. A CANCEL intent is caught in onStartCommand on the main thread, and it reaches the
 * running loader or expander through volatile fields.
 */
package com.mivorio.dev137436.app215996;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev137436.app215996.PlaylistStatus.*;

public class Radio87211_PlaylistManager extends IntentService {
	/**
	 * Set by a CANCEL intent and never cleared, so it stays set for the life of this service
	 * instance. EXPAND checks it before starting, and LOAD checks it after loading.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus _status = UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds whichever loader ran last: a reading one from loadPlaylist or a writing one from
	 * savePlaylist. Cancellation and onDestroy therefore act on the current job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist _curPlaylist;

	/**
	 * Builds a LOAD intent with a max age of 0. That turns off the freshness check in
	 * loadPlaylist, so a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.LOAD", null, context, Radio87211_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return _curPlaylist;
	}

	static void setCurrentPlaylist(Playlist list) {
		_curPlaylist = list;
	}

	/**
	 * Reads the status last committed by setStatus. The value is written with name(), so valueOf
	 * maps it back. UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == EXPANDING;	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	public Radio87211_PlaylistManager() { super("Radio87211_PlaylistManager"); }

 	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null ) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while onHandleIntent is still busy. The CANCEL intent is still passed to super, and
			// later it matches no branch in onHandleIntent.
			if ("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Don't cancel saves.
		if (_status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles LOAD, EXPAND and SAVE on the worker thread in the order they arrive. Any other
	 * action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// ok stays false only when the filename is null or empty, which falls through to
				// the ERROR_LOADING broadcast below.
				boolean ok = false;
				if ("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(LOADING);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME");
					// When the extra is missing, the max age defaults to 24 hours (86,400,000 ms).
					// createLoadIntent always sends 0 instead.
					long maxAge = intent.getLongExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
					if (filename != null && !"".equals(filename)) {
						Playlist playlist = loadPlaylist(filename, maxAge);
						// Cancellation is checked before the result. A playlist read just before
						// the cancel is dropped and reported as CANCELLED_LOADING.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							ok = true;
							setStatus(CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if (playlist != null) {
							if (playlist != null) {
								ok = true;
								Intent result = new Intent();
								result.setAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers can fetch the playlist
								// through getCurrentPlaylist as soon as the broadcast arrives.
								_curPlaylist = playlist;
								result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", filename);
								result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(result);
							}
						} else {
							// A null playlist without an exception means NOT_FOUND, STALE or a
							// failed loader; the status name travels in the broadcast so
							// receivers can tell these apart.
							ok = true;
							Intent result = new Intent();
							result.setAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.STATUS", _status.name());
							result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(result);
						}
					}
					if (!ok) {
						setStatus(ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else if ("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(EXPANDING);
					Playlist playlist = _curPlaylist;
					if (playlist != null) {
						String _id = playlist.id;
						// Each resource ID defaults to 0 when its extra is absent.
						int resId = intent.getIntExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILES_RES_ID", 0);
						int resIdTitles = intent.getIntExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.TITLES_RES_ID", 0);
						int resIdDesc = intent.getIntExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int resIdTypes = intent.getIntExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String filename = intent.getStringExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME");
						// "".equals(null) is false, so a missing filename with the flag set still
						// asks to save. savePlaylist then reports ERROR_SAVING.
						boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						Playlist list;
						if (cancelled) {
							setStatus(CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							list = null;
							return;
						} else {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(resId);
									String[] titles = resources.getStringArray(resIdTitles);
									String[] descriptions = resources.getStringArray(resIdDesc);
									String[] trackTypes = resources.getStringArray(resIdTypes);
									expander.description = playlist.description;
									expander.languageCode = playlist.languageCode;
									expander.countryCode = playlist.countryCode;
									expander.packageName = playlist.packageName;
									list = expander.expand(files, titles, descriptions, trackTypes).build();
								} else
									list = null;
							} else
								list = null;
						}

						// A cancel that arrives during expand takes precedence over any list it
						// produced, and that list is discarded.
						if (expander != null && expander.isCancelled()) {
							setStatus(CANCELLED_EXPANDING);
							broadcastError(null, _id);
							return;
						}

						if (list != null) {
							setStatus(EXPANDED);
							// The expanded list is passed here, not the source playlist.
							AudioService.onPlaylistExpanded(list);
							if (list != null) {
								Intent result = new Intent();
								result.setAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded list replaces the current playlist, so a later SAVE
								// writes the expanded form.
								_curPlaylist = list;
								result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.PLAYLIST_ID", list.id);
								broadcastManager.sendBroadcast(result);
							}
							// Saving moves the status on from EXPANDED to SAVING, and then to
							// SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(list, filename);
							}
						}
						else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, _id);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if ("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.SAVE".equals(action)) {
					setStatus(SAVING);
					// Uses whatever _curPlaylist holds at this moment. A null playlist or filename
					// ends in ERROR_SAVING.
					savePlaylist(_curPlaylist, intent.getStringExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME"));
				}
			}
		}
	}

	/**
	 * Returns the parsed playlist only when three things hold: the file opens, the loader is
	 * neither cancelled nor failed, and the age check passes. Otherwise it returns null, and the
	 * status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured against the moment the request began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// Only a loader that is neither cancelled nor failed goes on to the freshness
				// check and parsing.
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					boolean ok = true;
					// Example: with maxAge 3,600,000 and a timestamp 5,000,000 ms old, the result
					// is STALE. A future timestamp makes age negative, which is also STALE. A
					// maxAge of 0 or less accepts any age.
					if (maxAge > 0) ok = age >= 0 && age <= maxAge;
					if (ok) {
						playlist = loader.read(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(STALE);
				}
			} catch (FileNotFoundException nf) {
				playlist = null;
				setStatus(NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		// When the loader was cancelled or failed, no status is set here, so the status is still
		// LOADING when null is returned.
		return playlist;
	}

	/**
	 * Writes the playlist through a fresh loader and broadcasts either PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename!=null && !"".equals(filename)) {
			setStatus(SAVING);
			// Replacing the field lets onDestroy see this write. Because the status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(SAVED);
					Intent result = new Intent();
					result.setAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(result);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status name is always sent. Filename and playlist ID are added only when given, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.STATUS", _status.name());
		if (filename!=null) result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) result.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(result);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first, for onDestroy and for broadcasts sent by this instance, and
		// then preferences are updated.
		_status = status;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager", Context.MODE_PRIVATE);
		if ( preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
}
