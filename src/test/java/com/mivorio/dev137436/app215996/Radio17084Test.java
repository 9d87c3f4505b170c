package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Radio17084Test {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensWithTheShippedStationsThroughTheManagerThenFromTheSavedList() throws Exception {
		host.bindable(AudioService.class);
		ActivityController<Radio17084> controller = Robolectric.buildActivity(Radio17084.class).setup();
		host.run();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertTrue(new File(host.app.getFilesDir(), "Radio17084_playlist.json").exists());
	}
}
