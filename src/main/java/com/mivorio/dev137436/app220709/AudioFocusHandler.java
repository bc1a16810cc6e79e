/*
 * Requests music-stream audio focus with itself as the listener, and turns the platform's focus
 * codes into calls on an AudioFocusListener: a lost call with a ducking flag, or a gained call.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler
		implements android.media.AudioManager.OnAudioFocusChangeListener {

	AudioManager audioManager;
	AudioFocusListener callback;

	public AudioFocusHandler(Context context, AudioFocusListener callback) {

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.callback = callback;

	}

	/**
	 * duration is passed as the focus gain type; the result is true only when the request is
	 * granted at once.
	 */
	public final boolean requestFocus(int duration) {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC, duration);
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {

		// With no callback, every focus change is dropped.
		if (callback != null) {
			switch (focusChange) {

			case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK): {

				// Transient loss, ducking allowed
				callback.onFocusLost(true);
				break;

			}
			case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
			case (AudioManager.AUDIOFOCUS_LOSS): {

				// Focus lost, no ducking
				callback.onFocusLost(false);
				break;

			}
			case (AudioManager.AUDIOFOCUS_GAIN): {

				// Focus gained
				callback.onFocusGained();
				break;

			}
			// Any other focus code is ignored.
			default: {

				break;

			}
			}
		}

	}

}
