package com.mivorio.dev137436.app220709;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial adds helpers.
 * 
 */
public abstract class InterstitialHelperBase {

	/**
	 * Static state shared by all helpers and the single receiver.
	 */
	static AudioItem currentItem;
	static boolean audioPlaying;

	private static AudioServiceReceiver audioReceiver;
	static boolean awaitingItem;
	protected abstract int getState();
	protected abstract boolean canShow(Activity context);
	protected abstract boolean isLoaded();
	protected abstract boolean tryShow(Activity context);
	protected abstract void load();
	
	static Context appContext;
	
	/**
	 * Registers at most once. Later calls do nothing until unregisterReceiver clears the field.
	 */
	static void registerReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.mivorio.dev137436.app220709.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter, "com.mivorio.dev137436.app220709.permission.BROADCAST", null);
		}
	}
	static void unregisterReceiver(Context context) {
		// The IllegalArgumentException for a receiver not registered with this context is
		// swallowed. The field is cleared anyway, so registration can happen again.
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	private Runnable pendingAction;

	/**
	 * Broadcast receiver for messages from the audioService.
	 * 
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action == null)
					return;
				if ("com.mivorio.dev137436.app220709.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateString = intent
							.getStringExtra("com.mivorio.dev137436.app220709.extra.STATE");
					// Enum.valueOf throws if STATE is absent or is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateString);
					switch (state) {
					case Paused:
						// Only the first Paused state after awaitingItem is set stores the item.
						if (awaitingItem) {
							currentItem = intent
									.getParcelableExtra("com.mivorio.dev137436.app220709.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	boolean interstitialEnabled = true;


	private void runPendingAction() {
		if ( pendingAction != null) {
			pendingAction.run();
			// Cleared after running, so each action runs at most once and later close or fail
			// callbacks find nothing.
			pendingAction = null;
		}
	}

	protected void onHidden() {}

	protected final void onClosed() {
		// onClosed runs the action for ON_CLOSE and ON_CLOSE_OR_FAIL, and onFailed only for
		// ON_CLOSE_OR_FAIL. Both always report finished.
		if ( getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAIL) {
			runPendingAction();
		}
		InterstitialEvents.onFinished();
	}

	protected final void onFailed() {
		if ( getState() == ActionTiming.ON_CLOSE_OR_FAIL) {
			runPendingAction();
		}
		InterstitialEvents.onFinished();
	}

	/**
	 * Try to show an interstitial and perform the specified action at the
	 * point given by getState().
	 * 
	 * @param context Activity.
	 * @param action Action to perform.
	 * @return true if shown, false if it wasn't loaded yet or otherwise could
	 *         not be shown.
	 */
	public final boolean show(Activity context, Runnable action) {
		pendingAction = action;
		if ( getState() == ActionTiming.BEFORE_SHOW) {
			runPendingAction();
			InterstitialEvents.onFinished();
		}
		
		boolean shown = tryShow(context);

		// If nothing was shown, the action runs now whatever the timing, so it is never left
		// waiting for a close that will not come. BEFORE_SHOW has already run and finished.
		if ( !shown && getState() != ActionTiming.BEFORE_SHOW || getState() == ActionTiming.AFTER_SHOW) {
			runPendingAction();
			InterstitialEvents.onFinished();
		}
		return shown;
	}
}
