package com.mivorio.dev137436.app215996;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its type is the entry of the screen's track_types array for it.
 */
public class AudioItem implements Parcelable {

	/** The values of the track_types arrays, in lower case: live, remote, asset, playlist. */
	public enum TrackType {
		/** A live stream, played from its uri. */
		LIVE,
		/** A file on a server, played from its uri; it can be downloaded into the cache. */
		REMOTE,
		/** A file packaged in the app's assets, under the playlist's folder. */
		ASSET,
		/** An entry that lists several files, separated by '|'; expanding makes one item of each. */
		PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/** An unknown or missing type reads as a remote file. */
		static TrackType parse(String type) {
			try {
				return valueOf(type.trim().toUpperCase(Locale.ROOT));
			} catch (RuntimeException e) {
				return REMOTE;
			}
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public TrackType trackType;

	public AudioItem(String title, String uri, String description, TrackType trackType) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.REMOTE);
	}

	/** True when the item has a uri that others can open, which an asset's path is not. */
	public boolean hasPublicUrl() {
		return uri != null && uri.length() > 0 && !isAsset();
	}

	public boolean isCacheable() {
		return trackType == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** The same track: same uri, title and type. */
	public boolean matches(AudioItem other) {
		return other != null && eq(uri, other.uri) && eq(title, other.title) && trackType == other.trackType;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), null, null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
