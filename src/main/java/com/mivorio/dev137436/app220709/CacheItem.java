package com.mivorio.dev137436.app220709;

/**
 * One entry of the audio cache: where the file of a url goes, its saved position, whether the
 * file is complete, and the state of the url.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
		STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public String path = "";
	public int value;
	public boolean completed;
	public CacheState state = CacheState.NONE;

	public static CacheItem empty() {
		return EMPTY;
	}
}
