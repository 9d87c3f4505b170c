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
		return ((AudioListAdapter) list.getAdapter()).getItem(position);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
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
		assertEquals("Morning Hum", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertFalse("not through the manager", new File(host.app.getFilesDir(), "Radio87211_playlist.json").exists());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aTapPlaysTheRowAndPauseAndStopFollow() throws Exception {
		for (int i = 0; i < 3; i++) {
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
		screen.onItemClick(0);
		host.run();
		idleFor(20);
		assertTrue(service.isPlaying());
		Playlist playing = service.getPlaylist();
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev137436.app215996.AudioActivity", 0);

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
		assertEquals(Playlist.Order.SHUFFLE, ((Playlist) own.get(Robolectric.buildActivity(Radio87211.class).create().get())).order);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.Order.SEQUENTIAL, service.getPlaylistMode());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.run();
		assertFalse(service.isActive());
		assertEquals("0:00", text(R.id.time_current));
	}
}
