/*
 * Callback for b that passes the fixed package name to a.a as a key and value, then sends an
 * app_launch event carrying it.
 */
package com.mivorio.dev137436.app220709;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {

	@Override
	public final void a() {

		a.a("package_name", "com.mivorio.dev137436.app220709");
		
		final Map<String, String> params = new HashMap<String, String>();
		params.put("package_name", "com.mivorio.dev137436.app220709");
		a.a("app_launch", params);
		
	}

}
