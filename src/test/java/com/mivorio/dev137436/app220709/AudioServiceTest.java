/*
 * Runs AudioService under Robolectric and checks what it broadcasts. Before each test the service
 * is created and bound, and it is given a playlist of two remote tracks. Tests drive it with
 * start-command intents and then read back the state broadcasts it sends. Every step idles the
 * main looper, so posted callbacks and broadcasts have run before anything is asserted. The last
 * two tests cover the interstitial helper and its receiver, which keep their state in static
 * fields of InterstitialHelperBase.
 */
package com.mivorio.dev137436.app220709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as Android starts and binds it, and the interstitial helpers that watch it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The shadow of this application records every broadcast sent through it, and states() and the
	 * error test read that record.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindWithTwoItems() {
		// Every data source reports a duration of 600000 ms and has no preparation delay, so a
		// play command reaches Playing within one looper idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// The binder must point back at this same service instance, or clients that bind would
		// reach a different object.
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioService.class));
		assertSame(service, binder.serviceRef.get());
		// The four arrays are parallel: files, titles, descriptions and types. They give track A
		// at index 0 and track B at index 1.
		playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(
				new String[] { "http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3" },
				new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "remote", "remote" })
				.build();
		service.setPlaylist(playlist);
	}

	/**
	 * Sends one start command carrying a track index, then idles the main looper. Tests pass -1
	 * for commands whose index they do not check.
	 */
	private void command(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps only broadcasts whose action ends in STATE_CHANGED, in the order they were sent, as
	 * "STATE title", for example "Playing B". ERROR and other broadcasts are skipped.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction().endsWith("STATE_CHANGED")) {
				AudioItem item = i.getParcelableExtra("com.mivorio.dev137436.app220709.extra.CURRENT_ITEM");
				states.add(i.getStringExtra("com.mivorio.dev137436.app220709.extra.STATE") + " " + item.title);
			}
		}
		return states;
	}

	/**
	 * Fires the player's completion listener as though the track had ended, then idles so the
	 * service can act on it.
	 */
	private void complete() {
		shadowOf(service.player).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playPauseResumeAndStopAreBroadcast() {
		// Playing index 1 goes through Preparing to Playing B. The second play after a pause
		// resumes B without a new Preparing state.
		command(service.getPlayAction(), 1);
		command(service.getPauseAction(), -1);
		assertTrue(service.getPosition() >= 0);
		command(service.getPlayAction(), 1);
		command(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Preparing B", "Playing B", "Paused B", "Playing B", "Stopped B"), states());
		assertEquals(-1, service.getPosition());
		// After a stop, next from B, the last item, lands on A.
		command(service.getNextAction(), -1);
		assertEquals("A", service.getTrackTitle());
	}

	@Test
	public void completionAdvancesByTheRepeatMode() {
		// With the default repeat mode, completing A moves to B, and completing B, the last item,
		// leaves the service idle.
		command(service.getPlayAction(), 0);
		complete();
		assertEquals("B", service.getCurrentItem().title);
		complete();
		assertTrue(service.isIdle());

		// ONE_TRACK replays B on completion. ALL_TRACKS then wraps from B back to A, and A keeps
		// streaming.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(service.getPlayAction(), 1);
		complete();
		assertEquals("B", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		complete();
		assertEquals("A", service.getCurrentItem().title);
		assertTrue(service.isStreaming());
	}

	@Test
	public void focusLossPausesDuckingLowersAndGainResumes() {
		command(service.getPlayAction(), 0);
		// The listener is taken from the last focus request the service made through AudioManager
		// when play started.
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// Ducking keeps playback going at volume 0.2, a full loss pauses, and a gain resumes at
		// volume 1.0.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPlaying());
		assertEquals(0.2f, shadowOf(service.player).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		assertEquals(1.0f, shadowOf(service.player).getLeftVolume(), 0.001f);
	}

	@Test
	public void aPlayerErrorIsBroadcastWithItsMessage() {
		// Registering an IOException for B's data source makes the shadow player throw when B is
		// set. The service then sends an ERROR broadcast carrying the exception's message and
		// returns to idle.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/b.mp3"),
				new IOException("Connection refused"));
		command(service.getPlayAction(), 1);
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.mivorio.dev137436.app220709.broadcast.ERROR", last.getAction());
		assertEquals("Connection refused", last.getStringExtra("com.mivorio.dev137436.app220709.extra.ERROR_MESSAGE"));
		assertTrue(service.isIdle());
	}

	@Test
	public void interstitialActionRunsOnceForEachTiming() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int timing : new int[] { ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW,
				ActionTiming.ON_CLOSE, ActionTiming.ON_CLOSE_OR_FAIL }) {
			AtomicInteger runs = new AtomicInteger();
			// For each of the four timings, show returns false and runs the action exactly once.
			assertFalse(new InterstitialHelper(timing).show(activity, runs::incrementAndGet));
			assertEquals(1, runs.get());
		}
	}

	@Test
	public void receiverKeepsTheFirstPausedItemWhileAwaitingOne() {
		// The static fields are set by hand: the context, the receiver registration and the flag
		// that says an item is awaited.
		InterstitialHelperBase.appContext = app;
		InterstitialHelperBase.registerReceiver(app);
		InterstitialHelperBase.awaitingItem = true;
		// Two play-then-pause rounds, on A and then on B. The receiver keeps the first paused
		// item, A, and ignores the later pause.
		command(service.getPlayAction(), 0);
		command(service.getPauseAction(), -1);
		command(service.getPlayAction(), 1);
		command(service.getPauseAction(), -1);
		assertEquals("A", InterstitialHelperBase.currentItem.title);

		// Finishing clears the awaited flag and unregisters the receiver, leaving the application
		// with no registered receivers.
		InterstitialEvents.onFinished();
		assertFalse(InterstitialHelperBase.awaitingItem);
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}
}
