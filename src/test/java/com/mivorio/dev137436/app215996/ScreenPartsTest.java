package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
	/** A screen as small as can be, recording what the base class asks of it. */
	public static class TestScreen extends MivorioActivity {
		static String[] parents = {};
		boolean created;
		int swatchColor;
		int swatchTextColor;
		boolean swatchAfterCreate;
		int adLoads;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Radio17084_activity_title);
			created = true;
		}

		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected boolean isParentReachable() { return new Helper().canReachParent(this, "material"); }
		@Override public String[] getParentClassNamesArray() { return parents; }
		@Override protected void onToolbarSwatchReady(int color, int textColor) {
			swatchAfterCreate = created;
			swatchColor = color;
			swatchTextColor = textColor;
		}
		@Override public void onDelayedAdLoad() { adLoads++; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected String getActivityTypeForAnalytics() { return ""; }
	}

	@Test
	public void screenGetsToolbarColoursAndDelayedAdLoad() {
		TestScreen.parents = new String[]{ TestScreen.class.getName() }; // itself is no parent
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.Radio17084_activity_title), toolbar.getTitle().toString());
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// The toolbar theme's colour (the dark primary of AppTheme) with light text, handed over
		// once the screen's own onCreate is done
		assertTrue(screen.swatchAfterCreate);
		assertEquals(0xff212121, screen.swatchColor);
		assertEquals(ThemeColors.TEXT_ON_DARK, screen.swatchTextColor);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, screen.adLoads);
	}

	@Test
	public void upArrowOnlyWhenAParentScreenIsDeclared() {
		TestScreen.parents = new String[]{ "com.mivorio.dev137436.app215996.Home" };
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(
				new ComponentName(screen, "com.mivorio.dev137436.app215996.Home"));
		screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void timeIsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:09", TimeFormatter.format(9999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("62:05", TimeFormatter.format(3725000));
	}

	@Test
	public void blinkTimerTicksUntilStopped() {
		final int[] ticks = { 0 };
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override public void run() { ticks[0]++; }
		});
		timer.start();
		timer.start(); // a restart, not a second loop
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(3, ticks[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks[0]);
	}
}
