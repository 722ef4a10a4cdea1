/*
 * Minutes never roll into hours, so 3725000 ms gives 62:05; partial seconds are truncated.
 */
package com.mivorio.dev137436.app344456;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as m:ss, for example 75000 gives 1:15. */
	public static String format(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
