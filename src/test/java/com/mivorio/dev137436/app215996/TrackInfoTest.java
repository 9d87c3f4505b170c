/*
 * Tests how track information is read: ShoutcastTask asks a StationServer started in-process on a
 * free port for its statistics, SourceTask and AudioTask read tags through Robolectric's
 * ShadowMediaMetadataRetriever, and ShoutcastInfo.parse is given pages it must reject. Each helper
 * starts a task, waits up to 20 seconds on its result and then idles the main looper, because the
 * callback that fills shoutcastInfo or tags runs only then. The @After method stops any station a
 * test left running.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Non-null only while a server runs; the test clears it after stopping the server itself, so
	 * stopStation does not stop it again.
	 */
	private StationServer station;
	private ShoutcastInfo shoutcastInfo;
	private String[] tags;

	@After
	public void stopStation() {
		if (station != null) {
			station.stop();
		}
	}

	private ShoutcastInfo shoutcast(String uri) throws Exception {
		ShoutcastTask task = new ShoutcastTask(info -> shoutcastInfo = info);
		task.execute(uri).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return shoutcastInfo;
	}

	@SafeVarargs
	private final <T> String[] tags(MetadataTask.TagTask<T> task, T... source) throws Exception {
		// Cleared before each run, so a task that never calls back yields null instead of the
		// previous result.
		tags = null;
		task.execute(source).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return tags;
	}

	/**
	 * Packs the callback's five values in the order title, artist, album, year, description, which
	 * the assertions compare against.
	 */
	private final MetadataTask.Callback callback =
			(title, artist, album, year, description) -> tags = new String[] {title, artist, album, year, description};

	@Test
	public void shoutcastTaskShowsTheStationServersListenerFigures() throws Exception {
		station = StationServer.start(0);
		String stream = "http://localhost:" + station.port() + "/stream";
		// Opening the stream and reading bytes makes the server count one listener before its
		// statistics page is asked for.
		try (InputStream listening = new URL(stream).openStream()) {
			assertTrue(listening.read(new byte[4]) > 0);
			ShoutcastInfo info = shoutcast(stream);
			assertEquals(1, info.online);
			assertEquals(1, info.currentListeners);
			assertEquals(1, info.uniqueListeners);
			assertEquals(1, info.peakListeners);
			// 32 is the listener limit that StationServer.start uses.
			assertEquals(32, info.maxListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Loopback FM - Silence, live", info.getTitle());
		}
		// A server that is gone gives the shared empty info
		station.stop();
		station = null;
		// assertSame requires the identical shared empty instance, not just an equal one.
		assertSame(ShoutcastInfo.empty(), shoutcast(stream));
	}

	@Test
	public void tagTasksReadAFilesTagsAndGiveNullsWhenNothingCanBeRead() throws Exception {
		// Metadata is registered with the shadow under this URI string, so no server has to run on
		// that port.
		String uri = "http://localhost:8017/files/noon.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Noon Quiet");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Loopbacks");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Localhost Sessions");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		// The description is never registered, so it stays null in the fifth slot.
		assertArrayEquals(new String[] {"Noon Quiet", "The Loopbacks", "Localhost Sessions", "2015", null},
				tags(new SourceTask(callback), uri));

		File file = File.createTempFile("chime", ".mp3");
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The shadow entry is keyed by file descriptor, offset 0 and length 64, which must match
		// what AudioTask hands to the retriever for the same descriptor.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled");
		assertArrayEquals(new String[] {null, "Bundled", null, null, null}, tags(new AudioTask(callback), afd));

		String broken = "http://localhost:8017/files/broken.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, null),
				new IllegalArgumentException("not audio"));
		// When the retriever throws for a source, all five values come back null.
		assertArrayEquals(new String[5], tags(new SourceTask(callback), broken));
	}

	@Test
	public void aStatisticsPageThatDoesNotReadAsOneIsEmpty() {
		// None of these reads as a statistics page: a null or empty page, a page without figures,
		// a body with six fields and no title, and one with a non-numeric field.
		String[] malformed = {null, "", "<html><body></body></html>", "<html><body>Not found</body></html>",
				"<html><body>1,1,1,32,1,128</body></html>", "<html><body>1,1,x,32,1,128,Title</body></html>"};
		for (String page : malformed) {
			assertSame(page, ShoutcastInfo.empty(), ShoutcastInfo.parse(page));
		}
		assertEquals(0, ShoutcastInfo.empty().online);
		// The fields run current, status, peak, max, unique, bitrate, title, so this page gives
		// online 0, peak 5 and bitrate 64; the comma in the title stays part of it.
		ShoutcastInfo offAir = ShoutcastInfo.parse("<html><body>0,0,5,32,0,64,Off, for now</body></html>");
		assertEquals(0, offAir.online);
		assertEquals(5, offAir.peakListeners);
		assertEquals(64, offAir.bitrate);
		assertEquals("Off, for now", offAir.getTitle());
	}
}
