/*
 * A TextView that always reports itself focused and ignores focus losses. This keeps
 * focus-dependent TextView behaviour, such as marquee scrolling, running without real focus.
 */
package com.mivorio.dev137436.app215996;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView( Context context) {
		super(context);
	}

	public ScrollingTextView( Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView( Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged( boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gains reach TextView. A loss is dropped, so the view never stops acting
		// focused; window focus is treated the same way below.
		if ( focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged( boolean hasWindowFocus) {
		if ( hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
