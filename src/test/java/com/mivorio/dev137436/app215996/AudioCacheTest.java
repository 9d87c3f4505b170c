/*
 * Drives the audio cache end to end under Robolectric, against a loopback HttpServer that sends
 * each path back as the body. AudioCacheService is created directly, and its methods or start
 * intents queue more service starts. run and runStarted then deliver those IntentServices on the
 * test thread and idle the main looper, so local broadcasts arrive. The cache's and
 * FileDownloader's broadcasts are collected into heard, which last and count search. Tests check
 * item status, files on disk and broadcast extras. Server, receiver and services are made for each
 * test and torn down after it, with the release latch opened first.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app215996.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache's jobs, run through AudioCacheService and the services it starts, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Every action and extra name the tests build is P plus a short name, so the strings here must
	 * match the app's names exactly.
	 */
	static final String P = "com.mivorio.dev137436.app215996.";
	static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper when it is idled, in the order the broadcasts arrive; tests that
	 * want only later broadcasts clear it.
	 */
	final List<Intent> heard = new ArrayList<>();
	/**
	 * Each AudioCacheService made through service(), kept so tearDown can destroy it.
	 */
	final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	/**
	 * requested opens once the slow response has sent its first half. release holds back the
	 * second half until the test opens it, or tearDown does, so a download can be caught
	 * mid-transfer.
	 */
	final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; uri() reads it back, so tests never depend on
		// a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Paths starting with /page are typed as HTML even though they answer 200 and end in
			// .mp3; the HTML test expects that to end as ERROR.
			ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			OutputStream out = ex.getResponseBody();
			// slow.mp3 announces 2000 bytes but sends only 1000, then blocks this server thread on
			// release before sending the rest.
			if (path.equals("/slow.mp3")) {
				ex.sendResponseHeaders(200, 2000);
				out.write(new byte[1000]);
				out.flush();
				requested.countDown();
				try {
					release.await();
				}
				catch (InterruptedException e) {
					return;
				}
				out.write(new byte[1000]);
			}
			else {
				// Other paths answer with the path itself as the body, so a.mp3 yields the 6 bytes
				// "/a.mp3" that the tests compare with text(). Paths starting with /missing send
				// the same body with status 404.
				ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.length());
				out.write(path.getBytes());
			}
			ex.close();
		});
		server.start();
		// Listens for every cache and downloader broadcast the tests look for. Adding DEFAULT lets
		// broadcasts that carry that category match; broadcasts with no category match either way.
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR",
				"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
			filter.addAction(P + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Opened before stop(0), which does not wait for running exchanges, so a server thread
		// held in slow.mp3 can finish.
		release.countDown();
		server.stop(0);
		// LocalBroadcastManager outlives the test: nothing of this test may hear the next one's broadcasts
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
	}

	String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/**
	 * Returns the latest matching broadcast, or null when none arrived; tests use null to mean
	 * "never sent".
	 */
	Intent last(String action) {
		Intent found = null;
		for (Intent i : heard) {
			if ((P + action).equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	int count(String action) {
		int n = 0;
		for (Intent i : heard) {
			n += (P + action).equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Runs every task due on the main looper. Local broadcasts are delivered there, so heard only
	 * grows after this.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls at most 500 times, 10 ms apart (about 5 s), idling each time so broadcasts posted from
	 * worker threads are delivered. The closing assert makes a timeout fail the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs a started IntentService's intent as the system would, on this thread. */
	void run(Intent intent) throws Exception {
		// asSubclass throws if the started component is not an IntentService, so run only handles
		// those.
		Class<? extends IntentService> c = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(c, intent).create();
		// onHandleIntent is protected, so it is reached by reflection. getDeclaredMethod finds it
		// only when the concrete class declares it itself. Calling it directly skips the service's
		// worker thread, so the job has finished when invoke returns.
		Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(controller.get(), intent);
		// Idling after destroy delivers whatever the job broadcast.
		controller.destroy();
		idle();
	}

	/** Runs every service started so far, and those they start in turn. */
	void runStarted() throws Exception {
		idle();
		// getNextStartedService takes intents off the shadow's queue one at a time. Intents that a
		// running service starts join the same queue and are picked up before the loop ends.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			run(i);
		}
	}

	AudioCacheService service() {
		// Created but never started; the tests call its methods or onStartCommand themselves.
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		return services.get(services.size() - 1).get();
	}

	static String text(String path) throws Exception {
		// Reads with the default charset, which is enough for the ASCII bodies the server sends.
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void downloadIntentCachesTheFileAndAutoplaysThenTheBoundServiceAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = service();
		String a = uri("a.mp3");
		// An immutable broadcast PendingIntent whose action "play" can be spotted after the
		// download ends.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// AUTOPLAY with its PendingIntent: after the download the service is expected to send it,
		// checked below.
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, a)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
		runStarted();

		CacheItem item = service.getItem(a);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertEquals(new File(app.getCacheDir(), "audio"), new File(item.path).getParentFile());
		assertEquals("/a.mp3", text(item.path));
		assertEquals(item.path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
		// Local broadcasts do not pass through the context, so the first broadcast the application
		// shadow records is the autoplay intent's.
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// onBind returns a ServiceBinder whose serviceReference holds the service. The second
		// download goes through that instance, and for an already cached uri it returns true
		// without starting any service.
		AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get();
		assertTrue(bound.download(a));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(item.path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
	}

	@Test
	public void htmlAnswerOrFailedRequestEndsAsErrorWithoutAFile() throws Exception {
		AudioCacheService service = service();
		String page = uri("page.mp3"), missing = uri("missing.mp3");
		// page.mp3 answers 200 with an HTML type and missing.mp3 answers 404. Both must end as
		// ERROR with no file left at the entry's path and no DOWNLOADED broadcast.
		service.download(page);
		service.download(missing);
		runStarted();
		for (String u : new String[] {page, missing}) {
			assertEquals(CacheStatus.ERROR, service.getItem(u).status);
			assertFalse(service.isCached(u) || new File(service.getPath(u)).exists());
		}
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelStopsOnlyTheRunningDownloadAndTheOneQueuedBehindItStillLands() throws Exception {
		AudioCacheService service = service();
		String slow = uri("slow.mp3"), b = uri("b.mp3");
		service.download(slow);
		service.download(b);
		// FileDownloader is created directly so its own worker thread handles intents.
		// onStartCommand only queues each intent, in the order they were started: slow first, then
		// b.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);    // runs on its worker thread
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Waits up to 5 s for the server to send the first half, then for the service to report
		// DOWNLOADING, so the cancel hits a running transfer.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		await(() -> service.getItem(slow).status == CacheStatus.DOWNLOADING);

		// cancel starts another intent, which is handed to the same downloader as start id 3.
		service.cancel(slow);
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		// With a third intent queued, the downloader has not stopped itself yet.
		assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
		release.countDown();
		// The worker looper is a private field of IntentService, read by reflection. Idling its
		// shadow returns once the slow, b and cancel intents are all handled.
		shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();    // all three intents handled
		idle();

		// Only slow is cancelled and its partial file removed. b, queued behind it, still
		// downloads. Exactly one CANCELLED and no ERROR are broadcast, and foreground ends once
		// the queue is empty.
		assertEquals(CacheStatus.CANCELLED, service.getItem(slow).status);
		assertFalse(new File(service.getPath(slow)).exists());
		assertEquals(CacheStatus.DOWNLOADED, service.getItem(b).status);
		assertEquals("/b.mp3", text(service.getPath(b)));
		assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
		assertEquals(0, count("FileDownloader.broadcast.ERROR"));
		assertTrue(shadowOf(service).isForegroundStopped());
		downloader.destroy();
	}

	@Test
	public void deleteRemovesTheCachedFileAndResetsTheEntry() throws Exception {
		AudioCacheService service = service();
		String a = uri("a.mp3");
		service.download(a);
		runStarted();
		String path = service.getPath(a);
		assertTrue(new File(path).exists());

		// DELETE arrives as a start intent. The test waits for the DELETED broadcast, then checks
		// that the file is gone, the entry is back to READY and uncached, and the broadcast
		// carries the old path.
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, a), 0, 2);
		await(() -> last("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		assertEquals(CacheStatus.READY, service.getItem(a).status);
		assertFalse(service.isCached(a));
		assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceAndSelectFileSavesTheOldFile() throws Exception {
		AudioCacheService service = service();
		String a = uri("a.mp3");
		// selectFile starts a load of one.dat, which runStarted runs before the entry is edited.
		service.selectFile("one.dat");
		runStarted();
		service.setStatus(a, CacheStatus.PAUSED);
		service.setComplete(a, true);
		service.setProgress(a, 42);
		// SAVE_CACHE writes the selected file; SAVED names it in FILENAME.
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		runStarted();
		assertEquals("one.dat", last("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

		AudioCacheService.putMap("one.dat", null);     // a new process keeps no map in memory
		AudioCacheService next = service();
		// LOAD_CACHE reads one.dat from disk into the new service. Selecting it afterwards brings
		// back status PAUSED, cached and progress 42.
		next.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "one.dat"), 0, 1);
		runStarted();
		next.selectFile("one.dat");
		CacheItem item = next.getItem(a);
		assertEquals(CacheStatus.PAUSED, item.status);
		assertTrue(item.cached);
		assertEquals(42, item.progress);

		next.setProgress(a, 7);
		// Switching to two.dat leaves no entry for a in the current map. Running the started jobs
		// writes one.dat, which now holds progress 7.
		next.selectFile("two.dat");
		assertFalse(next.hasEntry(a));
		runStarted();
		assertEquals(7, AudioCacheLoader.read(app, "one.dat").getItem(a).progress);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileInAndAFileFoundMissingIsNotAskedForAgain() throws Exception {
		AudioCacheService service = service();
		String a = uri("a.mp3"), b = uri("b.mp3");
		service.selectFile("main.dat");
		runStarted();
		heard.clear();    // main.dat's own first load finds no file: an error
		// A map with b complete, written to other.dat for the merge.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setComplete(b, true);
		assertTrue(AudioCacheSaver.write(app, "other.dat", other));
		service.setStatus(a, CacheStatus.PAUSED);

		// Merging adds b as cached and keeps a's PAUSED status, then deletes other.dat, which the
		// test waits for.
		service.mergeAndDelete("other.dat");
		runStarted();
		assertTrue(service.isCached(b));
		assertEquals(CacheStatus.PAUSED, service.getItem(a).status);
		await(() -> !app.getFileStreamPath("other.dat").exists());

		// A merge of a file already merged or found missing starts no service. The missing
		// gone.dat also brings no ERROR broadcast, since heard was cleared after main.dat's first
		// load.
		service.mergeAndDelete("other.dat");
		assertNull(shadowOf(app).getNextStartedService());
		service.mergeAndDelete("gone.dat");
		runStarted();
		service.mergeAndDelete("gone.dat");
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(last("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void downloadFinishedForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		AudioCacheService service = service();
		String a = uri("a.mp3");
		service.selectFile("first.dat");
		runStarted();
		// The download is queued under first.dat, but its job runs only after second.dat is
		// selected.
		service.download(a);
		service.selectFile("second.dat");
		runStarted();     // the download ends while second.dat is in use: AudioCacheUpdater records it
		assertFalse(service.hasEntry(a));
		String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH);
		assertEquals("/a.mp3", text(path));

		// Dropping first.dat's map makes the next select read it from disk, where the download was
		// recorded with the same path as the broadcast.
		AudioCacheService.putMap("first.dat", null);
		service.selectFile("first.dat");
		runStarted();
		assertTrue(service.isCached(a));
		assertEquals(CacheStatus.DOWNLOADED, service.getItem(a).status);
		assertEquals(path, service.getPath(a));
	}

	@Test
	public void fileDownloaderNamesFromTheUriKeepsAnExistingFileAndRejectsMissingParameters() throws Exception {
		File dir = app.getCacheDir();
		// When TO_PATH is a directory, the file takes its name from the uri's last segment; here
		// a.mp3 in the cache directory.
		run(new Intent(app, FileDownloader.class).putExtra(FROM_URI, uri("a.mp3")).putExtra(TO_PATH, dir.getPath()));
		String path = new File(dir, "a.mp3").getPath();
		assertEquals(path, last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
		assertEquals("/a.mp3", text(path));

		File kept = new File(dir, "b.mp3");
		Files.write(kept.toPath(), "old".getBytes());
		// With OVERWRITE false an existing file keeps its "old" content, yet DOWNLOADED is still
		// broadcast with its path.
		run(new Intent(app, FileDownloader.class).putExtra(FROM_URI, uri("b.mp3")).putExtra(TO_PATH, kept.getPath())
				.putExtra(P + "extra.OVERWRITE", false));
		assertEquals(kept.getPath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
		assertEquals("old", text(kept.getPath()));

		// A missing uri, a missing target, or both: each gives one ERROR with the message "Invalid
		// parameters", three in all.
		run(new Intent(app, FileDownloader.class).putExtra(TO_PATH, dir.getPath()));
		run(new Intent(app, FileDownloader.class).putExtra(FROM_URI, uri("a.mp3")));
		run(new Intent(app, FileDownloader.class));     // no extras at all
		assertEquals(3, count("FileDownloader.broadcast.ERROR"));
		assertEquals("Invalid parameters", last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void networkStateFollowsTheConnectivityManagerAndOfflineStartsNoDownload() throws Exception {
		AudioCacheService service = service();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// NetworkState reads the connectivity manager's active network. Wifi counts as online and
		// wifi, mobile as online only.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkState.isOnline() && NetworkState.isWifi());
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(NetworkState.isOnline() && !NetworkState.isWifi());

		// With no active network both report false, and download returns false without starting
		// any service.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(NetworkState.isOnline() || NetworkState.isWifi());
		assertFalse(service.download(uri("a.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void foregroundEndsOnlyWithTheLastDownload() throws Exception {
		AudioCacheService service = service();
		// Two queued downloads: foreground stays after the first job and ends only after the
		// second.
		service.download(uri("a.mp3"));
		service.download(uri("b.mp3"));
		run(shadowOf(app).getNextStartedService());
		assertFalse(shadowOf(service).isForegroundStopped());
		run(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void alreadyCachedDownloadIsNotCountedSoTheNextBatchEndsSavedOutOfTheForeground() throws Exception {
		AudioCacheService service = service();
		String a = uri("a.mp3");
		service.selectFile("batch.dat");
		service.download(a);
		runStarted();
		heard.clear();
		// Downloads of an already cached uri return true and broadcast ALREADY_IN_CACHE without
		// entering the foreground.
		assertTrue(service.download(a) && service.download(a));
		idle();
		assertNotNull(last("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Because those repeat calls were not counted, the single new download is the batch's
		// last. It ends the foreground and saves batch.dat.
		service.download(uri("b.mp3"));
		runStarted();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("batch.dat", last("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
	}

	@Test
	public void overwritingDownloadDeletesTheOldFileAndAnUnreadableCacheFileIsAnError() throws Exception {
		AudioCacheService service = service();
		String a = uri("a.mp3");
		service.download(a);
		runStarted();
		String old = service.getPath(a);
		// The four-argument download of a cached uri writes a new file and deletes the old one.
		// DELETED carries the old path.
		service.download(a, true, false, null);
		runStarted();
		await(() -> !new File(old).exists());
		assertTrue(new File(service.getPath(a)).exists());
		assertEquals(old, last("AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));

		// A file that is not a cache: loading it broadcasts ERROR and stores no map under its
		// name.
		Files.write(app.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes());
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "bad.dat"), 0, 3);
		runStarted();
		assertNotNull(last("AudioCache.broadcast.ERROR"));
		assertNull(AudioCacheService.getMap("bad.dat"));
	}
}
