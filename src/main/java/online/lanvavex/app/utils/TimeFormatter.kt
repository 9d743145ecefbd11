/*
 * Formats a non-negative minute count as days, hours and minutes, skipping zero parts and joining
 * the rest with single spaces, so zero minutes yields an empty string.
 */
package online.lanvavex.app.utils

import java.util.concurrent.TimeUnit

class TimeFormatter {
	
	companion object {
		fun minutesToFormat(minutes: Int, daysShorten: String, hoursShorten: String, minutesShorten: String): String {
			var res = ""
			require(minutes >= 0) { "minutes must be > 0" }
			val tmp = TimeUnit.MINUTES.toSeconds(minutes.toLong())
			val days = TimeUnit.SECONDS.toDays(tmp)
			val hours = TimeUnit.SECONDS.toHours(tmp) - days * 24L
			// Example: 1500 minutes gives 1 day, 1 hour and 0 minutes, producing "1 d 1 h" with
			// "d" and "h" as the suffixes.
			val rMinutes = TimeUnit.SECONDS.toMinutes(tmp) - TimeUnit.SECONDS.toHours(tmp) * 60L
			
			if (days > 0) {
				res = "$days $daysShorten"
			}
			
			if (hours > 0L) {
				if (res.isNotEmpty()) {
					res += " "
				}
				res += "$hours $hoursShorten"
			}
			
			if (rMinutes > 0L) {
				if (res.isNotEmpty()) {
					res += " "
				}
				res += "$rMinutes $minutesShorten"
			}
			
			return res
		}
	}
	
}
