package com.mivorio.dev137436.app215996;

/**
 * Formats the elapsed time of a track for the player controls.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as minutes and two-digit seconds, m:ss; minutes are not wrapped into hours.
	 * For example, 0 gives "0:00", 65000 gives "1:05" and 3725000 gives "62:05".
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int s = seconds % 60;
		return (seconds / 60) + ":" + (s < 10 ? "0" : "") + s;
	}
}
