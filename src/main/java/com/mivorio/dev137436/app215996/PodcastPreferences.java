package com.mivorio.dev137436.app215996;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
	static final String STREAM_TYPE = "stream_type";

	private PodcastPreferences() {
	}

	/**
	 * The saved StreamType by name; STREAM when none is saved.
	 */
	public static StreamType getStreamType(Context context) {
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(STREAM_TYPE, StreamType.STREAM.name()));
	}
}
