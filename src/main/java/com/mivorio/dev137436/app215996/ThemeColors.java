package com.mivorio.dev137436.app215996;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the toolbar and the player controls, read from the theme named by a theme
 * attribute (the screens use toolbar_theme).
 */
public final class ThemeColors {
	/** Text on a dark colour: white at 87%. */
	static final int TEXT_ON_DARK = 0xdfffffff;
	/** Text on a light colour: black at 87%. */
	static final int TEXT_ON_LIGHT = 0xde000000;

	private ThemeColors() {
	}

	/**
	 * The style resource the context's theme gives for the attribute, or 0 when it has none.
	 */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * colorPrimary of the context's theme with the style laid over it, so a style that does not
	 * set it falls back to the app theme's.
	 */
	public static int getPrimaryColor(Context context, int styleResId) {
		TypedValue value = new TypedValue();
		new ContextThemeWrapper(context, styleResId).getTheme()
				.resolveAttribute(R.attr.colorPrimary, value, true);
		return value.data;
	}

	/**
	 * A text colour that reads well on the background: light text on dark colours, dark on light.
	 */
	public static int getTextColorOn(int background) {
		return ColorUtils.calculateLuminance(background | 0xff000000) < 0.5 ? TEXT_ON_DARK : TEXT_ON_LIGHT;
	}

	/**
	 * A quieter companion of the text colour for secondary details: the text colour moved a
	 * third of the way toward the background.
	 */
	public static int getSecondaryColor(int background, int textColor) {
		return ColorUtils.blendARGB(textColor, background, 0.33f);
	}
}
