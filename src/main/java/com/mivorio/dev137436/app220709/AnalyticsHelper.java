/*
 * Static helpers that send events through a.a with a string map always holding the fixed package
 * name, but only while a.a() returns true; otherwise each call does nothing.
 */
package com.mivorio.dev137436.app220709;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsHelper {
	
	public static void logPageView(String activityType) {
		if (a.a()) {
			
			final Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev137436.app220709");
			// A null or empty activity type is left out of the map rather than sent as an empty
			// value.
			if (activityType != null && !activityType.equals("")) {
				params.put("activity_type", activityType);
			}
			a.a("page_view", params);
			
		}
	}
	
	public static boolean isAnalyticsEnabled() {
		return a.a();
	}
	
	public static void endSession() {
		if (a.a()) {
			
			a.b();
			
		}
	}
	
	public static void logBannerAd() {
		if (a.a()) {
			
			final Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev137436.app220709");
			a.a("banner_ad", params);
			
		}
	}
	
}
