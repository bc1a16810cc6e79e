package com.mivorio.dev137436.app220709;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial helper: the network is a service that is not rebuilt
 * here, so it never has an ad loaded and show() always runs its action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

	private final int timing;

	public InterstitialHelper(int timing) {
		this.timing = timing;
	}

	@Override
	protected int getState() {
		return timing;
	}

	@Override
	protected boolean canShow(Activity context) {
		return isLoaded();
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean tryShow(Activity context) {
		return canShow(context);
	}

	@Override
	protected void load() {
	}
}
