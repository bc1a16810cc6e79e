package com.mivorio.dev137436.app220709;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running; the owner posts tick and sets running.
 */
public final class BlinkTimer {
	public final Handler handler = new Handler();
	public boolean running;
	public long intervalMillis = 500;
	public final Runnable tick;

	public BlinkTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
