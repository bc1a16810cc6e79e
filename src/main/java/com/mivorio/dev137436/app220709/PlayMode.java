package com.mivorio.dev137436.app220709;

/**
 * How a track is played by default: the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
