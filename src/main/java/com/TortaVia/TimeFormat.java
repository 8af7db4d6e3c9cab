package com.TortaVia;

import java.util.Locale;

/**
 * Formats a time in ms for the player's time labels: "m:ss", or "h:mm:ss" from one hour on.
 * Negative times (-1 = unknown) show as "0:00".
 */
public class TimeFormat {

	public static String format(int millis) {
		int seconds = (millis > 0) ? millis / 1000 : 0;
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}
}
