/*
 * Robolectric tests of app pieces: the MivorioActivity base class through the minimal TestScreen,
 * TimeFormatter, BlinkTimer, AudioListAdapter rows, and SetRingtoneService saving a downloaded
 * sound as the default ringtone, notification or alarm. Work the code posts to the main thread
 * (the delayed ad load, timer ticks, list layout, local broadcasts) only happens once a test idles
 * the main looper, so each assertion on it follows an idle call. The ringtone test serves its
 * sound from a local HttpServer and collects the service's answers through a LocalBroadcastManager
 * receiver.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
	/** A screen as small as can be, recording what the base class asks of it. */
	public static class TestScreen extends MivorioActivity {
		/**
		 * Static because Robolectric constructs the activity itself; the value survives between
		 * tests, so each test that builds a TestScreen sets it first.
		 */
		static String[] parents = {};
		boolean created;
		int swatchColor;
		int swatchTextColor;
		/**
		 * Records whether onCreate had already finished when the base class delivered the toolbar
		 * colours.
		 */
		boolean swatchAfterCreate;
		/**
		 * Counts onDelayedAdLoad calls so a test can check the base class loads ads exactly once.
		 */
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
		// With only its own class declared as parent, the screen must show no up arrow.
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
		// The delayed ad load is posted to the main looper; it runs only when the looper is idled,
		// and must run exactly once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, screen.adLoads);
	}

	@Test
	public void upArrowOnlyWhenAParentScreenIsDeclared() {
		// Home is declared as parent but not yet known to the package manager, so the first screen
		// shows no up arrow.
		TestScreen.parents = new String[]{ "com.mivorio.dev137436.app215996.Home" };
		TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// Registering Home makes the declared parent resolvable; a newly built screen then shows
		// the up arrow, while the earlier one is not rechecked.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(
				new ComponentName(screen, "com.mivorio.dev137436.app215996.Home"));
		screen = Robolectric.buildActivity(TestScreen.class).setup().get();
		assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void timeIsMinutesAndTwoDigitSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 9999 ms gives 9 whole seconds: the fraction is dropped, not rounded up to 0:10.
		assertEquals("0:09", TimeFormatter.format(9999));
		assertEquals("1:05", TimeFormatter.format(65000));
		// 3725000 ms is 62 min 5 s; minutes are not carried over into hours.
		assertEquals("62:05", TimeFormatter.format(3725000));
	}

	@Test
	public void blinkTimerTicksUntilStopped() {
		final int[] ticks = { 0 };
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override public void run() { ticks[0]++; }
		});
		timer.start();
		// A second start must restart the same loop; two loops would roughly double the tick count
		// below.
		timer.start(); // a restart, not a second loop
		// Advancing the main looper clock by 1200 ms must yield exactly three ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(3, ticks[0]);
		timer.stop();
		// After stop, another 2000 ms of looper time adds no ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks[0]);
	}

	@Test
	public void adapterRowsMarkTheCurrentTrackAndPassOnTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The first row has a description and the second an empty one, so both description states
		// are checked.
		Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(
				new AudioItem("One", "http://127.0.0.1/one", "The first", AudioItem.TrackType.LIVE),
				new AudioItem("Two", "http://127.0.0.1/two.mp3", "", AudioItem.TrackType.REMOTE))));
		// Index 1 is current and paused, so only the second row is activated and shows its state
		// icon.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Paused;
		// -2 starts the records away from every position, including -1 (RecyclerView.NO_POSITION),
		// so a missing callback cannot pass.
		final int[] tapped = { -2 };
		final int[] menuFor = { -2 };
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new AudioListAdapter(activity, p -> tapped[0] = p, (menu, p) -> menuFor[0] = p,
				playlist, R.layout.audio_list_row_radio17084));
		activity.setContentView(list);
		// RecyclerView lays out its children only after the main looper runs, so getChildAt would
		// return null without this.
		shadowOf(Looper.getMainLooper()).idle();

		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		assertEquals(2, list.getChildCount());
		assertEquals("One", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("The first", ((TextView) first.findViewById(R.id.description)).getText().toString());
		// An empty description hides its view entirely (GONE) instead of showing a blank line.
		assertEquals(View.GONE, second.findViewById(R.id.description).getVisibility());
		assertFalse(first.isActivated());
		// The state icon of a row that is not current is INVISIBLE, so it still takes its space in
		// the row.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.state_icon).getVisibility());
		assertTrue(second.isActivated());
		assertEquals(View.VISIBLE, second.findViewById(R.id.state_icon).getVisibility());

		second.performClick();
		assertEquals(1, tapped[0]);
		first.performLongClick();
		assertEquals(0, menuFor[0]);
	}

	@Test
	public void setRingtoneServiceSetsEachKindOfSoundButNotALiveStream() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final byte[] tone = "ID3 a short tone".getBytes("UTF-8");
		// Port 0 lets the system pick a free port, read back at 248.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.sendResponseHeaders(200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		final List<String> answers = new ArrayList<>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) { answers.add(intent.getAction()); }
		}, new IntentFilter(SetRingtoneService.RINGTONE_SET) {{ addAction(SetRingtoneService.ERROR); }});
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
			int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
			String[] kinds = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
					MediaStore.Audio.AudioColumns.IS_ALARM };
			// For each type, the new default sound must hold exactly the served bytes and carry a
			// 1 in only its own column; for the notification pass (i = 1) the row must read 0, 1,
			// 0.
			for (int i = 0; i < 3; i++) {
				setSound(new AudioItem("Tone", url, "", AudioItem.TrackType.REMOTE), types[i]);
				// remove(0) takes each answer as it comes, so any extra broadcast would be left in
				// the list and fail the check at 266.
				assertEquals(SetRingtoneService.RINGTONE_SET, answers.remove(0));
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
				try (InputStream in = context.getContentResolver().openInputStream(uri);
						Cursor row = context.getContentResolver().query(uri, kinds, null, null, null)) {
					assertArrayEquals(tone, readAll(in));
					assertTrue(row.moveToFirst());
					for (int k = 0; k < 3; k++) {
						assertEquals(k == i ? 1 : 0, row.getInt(k));
					}
				}
			}
			// A LIVE item is refused: the only answer must be ERROR, and no sound is saved for the
			// alarm.
			setSound(new AudioItem("Live", "http://127.0.0.1:1/live", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);
			assertEquals(Arrays.asList(SetRingtoneService.ERROR), answers);
		} finally {
			server.stop(0);
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Reads byte by byte until read() returns -1 at end of stream.
		for (int b; (b = in.read()) != -1; ) {
			out.write(b);
		}
		return out.toByteArray();
	}

	private static void setSound(AudioItem item, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// onHandleIntent is called directly, so the service's work runs synchronously on the test
		// thread; the idle afterwards delivers the local broadcasts it sent.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
