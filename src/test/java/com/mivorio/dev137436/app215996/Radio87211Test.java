/*
 * Tests the Radio87211 screen, whose list is built at once from the resource arrays, with no
 * PlaylistManager file and no started service. open() binds AudioService through Host, sets up the
 * activity and runs host work before each test. Tests tap rows and buttons or pick menu and
 * context items, then check both the service's state and the views. trackInfo polls currentTask
 * until the look-up clears. The last test pairs a StationServer with an HttpServer answering 404,
 * counting how often statistics are fetched.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StationServer;

/** The Radio87211 screen: its list built at once from the arrays, playback, options menu, track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio87211Test {
	private final Host host = new Host();
	private AudioService service;
	private Radio87211 screen;
	private RecyclerView list;

	@Before
	public void open() throws Exception {
		// The service is bound before the activity is built, so the screen binds to this instance.
		service = host.bindable(AudioService.class);
		screen = Robolectric.buildActivity(Radio87211.class).setup().get();
		host.run();
		list = screen.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private AudioItem item(int position) {
		// Returns the adapter's own object, so changing its uri changes what the screen looks up.
		return ((AudioListAdapter) list.getAdapter()).getItem(position);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// INVISIBLE and GONE both count as not shown.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void opensWithItsStationsBuiltAtOnceFromTheArrays() {
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Loopback FM", item(0).title);
		assertTrue(item(0).trackType.isLive());
		assertEquals("http://localhost:8017/files/evening.mp3", item(2).uri);
		// setup() has already laid out the rows, so child 1 exists.
		assertEquals("Morning Hum", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		// Neither the manager's saved file nor a started service appears.
		assertFalse("not through the manager", new File(host.app.getFilesDir(), "Radio87211_playlist.json").exists());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aTapPlaysTheRowAndPauseAndStopFollow() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Each of the three URIs gets a 60000 ms duration and a 10 ms preparation delay. The
			// 20 ms idles below outlast that delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(i).uri), new ShadowMediaPlayer.MediaInfo(60000, 10));
		}
		list.getChildAt(1).performClick();
		host.run();
		idleFor(20);
		assertTrue(service.isPlaying());
		assertEquals("Morning Hum", service.getCurrentItem().title);
		assertEquals("Morning Hum", text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		idleFor(2000);
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		boolean blinked = false;
		// Up to four 500 ms steps look for one moment where the time is hidden, whatever phase the
		// blink starts in.
		for (int i = 0; i < 4 && !blinked; i++) {
			idleFor(500);
			blinked = !shown(R.id.time_current);
		}
		assertTrue("the paused time blinks", blinked);

		click(R.id.play);
		idleFor(20);
		assertTrue(service.isPlaying());
		assertTrue(shown(R.id.time_current));
		click(R.id.stop);
		assertFalse(service.isActive());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void theOptionsMenuSetsRepeatAndShuffleKeptAcrossOpeningsAndStops() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(0).uri), new ShadowMediaPlayer.MediaInfo(60000, 10));
		// The adapter callback is called directly instead of clicking a row.
		screen.onItemClick(0);
		host.run();
		idleFor(20);
		assertTrue(service.isPlaying());
		Playlist playing = service.getPlaylist();
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev137436.app215996.AudioActivity", 0);

		// clickMenuItem returns true when the screen handles the item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.Repeat.ALL_TRACKS, playing.repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.Repeat.ONE_TRACK, playing.repeat);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.Order.SHUFFLE, playing.order);
		assertEquals(Playlist.Order.SHUFFLE, service.getPlaylistMode());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// The saved shuffle is where the next opening's list starts from
		Field own = Radio87211.class.getDeclaredField("playlist");
		own.setAccessible(true);
		// A screen that is only created already reads SHUFFLE from the preferences into its own
		// playlist.
		assertEquals(Playlist.Order.SHUFFLE, ((Playlist) own.get(Robolectric.buildActivity(Radio87211.class).create().get())).order);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.Order.SEQUENTIAL, service.getPlaylistMode());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// The menu's stop ends the service and resets the time to 0:00.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.run();
		assertFalse(service.isActive());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void theShuffleAndRepeatIndicatorsStepOnFromTheCurrentMode() throws Exception {
		Field own = Radio87211.class.getDeclaredField("playlist");
		own.setAccessible(true);
		// The screen's own playlist, read through reflection, is the one the indicators are
		// checked against.
		Radio17084Test.assertIndicatorsStepOnFromTheCurrentMode(screen, screen, (Playlist) own.get(screen));
	}

	/** Asks for a row's track info as the context menu does, and waits for the look-up to answer. */
	private Dialog trackInfo(int position) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it (Android: at every show)
		screen.removeDialog(Radio87211.DIALOG_ID_TRACK_INFO);
		// The menu item's id carries the row position. The group id is set as the screen's context
		// items use it.
		RoboMenuItem menuItem = new RoboMenuItem(position);
		menuItem.setGroupId(6);
		assertTrue(screen.onContextItemSelected(menuItem));
		// The loop sleeps 10 ms and idles the main looper until currentTask clears or 20 s pass. A
		// last idle then shows the dialog.
		for (long end = System.currentTimeMillis() + 20000; screen.currentTask != null && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			Host.idle();
		}
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String row(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoForALiveStationAFileAndAStationWhoseStatisticsCannotBeRead() throws Exception {
		StationServer station = StationServer.start(0);
		// On a free loopback port, every request is counted and answered 404 with no body.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger asked = new AtomicInteger();
		broken.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		broken.start();
		try (InputStream listening = new URL("http://localhost:" + station.port() + "/stream").openStream()) {
			// An open connection that reads 4 bytes makes the station count one listener.
			assertTrue(listening.read(new byte[4]) > 0);
			item(0).uri = "http://localhost:" + station.port() + "/stream";
			Dialog dialog = trackInfo(0);
			assertTrue(dialog.isShowing());
			assertEquals("Loopback FM\n\nLoopback FM - Silence, live", row(dialog, R.id.title_text));
			assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps",
					row(dialog, R.id.shoutcast_text));
			// A live station has no artist row.
			assertNull(row(dialog, R.id.artist_text));

			String file = item(1).uri;
			ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Loopbacks");
			ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Localhost Sessions");
			ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
			dialog = trackInfo(1);
			assertEquals("Morning Hum", row(dialog, R.id.title_text));
			assertEquals("The Loopbacks", row(dialog, R.id.artist_text));
			assertEquals("Localhost Sessions", row(dialog, R.id.album_text));
			assertEquals("2015", row(dialog, R.id.year_text));
			assertNull(row(dialog, R.id.shoutcast_text));
			// Without a tagged title the item's own title stays, and the description comes from
			// the item.
			assertEquals("A recorded show from the station server.", row(dialog, R.id.description_text));

			// Statistics that cannot be read: the item's own title and description, and not asked again
			item(0).uri = "http://localhost:" + broken.getAddress().getPort() + "/stream";
			// Two requests to the 404 server both fall back to the item's words. The count staying
			// at 1 shows the second request never reached the server.
			for (int i = 0; i < 2; i++) {
				dialog = trackInfo(0);
				assertTrue(dialog.isShowing());
				assertEquals("Loopback FM", row(dialog, R.id.title_text));
				assertNull(row(dialog, R.id.shoutcast_text));
				assertEquals("The live stream of the station server on this machine.", row(dialog, R.id.description_text));
				assertEquals(1, asked.get());
			}
			dialog.dismiss();

			// A file of which nothing can be read
			ShadowToast.reset();
			// Item 2 has no registered metadata, so the look-up fails. A toast appears, and the
			// progress dialog is gone.
			trackInfo(2);
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getDialogById(Radio87211.DIALOG_ID_GETTING_TRACK_INFO));
		} finally {
			// Both servers are stopped even when an assertion fails.
			station.stop();
			broken.stop(0);
		}
	}
}
