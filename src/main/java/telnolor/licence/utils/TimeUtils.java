/*
 * Formats seconds as hours, minutes and seconds, for example 3725 gives 1h02m05s.
 */
package telnolor.licence.utils;

public class TimeUtils {


	public static String formatDuration(long duration) {
		return String.format("%dh%02dm%02ds", duration / 3600, (duration % 3600) / 60, (duration % 60));
	}


}
