package com.mivorio.dev137436.app215996;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with a current index that moveNext and movePrevious move by the list's
 * order and repeat. Built by a PlaylistExpander from the screen's resource arrays, saved and read
 * back as JSON by a PlaylistLoader.
 */
public class Playlist {

	public enum Order { SEQUENTIAL, SHUFFLE }

	public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

	/** AUTOMATIC: the player moves on by itself at the end of a track; MANUAL: it stops there. */
	public enum ExpandMode { AUTOMATIC, MANUAL }

	/** Who moves: the user (MANUAL) or the end of a track (AUTOMATIC). */
	public enum Advance { MANUAL, AUTOMATIC }

	private static Random random;

	public String id;
	/** The key the list is kept under; see PlaylistExpander.storageKey. */
	public String name;
	/** The assets folder that the list's asset entries are found in. */
	public String folder;
	public String description;
	public String languageCode;
	public String countryCode;
	public String packageName;
	public Order order = Order.SEQUENTIAL;
	public Repeat repeat = Repeat.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The shuffled order of the indexes, made when first needed in SHUFFLE order. */
	private List<Integer> shuffled;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** Makes the random source that shuffling draws from. */
	static synchronized void init() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Whether the list named by the resource arrays has a `playlist` entry, which has to be
	 * expanded (through the screen's manager) before it can be shown.
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same id. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same places, at the same track. */
	public boolean sameAs(Playlist other) {
		if (other == null || other.items.size() != items.size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next track of the order. Past the last one a MANUAL move and ALL_TRACKS start
	 * the order again; an AUTOMATIC move with repeat OFF stays and answers false. An AUTOMATIC move
	 * with ONE_TRACK stays on the current track.
	 */
	public boolean moveNext(Advance advance) {
		if (items.isEmpty()) {
			return false;
		}
		if (advance == Advance.AUTOMATIC && repeat == Repeat.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> sequence = sequence();
		int position = sequence.indexOf(currentIndex) + 1;
		if (position >= sequence.size()) {
			if (advance == Advance.AUTOMATIC && repeat == Repeat.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/** Moves to the track before the current one in the order; before the first comes the last. */
	public boolean movePrevious() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> sequence = sequence();
		int position = sequence.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = sequence.size() - 1;
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/**
	 * The indexes in playing order. A shuffle starts from the current track, so that moving on
	 * visits every other track once before the order ends.
	 */
	private List<Integer> sequence() {
		List<Integer> sequence = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		if (order != Order.SHUFFLE) {
			shuffled = null;
			return sequence;
		}
		if (shuffled == null || shuffled.size() != items.size()) {
			init();
			Collections.shuffle(sequence, random);
			if (isValidIndex(currentIndex)) {
				sequence.remove((Integer) currentIndex);
				sequence.add(0, currentIndex);
			}
			shuffled = sequence;
		}
		return shuffled;
	}

	/**
	 * Builds a playlist from the screen's four parallel resource arrays (files, titles,
	 * descriptions, types). An entry of type `playlist` lists several files separated by '|', with
	 * titles and descriptions separated the same way; it becomes one item per file, an asset when
	 * the file has no scheme and a remote file when it has one.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		/** The key the list is kept under; it also names the assets folder of its tracks. */
		public String storageKey;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public Order order = Order.SEQUENTIAL;
		public Repeat repeat = Repeat.OFF;
		public String playlistId;
		public String description;
		public String languageCode;
		public String countryCode;
		public String packageName;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String playlistId, String storageKey) {
			this.playlistId = playlistId;
			this.storageKey = storageKey;
		}

		public PlaylistExpander setResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				String title = i < titles.length ? titles[i] : "";
				String description = i < descriptions.length ? descriptions[i] : "";
				AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : "");
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(title, files[i].trim(), description, type));
					continue;
				}
				String[] entryFiles = files[i].split("\\|");
				String[] entryTitles = title.split("\\|");
				String[] entryDescriptions = description.split("\\|");
				for (int j = 0; j < entryFiles.length; j++) {
					String file = entryFiles[j].trim();
					if (file.length() > 0) {
						items.add(new AudioItem(
								(j < entryTitles.length ? entryTitles[j] : entryTitles[0]).trim(),
								file,
								(j < entryDescriptions.length ? entryDescriptions[j] : entryDescriptions[0]).trim(),
								file.contains("://") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
					}
				}
			}
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = playlistId;
			playlist.name = storageKey;
			playlist.folder = storageKey;
			playlist.description = description;
			playlist.languageCode = languageCode;
			playlist.countryCode = countryCode;
			playlist.packageName = packageName;
			playlist.order = order;
			playlist.repeat = repeat;
			playlist.expandMode = expandMode;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Writes a playlist as JSON to a file of the app's files, and reads it back: open finds the
	 * file and takes its time as timestamp, read parses it.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** The time the opened file was last written, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private File file;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void open(Context context, String name) throws FileNotFoundException {
			if (state == LoadState.PENDING) {
				state = LoadState.RUNNING;
			}
			file = context.getFileStreamPath(name);
			if (!file.isFile()) {
				state = LoadState.ERROR;
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
		}

		/** Parses the opened file; a cancel while it runs leaves the items read so far. */
		public Playlist read(Context context) throws IOException {
			try (InputStream in = new FileInputStream(file)) {
				JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length() && state != LoadState.CANCELLED; i++) {
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem(object.optString("title"), object.optString("uri"),
							object.optString("description"),
							AudioItem.TrackType.valueOf(object.getString("trackType")));
					item.artist = object.optString("artist", null);
					item.album = object.optString("album", null);
					item.year = object.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				result.description = json.optString("description", null);
				result.languageCode = json.optString("languageCode", null);
				result.countryCode = json.optString("countryCode", null);
				result.packageName = json.optString("packageName", null);
				result.order = Order.valueOf(json.getString("order"));
				result.repeat = Repeat.valueOf(json.getString("repeat"));
				result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				result.currentIndex = json.getInt("currentIndex");
				if (state == LoadState.RUNNING) {
					state = LoadState.DONE;
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			}
		}

		public void write(Context context, String name) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("uri", item.uri)
							.put("description", item.description).put("trackType", item.trackType.name()));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("description", playlist.description)
						.put("languageCode", playlist.languageCode).put("countryCode", playlist.countryCode)
						.put("packageName", playlist.packageName).put("order", playlist.order.name())
						.put("repeat", playlist.repeat.name()).put("expandMode", playlist.expandMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", array);
				try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoadState.DONE;
			} catch (JSONException | IOException e) {
				state = LoadState.ERROR;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoadState.ERROR;
		}
	}
}
