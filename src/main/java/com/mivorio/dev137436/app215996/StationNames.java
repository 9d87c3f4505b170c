package com.mivorio.dev137436.app215996;

import android.content.Context;

/**
 * The station name that share texts fall back to: the app's own label.
 */
public final class StationNames {
	private StationNames() {
	}

	/**
	 * The string resource id of the name, which the screens keep and later hand to getName.
	 */
	public static int getNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int nameId) {
		return context.getString(nameId);
	}
}
