package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio17084Test {
	static final String MANAGER = "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.";
	private final Host host = new Host();
	private final List<String> heard = new ArrayList<>();
	private final List<ActivityController<Radio17084>> screens = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		service = host.bindable(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
			filter.addAction(MANAGER + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(MANAGER.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// The receivers of a screen left open would outlive it in the one LocalBroadcastManager
		for (ActivityController<Radio17084> screen : screens) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		host.stop();
	}

	private ActivityController<Radio17084> open() throws Exception {
		ActivityController<Radio17084> controller = Robolectric.buildActivity(Radio17084.class).setup();
		screens.add(controller);
		host.run();
		return controller;
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void opensWithTheShippedStationsThroughTheManagerThenFromTheSavedList() throws Exception {
		ActivityController<Radio17084> controller = open();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertTrue(new File(host.app.getFilesDir(), "Radio17084_playlist.json").exists());
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

		controller.pause().stop().destroy();
		host.run();
		heard.clear();
		list = open().get().findViewById(R.id.recycler);
		assertEquals("PLAYLIST_LOADED", heard.get(0));
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("Morning Hum", ((AudioListAdapter) list.getAdapter()).getItem(1).title);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
		Radio17084 screen = open().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		AudioItem item = ((AudioListAdapter) list.getAdapter()).getItem(1);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(600000, 10));
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.run();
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
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		screen.findViewById(R.id.stop).performClick();
		host.run();
		idleFor(1000);
		assertFalse(service.isActive());
		assertEquals("0:00", time.getText().toString());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(screen.getString(R.string.no_track), title.getText().toString());
	}
}
