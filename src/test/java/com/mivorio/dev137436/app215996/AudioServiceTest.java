/*
 * Exercises AudioService on Robolectric's shadow MediaPlayer. setUp builds a three-item playlist,
 * gives each uri a fixed duration so the shadow player can prepare and finish it, records
 * STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts into states and texts, and gets the
 * service through its binder. send delivers control intents through onStartCommand and advances
 * the paused main looper a little; finishTrack advances it past a track's length. Tests check
 * state, current item and broadcasts across play, pause, skip, stop, automatic advance, and a PLAY
 * that first needs another playlist loaded.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService plays a playlist through the shadow MediaPlayer that stands in for the device. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String EXTRA = "com.mivorio.dev137436.app215996.extra.";
	static final String BROADCAST = "com.mivorio.dev137436.app215996.broadcast.";
	/**
	 * Each track's length in milliseconds as the shadow player reports it; finishTrack advances
	 * the clock by exactly this much.
	 */
	static final int DURATION = 5000;

	Application app;
	AudioService service;
	Playlist playlist;
	final List<String> states = new ArrayList<>();
	final List<String> texts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		playlist = new Playlist.PlaylistExpander(app).expand(
				new String[]{"http://127.0.0.1:8000/a.mp3", "http://127.0.0.1:8000/b.mp3", "http://127.0.0.1:8000/live"},
				new String[]{"A", "B", "Live"}, new String[]{"", "", ""}, new String[]{"remote", "remote", "live"}).build();
		playlist.id = "stations";
		for (int i = 0; i < playlist.size(); i++) {
			// The shadow player only knows data sources given media info here. The 10 ms
			// preparation delay fits inside the 20 ms that send idles.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)),
					new ShadowMediaPlayer.MediaInfo(DURATION, 10));
		}
		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// State broadcasts carry the STATE extra; any other broadcast is taken as a
				// now-playing text.
				if (intent.hasExtra(EXTRA + "STATE")) {
					states.add(intent.getStringExtra(EXTRA + "STATE"));
				} else {
					texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
				}
			}
		}, filter);
		Intent start = new Intent("com.mivorio.dev137436.app215996.audio.action.START", null, app, AudioService.class);
		service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get()
				.onBind(start)).serviceReference.get();
	}

	/**
	 * An index below zero sends no TRACK_INDEX extra. The 20 ms idle lets the 10 ms preparation
	 * finish before the test looks.
	 */
	void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	void finishTrack() {
		// The first advance reaches the track's end and fires completion. The extra 20 ms lets the
		// next track prepare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	@Test
	public void playsPausesResumesStopsAndSkipsWithBroadcasts() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals("B", service.getCurrentItem().title);
		// A PLAY from stopped goes through Preparing to Playing. The playlist's own playerState
		// follows the service.
		assertEquals(List.of("Preparing", "Playing"), states);
		assertEquals("B", texts.get(texts.size() - 1));
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// After 1 s of playing the position is at least 1000 and stays frozen while paused. PLAY
		// for the same index resumes from there.
		int position = service.getPosition();
		assertTrue(position >= 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(position, service.getPosition());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertTrue("resumed where it paused", service.getPosition() >= position);

		// next from B reaches Live, the stream; prev returns to B.
		send(service.getNextAction(), -1);
		assertEquals("Live", service.getCurrentItem().title);
		assertTrue(service.isPlaying() && service.isStreaming());
		send(service.getPrevAction(), -1);
		assertEquals("B", service.getCurrentItem().title);

		states.clear();
		// STOP broadcasts only Stopped, leaves position at -1 and shows the no_track title.
		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), states);
		assertFalse(service.isActive());
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingTitle());
	}

	@Test
	public void movesOnByItselfAtTheEndOfATrackByRepeatAndShuffle() {
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		// With repeat off, finishing B moves on to index 2. Finishing that last item stops
		// playback.
		finishTrack();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		finishTrack();
		assertTrue("repeat off ends at the last track", service.isStopped());

		// ONE_TRACK plays index 0 again after it ends.
		service.setRepeatMode(Playlist.Repeat.ONE_TRACK);
		send(service.getPlayAction(), 0);
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Shuffled from the middle, every track plays once before repeat OFF ends it.
		service.setRepeatMode(Playlist.Repeat.OFF);
		playlist.order = Playlist.Order.SHUFFLE;
		// Started from index 1 in shuffle, three track ends visit 0, 1 and 2 once each, then
		// playback stops.
		send(service.getPlayAction(), 1);
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			assertTrue(service.isPlaying());
			played.add(playlist.getCurrentIndex());
			finishTrack();
		}
		assertEquals(Set.of(0, 1, 2), played);
		assertTrue(service.isStopped());
		assertEquals(Playlist.Order.SHUFFLE, service.getPlaylistMode());
	}

	@Test
	public void playForAnotherListLoadsItThroughItsManagerFirst() throws Exception {
		Playlist saved = PlaylistManagerTest.stations();
		for (int i = 0; i < saved.size(); i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getUri(i)), new ShadowMediaPlayer.MediaInfo());
		}
		// saved.json holds a list whose id is "stations".
		new Playlist.PlaylistLoader(saved).write(app, "saved.json");
		service.setPlaylist(playlist);
		Intent load = Radio17084_PlaylistManager.createLoadIntent(app, "saved.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "stations")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		// Renaming the current list makes the PLAY's PLAYLIST_ID no longer match. The service then
		// does not play and sends the load PendingIntent instead.
		playlist.id = "other";
		service.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isActive());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), started.getAction());
		PlaylistManagerTest.Manager17084 manager = Robolectric.buildService(PlaylistManagerTest.Manager17084.class).create().get();
		// Once the manager has loaded the list, the service takes it and starts the waiting PLAY
		// at index 1, "B".
		manager.handle(started);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals("stations", service.getPlaylist().id);
		assertTrue(service.isPlaying());
		assertEquals("B", service.getCurrentItem().title);
	}
}
