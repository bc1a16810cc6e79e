/*
 * Runs Radio12224_PlaylistManager as an IntentService under Robolectric. Each intent is handled
 * synchronously by a freshly created service. Results are read from the statically held current
 * playlist and from the last broadcast sent. Expand builds the station list from four parallel
 * resource arrays, while save and load use a file name in the app's files directory. The last test
 * walks Playlist.advance through the repeat modes and a fixed shuffle order.
 */
package com.mivorio.dev137436.app220709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio12224_PlaylistManager as Android runs an IntentService, and the play order it keeps. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * M prefixes actions and broadcasts, and X prefixes extras.
	 */
	private static final String M = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.";
	private static final String X = "com.mivorio.dev137436.app220709.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void baseList() {
		// The manager works on a static current playlist, so each test resets it to one built with
		// this name and owner.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Radio12224/radio_playlist_220709_137436_12224";
		builder.ownerClass = Radio12224.class.getName();
		Radio12224_PlaylistManager.setCurrentPlaylist(builder.build());
	}

	private Intent intent(String action, String filename) {
		return new Intent(M + "action." + action, null, app, Radio12224_PlaylistManager.class)
				.putExtra(X + "FILENAME", filename);
	}

	private Intent expand() {
		return intent("EXPAND", "Radio12224_playlist.json")
				.putExtra(X + "FILES_RES_ID", R.array.Radio12224_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Radio12224_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio12224_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio12224_track_types);
	}

	private void run(Intent intent) {
		// handleIntent runs onHandleIntent on the calling thread, so the broadcasts exist once it
		// returns.
		Robolectric.buildIntentService(Radio12224_PlaylistManager.class, intent).create().handleIntent();
	}

	/** The last broadcast, as "ACTION STATUS". */
	private String last() {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		Intent i = all.get(all.size() - 1);
		// Cuts M and "broadcast." from the action. For example, PLAYLIST_SAVED sent without a
		// STATUS extra becomes "PLAYLIST_SAVED null".
		return i.getAction().substring(M.length() + "broadcast.".length()) + " " + i.getStringExtra(X + "STATUS");
	}

	@Test
	public void expandSavesAndLoadWithinMaxAgeGivesTheSameStations() {
		// Expanding with save set gives three stations, the first of them live. PLAYLIST_EXPANDED
		// is the first broadcast and PLAYLIST_SAVED the last.
		run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true));
		Playlist expanded = Radio12224_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertTrue(expanded.getItem(0).streamInfo.isLive());
		assertEquals("Radio12224", expanded.folder);
		assertEquals(M + "broadcast.PLAYLIST_EXPANDED", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertEquals("PLAYLIST_SAVED null", last());

		// Clearing the current playlist makes the next LOAD rely on the saved file alone.
		Radio12224_PlaylistManager.setCurrentPlaylist(null);
		run(intent("LOAD", "Radio12224_playlist.json"));
		assertEquals("PLAYLIST_LOADED null", last());
		assertEquals(LoadState.FRESH, Radio12224_PlaylistManager.readStatus(app));
		Playlist loaded = Radio12224_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.items, loaded.items);
		assertTrue(loaded.isSameAs(expanded));
	}

	@Test
	public void anOldMissingUnnamedOrBrokenFileIsNotLoaded() throws Exception {
		Playlist old = Radio12224_PlaylistManager.getCurrentPlaylist();
		// A timestamp 25 h old, 25 × 3600 × 1000 = 90000000 ms, is reported STALE under the
		// default maximum age. A maximum age of 0 lets the same file load.
		old.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
		run(intent("SAVE", "old.json"));
		assertEquals("PLAYLIST_SAVED null", last());
		run(intent("LOAD", "old.json"));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());
		run(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 0L));
		assertEquals("PLAYLIST_LOADED null", last());

		run(intent("LOAD", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
		// An empty file name gives an ERROR broadcast, unlike a missing or unparsable file, which
		// gives PLAYLIST_NOT_LOADED.
		run(intent("LOAD", ""));
		assertEquals("ERROR ERROR_LOADING", last());

		// A truncated JSON object that cannot be parsed.
		Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"timestamp\":".getBytes());
		run(intent("LOAD", "broken.json"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
		assertEquals(LoadState.ERROR_LOADING, Radio12224_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		Radio12224_PlaylistManager manager =
				Robolectric.buildIntentService(Radio12224_PlaylistManager.class).create().get();
		// The cancel is sent to the same instance before either request is handled, and it stops
		// both the load and the later expand. Afterwards the manager reports that neither is
		// running.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		manager.onHandleIntent(intent("LOAD", "Radio12224_playlist.json"));
		assertEquals("ERROR CANCELLED_LOADING", last());
		int before = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(expand());
		assertEquals("CANCELLED_EXPANDING", shadowOf(app).getBroadcastIntents().get(before)
				.getStringExtra(X + "STATUS"));
		assertFalse(Radio12224_PlaylistManager.isLoadingOrExpanding(app));
	}

	/**
	 * Calls advance up to steps times and stops at the first false. It collects the current index
	 * after each step that succeeds.
	 */
	private List<Integer> walk(Playlist p, Playlist.AdvanceReason reason, int steps) {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < steps && p.advance(reason); i++) {
			indexes.add(p.getCurrentIndex());
		}
		return indexes;
	}

	@Test
	public void advanceFollowsTheRepeatModeAndTheShuffleOrder() {
		run(expand());
		Playlist p = Radio12224_PlaylistManager.getCurrentPlaylist();
		// From index 0 with the default mode: 1, then 2, then it stops at the end even though 5
		// steps were allowed. MANUAL from 2 wraps to 0, ONE_TRACK stays on 0, ALL_TRACKS gives 1,
		// 2, 0, and previous from 0 goes back to 2.
		assertEquals(Arrays.asList(1, 2), walk(p, Playlist.AdvanceReason.COMPLETED, 5));
		assertEquals(Arrays.asList(0), walk(p, Playlist.AdvanceReason.MANUAL, 1));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(Arrays.asList(0, 0), walk(p, Playlist.AdvanceReason.COMPLETED, 2));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(Arrays.asList(1, 2, 0), walk(p, Playlist.AdvanceReason.COMPLETED, 3));
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.playOrder = Playlist.PlaylistOrder.SHUFFLE;
		// With shuffle order 2, 0, 1, advancing from 2 gives 0 and 1, then wraps to 2 under
		// ALL_TRACKS. With repeat OFF, index 1 is last in that order, so advance fails.
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		p.setCurrentIndex(2);
		assertEquals(Arrays.asList(0, 1, 2), walk(p, Playlist.AdvanceReason.COMPLETED, 3));
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(1);
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
	}
}
