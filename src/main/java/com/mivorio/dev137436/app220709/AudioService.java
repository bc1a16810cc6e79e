/*
 * Plays items of a Playlist through a single MediaPlayer, driven by start intents (play, pause,
 * stop, previous, next) or by direct calls through the binder. Each new item requests audio focus,
 * replaces the player and prepares it asynchronously; onPrepared then starts playback. The
 * PlaybackState is mirrored into the playlist's playerState, and each state change, track change,
 * error and reset is broadcast. Completion advances the playlist. Losing focus either ducks the
 * volume or pauses with a flag that resumes playback when focus returns.
 */
package com.mivorio.dev137436.app220709;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer: a station or remote file is
 * streamed, a local item is opened from the assets under the playlist's folder. It reports each
 * change by broadcast (category DEFAULT).
 */
public class AudioService extends Service implements AudioFocusListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * Stopped means no usable player, Preparing means prepareAsync is pending, and Playing or
	 * Paused mean the player is prepared.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	static final String ACTION_PLAY = "com.mivorio.dev137436.app220709.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev137436.app220709.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev137436.app220709.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app220709.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.mivorio.dev137436.app220709.audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app220709.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app220709.extra.PLAYER_TYPE";

	/**
	 * Taken from the last start intent that carried the extra, and echoed in every STATE_CHANGED
	 * broadcast.
	 */
	public int playerType;
	private Playlist playlist;
	MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	/**
	 * Set only when a focus loss paused playback; a PAUSE command clears it so that regaining
	 * focus does not override the user.
	 */
	private boolean resumeOnFocusGain;
	private AudioFocusHandler focusHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		focusHandler = new AudioFocusHandler(this, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// An intent without the extra keeps the previous value.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				// A missing index becomes -1, which play() treats as the current item.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			} else if (ACTION_PAUSE.equals(action)) {
				// Cleared before pausing so a later focus gain does not undo this explicit pause.
				resumeOnFocusGain = false;
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				// Plays only when previous() reports that the index moved.
				if (playlist != null && playlist.previous()) {
					play(playlist.getCurrentIndex());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The state is set directly rather than through setState, so no STATE_CHANGED is broadcast
		// on destroy.
		releasePlayer();
		state = PlaybackState.Stopped;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With autoplay on, the current item of the new list starts playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && playlist != null) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// With no playlist the mode is not kept anywhere.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isIdle() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Playing a station or a remote file rather than an asset. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return isPlaying() && item != null && !item.isLocal();
	}

	public boolean hasTrack() {
		return getCurrentItem() != null;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getTrackTitle() {
		AudioItem item = getCurrentItem();
		return item != null && item.title != null && item.title.length() > 0 ? item.title
				: getString(R.string.no_track);
	}

	/** The position in milliseconds, or -1 when nothing is prepared. */
	public int getPosition() {
		// In Preparing the player exists but is not prepared, so -1 is returned rather than asking
		// it.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/** Back to the start of the current item. */
	public void resetCurrent() {
		if (player != null && (isPlaying() || isPaused())) {
			player.seekTo(0);
		}
		// Broadcast even when no seek happened, so listeners still show position 0.
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(
				"com.mivorio.dev137436.app220709.extra.SEEK_POSITION", 0));
	}

	/**
	 * Plays the item at index (-1: the current one); the paused current item resumes.
	 */
	void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// Example: a valid current index 3 gives 3; an invalid current index falls back to 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// A paused current item resumes in place, keeping its position, instead of being rebuilt.
		if (isPaused() && index == playlist.getCurrentIndex()) {
			resume();
			return;
		}
		AudioItem item = playlist.getItem(index);
		// A missing item or refused focus returns before anything changes, leaving the index,
		// player and state as they were.
		if (item == null || !focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			return;
		}
		// The index moves first so that getTrackTitle and the broadcasts below describe the new
		// item.
		playlist.setCurrentIndex(index);
		// The old player is released; stale callbacks from it are ignored because onPrepared
		// checks mp == player.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isLocal()) {
				AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.url));
				// An asset can be a slice of a larger file, so its offset and length are passed;
				// the descriptor is closed once setDataSource has it.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.url);
			}
			// Preparing must be set before prepareAsync, because onPrepared starts playback only
			// in this state.
			setState(PlaybackState.Preparing);
			sendBroadcast(broadcast("TRACK_CHANGED"));
			sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(
					"com.mivorio.dev137436.app220709.extra.NOW_PLAYING_TEXT", getTrackTitle()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure while setting the source releases the player, sets Stopped and sends an
			// ERROR broadcast.
			fail(e.getMessage());
		}
	}

	private void pause() {
		// Only Playing can pause; in any other state the call does nothing.
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		// Focus is requested again because it may have been lost while paused.
		if (isPaused() && focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// A null message, as getMessage can return, falls back to the unable_to_play string.
		sendBroadcast(broadcast("ERROR").putExtra(
				"com.mivorio.dev137436.app220709.extra.ERROR_MESSAGE",
				message != null ? message : getString(R.string.unable_to_play)));
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent("com.mivorio.dev137436.app220709.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra("com.mivorio.dev137436.app220709.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Null when there is no playlist.
		intent.putExtra("com.mivorio.dev137436.app220709.extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from a replaced player, and preparations that finish after a stop or
		// failure changed the state.
		if (mp == player && state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/** The list advances by its repeat mode and order; at its end the player stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A false result from advance, such as the end of a list that does not repeat, stops and
		// releases the player.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.player_error, what, extra));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onFocusLost(boolean canDuck) {
		if (canDuck) {
			if (player != null) {
				// Ducking drops to 20% volume whatever the state, as long as a player exists.
				player.setVolume(0.2f, 0.2f);
			}
		} else if (isPlaying()) {
			pause();
			resumeOnFocusGain = true;
		}
	}

	@Override
	public void onFocusGained() {
		if (player != null) {
			// Volume goes back to full on every gain, undoing any ducking.
			player.setVolume(1.0f, 1.0f);
		}
		if (resumeOnFocusGain) {
			resumeOnFocusGain = false;
			resume();
		}
	}
}
