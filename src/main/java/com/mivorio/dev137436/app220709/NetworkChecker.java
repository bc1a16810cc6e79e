package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the platform has a connected network. AudioCacheService hands it its context.
 */
public final class NetworkChecker {

	static Context context;

	public static boolean isAvailable() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
