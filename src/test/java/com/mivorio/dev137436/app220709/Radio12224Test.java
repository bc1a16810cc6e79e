/*
 * Drives the Radio12224 activity from launch, with AppHost running the app's services and
 * recording their broadcasts. Each test sets up a new activity and pumps, so the first playlist
 * expansion and save are finished before it acts. @After pauses, stops and destroys the activity.
 * row() lays out the station list at a fixed size so its rows exist. The stations point at
 * loopback ports, and the status test serves port 8901 with a ShoutcastServer.
 */
package com.mivorio.dev137436.app220709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

/** The main screen from the app's start, with the host's part played by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Radio12224Test {

	private AppHost host;
	private ActivityController<Radio12224> controller;
	private Radio12224 activity;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		// setup runs create, start and resume. pump then lets the playlist services finish and
		// deliver their broadcasts.
		controller = Robolectric.buildActivity(Radio12224.class).setup();
		activity = controller.get();
		host.pump();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/**
	 * RecyclerView creates its children only during layout, so the list is measured and laid out
	 * at 480×800 before getChildAt. All three rows fit, so position equals child index.
	 */
	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartExpandsSavesAndASecondStartLoads() throws Exception {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals("Radio", toolbar.getTitle().toString());
		assertEquals("Loopback Three", text(row(2), android.R.id.text1));
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
		// On the first start the playlist file is written and nothing is loaded, because no saved
		// file existed.
		assertTrue(host.app.getFileStreamPath("Radio12224_playlist.json").exists());
		assertFalse(host.broadcasts().contains("PLAYLIST_LOADED"));

		// The second start reads the saved file and does not expand again, so PLAYLIST_EXPANDED is
		// still counted once.
		stop();
		controller = Robolectric.buildActivity(Radio12224.class).setup();
		activity = controller.get();
		host.pump();
		assertTrue(host.broadcasts().contains("PLAYLIST_LOADED"));
		assertEquals(1, java.util.Collections.frequency(host.broadcasts(), "PLAYLIST_EXPANDED"));
		assertEquals("Loopback Two", text(row(1), android.R.id.text1));
	}

	@Test
	public void aTapPlaysPauseBlinksAndStopClears() throws Exception {
		row(1).performClick();
		host.pump();
		assertTrue(host.audio.isPlaying());
		assertEquals("Loopback Two", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		activity.findViewById(R.id.pause).performClick();
		host.pump();
		assertTrue(host.audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// After 600 ms paused, the blinking time is invisible. Stop clears the title and shows the
		// time again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		activity.findViewById(R.id.stop).performClick();
		host.pump();
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void aPlayerErrorShowsItsMessageAsTheTitle() throws Exception {
		// Makes the stream of the station on the third row fail with this message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8903/stream"),
				new IOException("Connection refused"));
		row(2).performClick();
		host.pump();
		assertEquals("Connection refused", text(activity.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void refreshReExpandsWithTheSpinner() throws Exception {
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Refresh expands the action view as a spinner until the new expansion ends. That
		// expansion is the second PLAYLIST_EXPANDED.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.pump();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(2, java.util.Collections.frequency(host.broadcasts(), "PLAYLIST_EXPANDED"));
	}

	@Test
	public void theShuffleAndRepeatIndicatorsCycle() {
		// Bare views with the indicator ids are enough because onClick picks its branch by id.
		// Shuffle toggles on and off, and repeat cycles through one, all and off.
		View shuffle = new View(activity);
		shuffle.setId(R.id.indicator_shuffle);
		View repeat = new View(activity);
		repeat.setId(R.id.indicator_repeat);
		List<String> toasts = new ArrayList<>();
		for (View indicator : new View[] { shuffle, shuffle, repeat, repeat, repeat }) {
			activity.onClick(indicator);
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Arrays.asList("Shuffle is on", "Shuffle is off", "Repeating the current song",
				"Repeating all songs", "Repeat is off"), toasts);
	}

	/**
	 * A long click opens a menu whose first item is Track info. Clicking that item and pumping
	 * opens the info dialog, and its scroll view is returned.
	 */
	private View trackInfo(int position) throws Exception {
		row(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		menu.getListView().performItemClick(null, 0, 0);
		host.pump();
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoShowsTheServersStatus() throws Exception {
		// 50 and 128 come back in the status text as the maximum listener count and the kbit/s
		// bitrate. The server serves port 8901, the first station's port.
		ShoutcastServer server = new ShoutcastServer(50, 128, "Morning show");
		server.start(8901);
		try {
			// Holding one connection open after reading a byte makes the server report 1 listener,
			// 1 unique and a peak of 1.
			java.io.InputStream listener = new java.net.URL("http://127.0.0.1:8901/stream").openStream();
			listener.read();
			View info = trackInfo(0);
			assertEquals("Loopback One\n\nMorning show", text(info, R.id.title_text));
			assertEquals("Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 50"
					+ "\nBitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
			listener.close();
		} finally {
			server.stop();
		}
	}

	@Test
	public void trackInfoOfAnUnreachableServerShowsTheStation() throws Exception {
		// With nothing serving the third station, the title has no show line, the description is
		// shown and the status text is GONE.
		View info = trackInfo(2);
		assertEquals("Loopback Three", text(info, R.id.title_text));
		assertEquals("Classical music", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}
}
