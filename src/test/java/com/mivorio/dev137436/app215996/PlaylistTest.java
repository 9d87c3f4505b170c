/*
 * Checks Playlist's movement rules and how its entries are expanded, under Robolectric. tracks
 * builds a list of n remote items through PlaylistExpander. The first two tests drive moveNext and
 * movePrevious under each Order and Repeat and check the resulting index. The last test expands
 * entries of mixed types, where a playlist entry lists several files split by '|'. It also checks
 * isExpandable against type arrays that PlaylistManagerTest.arrays swaps into the resources.
 */
package com.mivorio.dev137436.app215996;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules of Playlist: moving by order and repeat, and expanding `playlist` entries. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Gives n remote items with loopback URIs and titles T0 to T(n-1). No descriptions are passed.
	 * With n = 0 it yields the empty list used for the edge case at the end of the first test.
	 */
	static Playlist tracks(int n) {
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://127.0.0.1/" + i;
			titles[i] = "T" + i;
			types[i] = "remote";
		}
		// The list is built with the id "list" and a null folder.
		return new Playlist.PlaylistExpander("list", null).expand(files, titles, new String[0], types).build();
	}

	@Test
	public void sequentialMovesFollowRepeat() {
		Playlist list = tracks(3);
		// On a new list, the first manual step lands on track 0.
		assertTrue(list.moveNext(Playlist.Advance.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		// Stepping back from track 0 wraps to the last track, 2, even with the default repeat.
		assertTrue(list.movePrevious());
		assertEquals("before the first comes the last", 2, list.getCurrentIndex());
		// With the default repeat, an automatic step from the last track returns false and leaves
		// the index at 2. A manual step from the same place wraps to 0.
		assertFalse("the end of the last track ends the list", list.moveNext(Playlist.Advance.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.moveNext(Playlist.Advance.MANUAL));
		assertEquals("the user's next goes round", 0, list.getCurrentIndex());

		// With ONE_TRACK, an automatic step stays on track 0, while a manual step still moves on
		// to 1.
		list.repeat = Playlist.Repeat.ONE_TRACK;
		assertTrue(list.moveNext(Playlist.Advance.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveNext(Playlist.Advance.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		// With ALL_TRACKS, an automatic step from the last track, 2, wraps to 0 instead of ending.
		list.repeat = Playlist.Repeat.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.moveNext(Playlist.Advance.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		// On an empty list both moves return false. Each call gets its own new empty list, and ||
		// evaluates movePrevious only because moveNext returned false.
		assertFalse(tracks(0).moveNext(Playlist.Advance.MANUAL) || tracks(0).movePrevious());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceAndGoesBackTheSameWay() {
		// The walk starts at index 4. The do-while records the start before the first step, then
		// every index reached until an automatic step returns false.
		Playlist list = tracks(6);
		list.order = Playlist.Order.SHUFFLE;
		list.setCurrentIndex(4);
		List<Integer> visited = new ArrayList<>();
		do {
			visited.add(list.getCurrentIndex());
		} while (list.moveNext(Playlist.Advance.AUTOMATIC));
		// Six entries that are all distinct show the shuffle visits each of the six tracks exactly
		// once and then ends the list.
		assertEquals(6, visited.size());
		assertEquals(6, visited.stream().distinct().count());
		// Walking back from the last visited track must replay the shuffle order in reverse, down
		// to visited[0], which is 4.
		for (int i = visited.size() - 2; i >= 0; i--) {
			list.movePrevious();
			assertEquals(visited.get(i), (Integer) list.getCurrentIndex());
		}
		// After the walk back the list sits on 4, so a sequential next continues from there to 5.
		list.order = Playlist.Order.SEQUENTIAL;
		list.moveNext(Playlist.Advance.MANUAL);
		assertEquals(5, list.getCurrentIndex());
	}

	@Test
	public void playlistEntriesExpandIntoOneItemPerFile() {
		// Three entries: a live URL, a playlist entry whose three files and titles are split on
		// '|' with spaces around one separator, and an asset. Expansion gives 1 + 3 + 1 = 5 items.
		Playlist list = new Playlist.PlaylistExpander("id", "Folder").expand(
				new String[]{"http://127.0.0.1/live", "a.mp3 | http://127.0.0.1/b.mp3|c.mp3", "d.mp3"},
				new String[]{"Live", "A|B|C", "D"},
				new String[]{"On air", "Tracks", "Dd"},
				new String[]{"live", "playlist", "asset"}).build();
		assertEquals(5, list.size());
		// The live item is not cacheable.
		assertTrue(list.getItem(0).trackType.isLive() && !list.getItem(0).isCacheable());
		// Items 1 to 3 come from the playlist entry. Each takes its title from the split titles
		// and shares the entry's description "Tracks".
		AudioItem a = list.getItem(1), b = list.getItem(2), c = list.getItem(3);
		// The spaces around the separator are trimmed. The bare file name a.mp3 becomes an asset
		// without a public URL, while the http file b.mp3 is cacheable and public.
		assertEquals("a.mp3", a.uri);
		assertTrue(a.isAsset() && !a.hasPublicUrl());
		assertEquals("B", b.title);
		assertTrue(b.isCacheable() && b.hasPublicUrl());
		assertEquals("Tracks", c.description);
		// The lookups find c.mp3 at 3 and the last item at 4.
		assertEquals(3, list.indexOfUri("c.mp3"));
		assertEquals(4, list.indexOfItem(list.getItem(4)));
		assertEquals("Folder", list.folder);

		// The wrapper substitutes resources whose type array reads live and playlist. It uses
		// PlaylistManagerTest's helper and arrays.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return PlaylistManagerTest.arrays(super.getResources(), new String[]{"live", "playlist"});
			}
		};
		// With a playlist type present, the arrays count as expandable, and setResources builds 3
		// items from them.
		assertTrue(Playlist.isExpandable(context, PlaylistManagerTest.TYPES, PlaylistManagerTest.FILES));
		assertEquals(3, new Playlist.PlaylistExpander(context).setResources(context, PlaylistManagerTest.FILES,
				PlaylistManagerTest.TITLES, PlaylistManagerTest.DESCRIPTIONS, PlaylistManagerTest.TYPES).build().size());
		// With types live and remote only, there is nothing to expand.
		Context flat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return PlaylistManagerTest.arrays(super.getResources(), new String[]{"live", "remote"});
			}
		};
		assertFalse(Playlist.isExpandable(flat, PlaylistManagerTest.TYPES, PlaylistManagerTest.FILES));
	}
}
