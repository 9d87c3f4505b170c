package com.mivorio.dev137436.app215996;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;

/**
 * The base of the app's screens. onCreate lays out the screen through its setContentView(), puts
 * up the support Toolbar (R.id.toolbar) when isToolbarEnabled(), with the up arrow when
 * isParentReachable(). Once the screen's own onCreate is done, onToolbarSwatchReady receives the
 * toolbar theme's colour and the text colour that goes on it, and after that, once the screen is
 * up, onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// The Toolbar takes the place of the theme's own action bar
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * Runs after the screen's onCreate, when its views (the inflated controls too) are in place.
	 * Without a toolbar theme both colours are -1.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int color = -1;
		int textColor = -1;
		int themeResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			color = ThemeColors.getPrimaryColor(this, themeResId);
			textColor = ThemeColors.getTextColorOn(color);
		}
		onToolbarSwatchReady(color, textColor);
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Up leads back to the screen this one was opened from.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Where the screens' menus meet the items all screens share; this app has none to add, so
	 * the inflater and the flag are not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once the screen is up, after the toolbar colours; screens load their ads here.
	 */
	public void onDelayedAdLoad() {
	}

	/** Lays the screen out, with setContentView(int). */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** The class names of the screens up may lead to; see Helper.canReachParent. */
	public abstract String[] getParentClassNamesArray();

	/**
	 * The toolbar theme's colour and the text colour for it, each -1 when not known.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	// Hooks the screens answer for analytics and window colouring, which this app does not
	// rebuild; the base asks none of them.
	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
