/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against both playlist managers. Kind entries
 * bundle each manager's class, action prefix and static accessors. The Manager subclasses expose
 * onHandleIntent as handle and supply resources whose getStringArray returns fixed test arrays for
 * four ids. run clears the collected broadcasts, handles one intent on the test thread, idles the
 * main looper so local broadcasts arrive, and returns a copy of what was heard. Saved lists are
 * written and read with PlaylistLoader and compared with sameAs and matches.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The jobs of both playlist managers: LOAD, EXPAND, SAVE, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String EXTRA = "com.mivorio.dev137436.app215996.PlaylistManager.extra.";
	/**
	 * Ids that arrays() answers with its own arrays; any other id goes to the base resources.
	 */
	static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;

	/** The screen's resource arrays as the tests give them: a stream and a two-file playlist entry. */
	static Resources arrays(Resources base, String[] types) {
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				switch (id) {
					// Two entries: a stream, and one packing two files, titles and descriptions
					// separated by '|'. Expanding them gives three items, with "Two" at index 2.
					case FILES: return new String[]{"http://127.0.0.1:8000/live", "one.mp3|http://127.0.0.1:8000/two.mp3"};
					case TITLES: return new String[]{"Live", "One|Two"};
					case DESCRIPTIONS: return new String[]{"On air", "First|Second"};
					case TYPES: return types;
					default: return base.getStringArray(id);
				}
			}
		};
	}

	interface Handler {
		void handle(Intent intent);
	}

	/**
	 * Public static so Robolectric can build it. handle exposes the protected onHandleIntent, and
	 * getResources hands the manager the test arrays typed live and playlist.
	 */
	public static class Manager17084 extends Radio17084_PlaylistManager implements Handler {
		public void handle(Intent intent) { onHandleIntent(intent); }
		@Override public Resources getResources() { return arrays(super.getResources(), new String[]{"live", "playlist"}); }
	}

	public static class Manager87211 extends Radio87211_PlaylistManager implements Handler {
		public void handle(Intent intent) { onHandleIntent(intent); }
		@Override public Resources getResources() { return arrays(super.getResources(), new String[]{"live", "playlist"}); }
	}

	/** One manager as the tests drive it: its class, its action names and its static calls. */
	static class Kind {
		final Class<?> cls;
		final String prefix;
		final Function<ContextWrapper, PlaylistStatus> status;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;
		final Function<Context, Intent> loadIntent;

		Kind(Class<?> cls, String screen, Function<ContextWrapper, PlaylistStatus> status,
				Consumer<Playlist> setCurrent, Supplier<Playlist> current, Function<Context, Intent> loadIntent) {
			this.cls = cls;
			// Actions and broadcasts are named prefix + "action."/"broadcast." + name. Extras use
			// the shared EXTRA prefix instead.
			this.prefix = "com.mivorio.dev137436.app215996." + screen + ".PlaylistManager.";
			this.status = status;
			this.setCurrent = setCurrent;
			this.current = current;
			this.loadIntent = loadIntent;
		}
	}

	/**
	 * The two managers expose status through differently named methods, getStatus and readStatus;
	 * Kind hides that.
	 */
	static final Kind[] KINDS = {
			new Kind(Manager17084.class, "Radio17084", Radio17084_PlaylistManager::getStatus,
					Radio17084_PlaylistManager::setCurrentPlaylist, Radio17084_PlaylistManager::getCurrentPlaylist,
					c -> Radio17084_PlaylistManager.createLoadIntent(c, "saved.json")),
			new Kind(Manager87211.class, "Radio87211", Radio87211_PlaylistManager::readStatus,
					Radio87211_PlaylistManager::setCurrentPlaylist, Radio87211_PlaylistManager::getCurrentPlaylist,
					c -> Radio87211_PlaylistManager.createLoadIntent(c, "saved.json"))
	};

	Application app;
	final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (Kind kind : KINDS) {
			// One filter for all five broadcasts of both managers.
			for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
				filter.addAction(kind.prefix + "broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@SuppressWarnings("unchecked")
	static <T extends android.app.Service> T create(Class<?> cls) {
		// The cast is unchecked; every class in KINDS is a Service subclass that also implements
		// Handler.
		return Robolectric.buildService((Class<T>) cls).create().get();
	}

	/** Runs the intent through the manager and answers the broadcasts it made. */
	List<Intent> run(Handler manager, Intent intent) {
		// Cleared first, so the result holds only this intent's broadcasts. It is copied because
		// received keeps changing.
		received.clear();
		manager.handle(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(received);
	}

	Intent action(Kind kind, String action, String filename) {
		Intent intent = new Intent(kind.prefix + "action." + action);
		// A null filename sends no FILENAME extra; the SAVE and CANCEL checks rely on that.
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	static void assertBroadcast(Intent intent, Kind kind, String action, PlaylistStatus status) {
		assertEquals(kind.prefix + "broadcast." + action, intent.getAction());
		// A null status skips the STATUS check, for broadcasts that do not carry one.
		if (status != null) {
			assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
		}
	}

	static Playlist stations() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("stations", "folder");
		return expander.expand(new String[]{"http://127.0.0.1:8000/a", "http://127.0.0.1:8000/b"},
				new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"live", "remote"}).build();
	}

	@Test
	public void loadReadsAFreshSavedListAndTellsWhyOthersAreNotRead() throws Exception {
		for (Kind kind : KINDS) {
			Handler manager = create(kind.cls);
			Playlist saved = stations();
			new Playlist.PlaylistLoader(saved).write(app, "saved.json");

			// A fresh file loads: LOADED names the list's id, the current list equals the saved
			// one, and the status reads FRESH.
			List<Intent> out = run(manager, kind.loadIntent.apply(app));
			assertBroadcast(out.get(0), kind, "PLAYLIST_LOADED", null);
			assertEquals("stations", out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertTrue(kind.current.get().sameAs(saved));
			assertEquals(PlaylistStatus.FRESH, kind.status.apply(app));

			File file = app.getFileStreamPath("saved.json");
			// Dated two days back and loaded with a one-day MAX_AGE, the file is not loaded and
			// the status is STALE.
			assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
			out = run(manager, action(kind, "LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
			assertBroadcast(out.get(0), kind, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

			out = run(manager, action(kind, "LOAD", "missing.json"));
			assertBroadcast(out.get(0), kind, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

			// An empty filename is answered with ERROR, and ERROR_LOADING is also kept as the
			// status.
			out = run(manager, action(kind, "LOAD", ""));
			assertBroadcast(out.get(0), kind, "ERROR", PlaylistStatus.ERROR_LOADING);
			assertEquals(PlaylistStatus.ERROR_LOADING, kind.status.apply(app));
		}
	}

	@Test
	public void expandRebuildsTheListFromTheArraysAndSavesIt() throws Exception {
		for (Kind kind : KINDS) {
			Handler manager = create(kind.cls);
			Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(app);
			screen.playlistId = "screen";
			screen.storageKey = "Screen/list";
			// The current list is empty but carries an id and a storage key. The expanded list
			// keeps both: the broadcast names "screen" and folder equals the key.
			kind.setCurrent.accept(screen.build());

			Intent expand = action(kind, "EXPAND", "expanded.json")
					.putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			List<Intent> out = run(manager, expand);
			assertBroadcast(out.get(0), kind, "PLAYLIST_EXPANDED", null);
			assertEquals("screen", out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			// SAVE_AFTER_EXPANDING adds a second broadcast, PLAYLIST_SAVED, and the file then
			// reads back equal to the expanded list.
			assertBroadcast(out.get(1), kind, "PLAYLIST_SAVED", null);
			Playlist expanded = kind.current.get();
			assertEquals(3, expanded.size());
			assertEquals("Screen/list", expanded.folder);

			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.open(app, "expanded.json");
			assertTrue(loader.read(app).sameAs(expanded));

			// A PLAY waiting for the list starts on the rebuilt one
			AudioService player = Robolectric.buildService(AudioService.class).create().get();
			// A PLAY for "screen" at index 2 arrives before the list is expanded again. Afterwards
			// the player holds the manager's current list object and plays "Two".
			player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioServiceTest.EXTRA + "PLAYLIST_ID", "screen")
					.putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 2), 0, 1);
			run(manager, expand);
			assertSame(kind.current.get(), player.getPlaylist());
			assertEquals("Two", player.getCurrentItem().title);
		}
	}

	@Test
	public void saveWritesTheCurrentListOrAnswersErrorSaving() throws Exception {
		for (Kind kind : KINDS) {
			Handler manager = create(kind.cls);
			Playlist list = stations();
			// The current index is saved with the list and comes back as 1 when read.
			list.setCurrentIndex(1);
			kind.setCurrent.accept(list);

			List<Intent> out = run(manager, action(kind, "SAVE", "list.json"));
			assertBroadcast(out.get(0), kind, "PLAYLIST_SAVED", null);
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.open(app, "list.json");
			Playlist read = loader.read(app);
			assertTrue(read.sameAs(list) && read.matches(list));
			assertEquals(1, read.getCurrentIndex());

			// With no filename, SAVE answers ERROR with ERROR_SAVING.
			out = run(manager, action(kind, "SAVE", null));
			assertBroadcast(out.get(0), kind, "ERROR", PlaylistStatus.ERROR_SAVING);
		}
	}

	@Test
	public void cancelEndsLoadingAndExpanding() throws Exception {
		for (Kind kind : KINDS) {
			Handler manager = create(kind.cls);
			new Playlist.PlaylistLoader(stations()).write(app, "saved.json");
			((android.app.Service) manager).onStartCommand(action(kind, "CANCEL", null), 0, 1);

			// CANCEL went through onStartCommand, not handle. The LOAD handled after it is
			// answered CANCELLED_LOADING, and an EXPAND after that CANCELLED_EXPANDING, which the
			// status then reports.
			List<Intent> out = run(manager, kind.loadIntent.apply(app));
			assertBroadcast(out.get(0), kind, "ERROR", PlaylistStatus.CANCELLED_LOADING);

			kind.setCurrent.accept(stations());
			out = run(manager, action(kind, "EXPAND", null));
			assertBroadcast(out.get(0), kind, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, kind.status.apply(app));
		}
	}
}
