package com.mivorio.dev137436.app215996;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Decides whether a screen shows the up arrow in its toolbar.
 */
public class Helper {
	/**
	 * True when one of the screen's parent class names (getParentClassNamesArray) is another
	 * activity declared by this app, so there is a screen for up to lead to. The style names the
	 * screen's look ("material"); the answer rests on the parent names alone.
	 */
	public boolean canReachParent(MivorioActivity activity, String style) {
		for (String name : activity.getParentClassNamesArray()) {
			if (name.equals(activity.getClass().getName())) {
				continue;
			}
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// Not a screen of this app
			}
		}
		return false;
	}
}
