package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK under the names the app's code calls (the SDK's served releases
 * have no members of these forms, such as a session end without arguments): it keeps a session
 * and records the events and properties it is given, and sends nothing anywhere.
 */
public final class a {

	private static boolean session;
	/** Properties given with a(name, value). */
	public static final Map<String, String> properties = new HashMap<String, String>();
	/** Events given with a(name, params) while a session was active, as name and parameters. */
	public static final List<Map.Entry<String, Map<String, String>>> events =
			new ArrayList<Map.Entry<String, Map<String, String>>>();

	/** Starts a session unless one is active; the listener hears of a new one. */
	public static void a(b listener) {
		if (!session) {
			session = true;
			if (listener != null) {
				listener.a();
			}
		}
	}

	/** Whether a session is active. */
	public static boolean a() {
		return session;
	}

	/** Ends the session. */
	public static void b() {
		session = false;
	}

	public static void a(String name, String value) {
		properties.put(name, value);
	}

	public static void a(String name, Map<String, String> params) {
		if (session) {
			events.add(new java.util.AbstractMap.SimpleEntry<String, Map<String, String>>(name,
					new HashMap<String, String>(params)));
		}
	}
}
