package com.flurry.android;

/**
 * Stand-in for the analytics SDK's session listener (the SDK is served by no registry).
 * a() runs when a session starts.
 */
public interface b {
	void a();
}
