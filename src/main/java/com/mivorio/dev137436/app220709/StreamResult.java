package com.mivorio.dev137436.app220709;

/**
 * A Shoutcast server's status, as its 7.html page gives it.
 */
public final class StreamResult {

	private static final StreamResult EMPTY = new StreamResult();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle;

	/** One shared instance: callers compare with it by reference. */
	public static StreamResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}
