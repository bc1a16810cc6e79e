package com.flurry.android;

/**
 * Stand-in for the analytics SDK's session listener, under the name the app's code calls (see a).
 * a() runs when a session starts.
 */
public interface b {
	void a();
}
