/*
 * Paints a drawable from style attributes over the strips of the view that the system window
 * insets cover, on top of the linear layout's children. fitSystemWindows stores a copy of the
 * insets and enables drawing once a drawable exists. draw then paints the top, bottom, left and
 * right strips. The drawable's callback is attached only while the view is in a window.
 */
package com.mivorio.dev137436.app215996;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Read from the first attribute of the ScrimInsetsFrameLayout styleable, the same one the
	 * frame variant uses. It is null when unset, which keeps drawing off.
	 */
	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();
	/**
	 * Null until fitSystemWindows runs, so draw paints no scrim before then.
	 */
	private Rect systemInsets;

	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrim(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrim(context, attrs, defStyle);
	}

	private void initScrim(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if ( a == null) return;

		scrimDrawable = a.getDrawable(0);
		a.recycle();
		// Drawing starts disabled. fitSystemWindows enables it once insets arrive, if a drawable
		// exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// The scrim is painted after the children so it covers them. Example: width 720, height
		// 1280, top 50, bottom 96, left 0, right 0. This gives a top strip from y 0 to 50, a
		// bottom strip from 1184 to 1280, and zero-width side strips.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (systemInsets != null && scrimDrawable != null) {
			int saved = canvas.save();
			// Offsetting by the scroll position keeps the strips fixed to the visible area while
			// the content scrolls.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, systemInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#fitSystemWindows(android.graphics.Rect)}
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied so later changes to the caller's Rect do not move the strips.
		// super is not called, so no padding is applied, and returning true marks the insets as
		// consumed.
		systemInsets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The callback lets a changing drawable invalidate this view. It is cleared on detach so
		// the drawable keeps no reference to a detached view.
		if (scrimDrawable != null) scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null)  scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
	}
}
