package com.mivorio.dev137436.app220709;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad glue. The ad network is a service that is not rebuilt here: no ad is
 * loaded or shown, and the holder stays empty.
 */
public final class AdManager {

	static void loadAds(Activity activity, LinearLayout holder) {
	}

	static void onActivityStopped(Activity activity) {
	}

	static void onActivityRestart() {
	}
}
