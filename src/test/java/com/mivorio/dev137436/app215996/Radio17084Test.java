/*
 * Drives the Radio17084 screen under Robolectric with an AudioService bound through Host. A
 * listener records the PlaylistManager broadcasts by action suffix. setUp gives every shipped
 * track file a fake media entry and registers the listener. tearDown unregisters it, destroys any
 * screen still alive and stops the host. The tests cover how the list loads: first expanded from
 * the arrays and saved, then read back from the saved file. They also cover the playback controls,
 * reopening after the service has moved on, the options menu, the indicators, and track info
 * dialogs backed by a local StationServer.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio17084Test {
	/**
	 * Every recorded action begins with this prefix. The listener cuts it off, so heard holds
	 * names such as PLAYLIST_SAVED.
	 */
	static final String MANAGER = "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.";
	private final Host host = new Host();
	private final List<String> heard = new ArrayList<>();
	/**
	 * Holds each controller open() returns, so tearDown can destroy the ones a test left alive.
	 */
	private final List<ActivityController<Radio17084>> screens = new ArrayList<>();
	/**
	 * This is the instance host.bindable returns. Tests read its state directly instead of through
	 * the screen.
	 */
	private AudioService service;
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only actions carrying the prefix pass the filter, so the substring never cuts a
			// shorter string.
			heard.add(intent.getAction().substring(MANAGER.length()));
		}
	};

	@Before
	public void setUp() {
		// Bound before any screen opens, so the screen's binding reaches this instance.
		service = host.bindable(AudioService.class);
		for (String files : host.app.getResources().getStringArray(R.array.Radio17084_track_files)) {
			// An entry of the files array may hold several URIs split by '|'. Each gets a media
			// entry with a 600000 ms duration, so no track ends during a test, and a 10 ms
			// preparation delay.
			for (String uri : files.split("\\|")) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 10));
			}
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
			filter.addAction(MANAGER + action);
		}
		// An intent only matches when the filter lists every category the intent carries, so the
		// default category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
	}

	@After
	public void tearDown() {
		// Receivers left registered would outlive the test in the one LocalBroadcastManager
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
		for (ActivityController<Radio17084> screen : screens) {
			// The first test destroys a screen itself, so only screens not yet destroyed are taken
			// down.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		host.stop();
	}

	private ActivityController<Radio17084> open() throws Exception {
		// setup() runs the activity through create, start and resume. host.run() then runs before
		// the test looks at the screen.
		ActivityController<Radio17084> controller = Robolectric.buildActivity(Radio17084.class).setup();
		screens.add(controller);
		host.run();
		return controller;
	}

	/**
	 * Advances the main looper's clock, running the posts that fall due within that time, such as
	 * the time display updates.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static View row(Radio17084 screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Without a measure and layout at 480x800, the RecyclerView has no view holders to return,
		// and itemView would throw on null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void opensWithTheShippedStationsThroughTheManagerThenFromTheSavedList() throws Exception {
		ActivityController<Radio17084> controller = open();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		// The first opening has no saved list. The manager reports NOT_LOADED, expands the shipped
		// arrays and saves them, in that order, giving 5 rows and the JSON file.
		assertEquals(5, list.getAdapter().getItemCount());
		assertTrue(new File(host.app.getFilesDir(), "Radio17084_playlist.json").exists());
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

		controller.pause().stop().destroy();
		host.run();
		// heard is cleared so only the second opening's broadcasts are checked.
		heard.clear();
		// a shuffle chosen earlier is applied to the list read back
		host.app.getSharedPreferences("com.mivorio.dev137436.app215996.AudioActivity", Context.MODE_PRIVATE)
				.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Radio17084 screen = open().get();
		list = screen.findViewById(R.id.recycler);
		// The second opening reads the saved file first.
		assertEquals("PLAYLIST_LOADED", heard.get(0));
		assertEquals(5, list.getAdapter().getItemCount());
		// Under shuffle the rows keep their order; only the playlist's order field changes.
		assertEquals("Morning Hum", ((AudioListAdapter) list.getAdapter()).getItem(1).title);
		// playlist is a private field of the screen, read through reflection.
		java.lang.reflect.Field playlist = Radio17084.class.getDeclaredField("playlist");
		playlist.setAccessible(true);
		assertEquals(Playlist.Order.SHUFFLE, ((Playlist) playlist.get(screen)).order);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
		Radio17084 screen = open().get();
		row(screen, 1).performClick();
		host.run();
		// 2100 ms of looper time moves the displayed position to 0:02.
		idleFor(2100);
		TextView title = screen.findViewById(R.id.track_title);
		TextView time = screen.findViewById(R.id.time_current);
		assertTrue(service.isPlaying());
		assertEquals("Morning Hum", title.getText().toString());
		assertEquals("0:02", time.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused the time blinks. It is hidden right after the pause and shown again 500 ms
		// later.
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		screen.findViewById(R.id.stop).performClick();
		host.run();
		idleFor(1000);
		// Stop ends the service, resets the time to 0:00 and shows the no_track title.
		assertFalse(service.isActive());
		assertEquals("0:00", time.getText().toString());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(screen.getString(R.string.no_track), title.getText().toString());
	}

	@Test
	public void reopenedAfterThePlayerMovedOnTheListKeepsThePlayingTrack() throws Exception {
		ActivityController<Radio17084> controller = open();
		row(controller.get(), 2).performClick();
		host.run();
		controller.pause().stop().destroy();
		host.run();
		// With no screen open, the service's next action is delivered straight to onStartCommand,
		// moving it from row 2 to row 3.
		service.onStartCommand(new Intent(service.getNextAction()), 0, 1);

		Radio17084 screen = open().get();
		assertEquals(3, service.getPlaylist().getCurrentIndex());
		assertEquals("Evening Still", service.getCurrentItem().title);
		// The reopened screen highlights the row the service moved to, not the row that was
		// tapped.
		assertTrue(row(screen, 3).isActivated() && !row(screen, 2).isActivated());
		// A second next keeps stepping through the same list the reopened screen now shows.
		service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
		assertEquals("Night Pause", service.getCurrentItem().title);
	}

	@Test
	public void theOptionsMenuSetsRepeatAndShuffleStopsRefreshesAndAnswersGoToCurrentTrack() throws Exception {
		Radio17084 screen = open().get();
		Playlist playlist = service.getPlaylist();
		SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev137436.app215996.AudioActivity", 0);
		int[] repeatItems = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
		Playlist.Repeat[] repeats = {Playlist.Repeat.ALL_TRACKS, Playlist.Repeat.ONE_TRACK, Playlist.Repeat.OFF};
		// Each repeat item sets the service playlist's mode and saves the enum name under
		// REPEAT_MODE.
		for (int i = 0; i < 3; i++) {
			shadowOf(screen).clickMenuItem(repeatItems[i]);
			assertEquals(repeats[i], playlist.repeat);
			assertEquals(repeats[i].name(), prefs.getString("REPEAT_MODE", null));
		}
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.Order.SHUFFLE, service.getPlaylistMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.Order.SEQUENTIAL, service.getPlaylistMode());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		// Shuffle is left on so the refresh below can show it survives the rebuilt list.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

		screen.findViewById(R.id.play).performClick();
		host.run();
		assertTrue(service.isPlaying());
		// The menu's stop item ends playback that the play button started.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertFalse(service.isActive());

		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The item comes from the toolbar's menu, so the screen expands the same item's action
		// view, a ProgressBar, while the refresh runs.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		// heard is cleared before host.run(), so its first entry is the refresh's broadcast. The
		// expansion then collapses the action view and swaps in a new playlist object.
		heard.clear();
		host.run();
		assertEquals("PLAYLIST_EXPANDED", heard.get(0));
		assertFalse(refresh.isActionViewExpanded());
		assertNotSame(playlist, service.getPlaylist());
		assertEquals("the chosen shuffle outlives the rebuilt list", Playlist.Order.SHUFFLE, service.getPlaylistMode());

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		// Playback was stopped above, so going to the current track only shows the
		// no_current_track toast.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Taps the shuffle indicator twice and the repeat indicator three times, as a screen's onClick takes them. */
	static void assertIndicatorsStepOnFromTheCurrentMode(View.OnClickListener screen, Context context, Playlist playlist) {
		// onClick gets bare views that carry only the indicator ids.
		View shuffle = new View(context), repeat = new View(context);
		shuffle.setId(R.id.indicator_shuffle);
		repeat.setId(R.id.indicator_repeat);
		// The expected sequences assume a playlist that starts SEQUENTIAL with repeat OFF. Shuffle
		// flips on then off, and repeat cycles ONE_TRACK, ALL_TRACKS, OFF.
		for (Playlist.Order order : new Playlist.Order[] {Playlist.Order.SHUFFLE, Playlist.Order.SEQUENTIAL}) {
			screen.onClick(shuffle);
			assertEquals(order, playlist.order);
		}
		for (Playlist.Repeat mode : new Playlist.Repeat[] {Playlist.Repeat.ONE_TRACK, Playlist.Repeat.ALL_TRACKS, Playlist.Repeat.OFF}) {
			screen.onClick(repeat);
			assertEquals(mode, playlist.repeat);
		}
	}

	@Test
	public void theShuffleAndRepeatIndicatorsStepOnFromTheCurrentMode() throws Exception {
		Radio17084 screen = open().get();
		// The screen is passed as both the click listener and the context for the views.
		assertIndicatorsStepOnFromTheCurrentMode(screen, screen, service.getPlaylist());
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Hidden rows read as null, so assertNull checks that the dialog left a row out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Set by trackInfo: true when the last request started a background look-up.
	 */
	private boolean asked;

	private Dialog trackInfo(Radio17084 screen, int position) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it, a device each time it shows
		screen.removeDialog(2);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		// The row's own context menu is built, and its first item is selected.
		assertTrue(screen.onContextItemSelected(menu.getItem(0)));
		asked = screen.pendingTask != null;
		if (asked) {
			// A started look-up is awaited for up to 20 s. Host.idle then runs whatever it posted
			// to the main thread.
			screen.pendingTask.get(20, TimeUnit.SECONDS);
		}
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsAStationsListenersAFilesTagsOrTheItemsOwnWords() throws Exception {
		Radio17084 screen = open().get();
		AudioItem live = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		// Port 0 lets the station take a free port. The adapter's own item is repointed, so the
		// screen looks up this station.
		StationServer station = StationServer.start(0);
		live.uri = "http://localhost:" + station.port() + "/stream";
		Dialog dialog;
		try (InputStream listening = new URL(live.uri).openStream()) {
			// A connection that reads 4 bytes makes the station count one listener while the info
			// is asked for. The stream is closed afterwards.
			assertTrue(listening.read(new byte[4]) > 0);
			dialog = trackInfo(screen, 0);
		} finally {
			// Stopped in finally, so the later cases find the station gone.
			station.stop();
		}
		// The title row joins the item title, a blank line and the station's stream title.
		assertEquals("Loopback FM\n\nLoopback FM - Silence, live", text(dialog, R.id.title_text));
		assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
		assertEquals(live.description, text(dialog, R.id.description_text));

		String file = "http://localhost:8017/files/morning.mp3";
		// Tags registered for the file's URI replace the item's title in the dialog.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Hum (tagged)");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Loopbacks");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Localhost Sessions");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		dialog = trackInfo(screen, 1);
		assertEquals("Morning Hum (tagged)", text(dialog, R.id.title_text));
		assertEquals("The Loopbacks", text(dialog, R.id.artist_text));
		assertEquals("Localhost Sessions", text(dialog, R.id.album_text));
		assertEquals("2015", text(dialog, R.id.year_text));
		assertNull(text(dialog, R.id.shoutcast_text));

		// The station is gone: its statistics cannot be read, and it is not asked a second time
		for (int i = 0; i < 2; i++) {
			dialog = trackInfo(screen, 0);
			assertEquals(i == 0, asked);
			assertEquals("Loopback FM", text(dialog, R.id.title_text));
			assertEquals(live.description, text(dialog, R.id.description_text));
			assertNull(text(dialog, R.id.shoutcast_text));
		}
	}

	@Test
	public void anAssetsTrackInfoAskedForBeforeARotationIsShownWhileTheListIsStillLoading() throws Exception {
		ActivityController<Radio17084> controller = open();
		// The pending item is an asset set before the rotation.
		controller.get().pendingItem = new AudioItem("Jingle", "jingle.mp3", "The station's jingle.", AudioItem.TrackType.ASSET);
		controller.recreate();
		// Android shows the progress dialog again on the new screen, whose list is still loading
		controller.get().showDialog(3);
		Host.idle();
		assertEquals("Jingle", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}
}
