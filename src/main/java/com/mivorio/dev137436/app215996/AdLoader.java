/*
 * A STAND-IN for the ad service: ads are not rebuilt. It loads nothing and leaves the screens' ad
 * container empty and hidden.
 */
package com.mivorio.dev137436.app215996;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class AdLoader {
	private AdLoader() {
	}

	public static void loadInto(Activity activity, ViewGroup container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void resume() {
	}
}
