package com.mivorio.dev137436.app220709;

/**
 * Events of the interstitial helpers.
 */
final class InterstitialEvents {

	/**
	 * An interstitial is done: its helpers stop watching the player for the paused item.
	 */
	static void onFinished() {
		InterstitialHelperBase.awaitingItem = false;
		if (InterstitialHelperBase.appContext != null) {
			InterstitialHelperBase.unregisterReceiver(InterstitialHelperBase.appContext);
		}
	}
}
