/*
 * Formats a playback position for display; negative values show as "0:00", and minutes are not
 * capped at 59, so an hour shows as "60:00".
 */
package com.mivorio.dev137436.app220709;

public final class TimeFormat {

	/** Milliseconds as "m:ss", e.g. 65000 as "1:05". */
	public static String format(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
