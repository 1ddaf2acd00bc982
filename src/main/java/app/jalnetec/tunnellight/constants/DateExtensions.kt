/*
 * Formats a count of seconds as an HH:mm:ss clock string by counting forward from today's
 * midnight.
 */
package app.jalnetec.tunnellight.constants

import java.util.Calendar

fun formatSecondsToConnectedTime(seconds: Long): String {
    val calendar: Calendar = Calendar.getInstance()
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    // Calendar is lenient by default, so 3725 seconds rolls over into 01:02:05, and counts of
    // 86400 or more wrap past midnight.
    calendar.set(Calendar.SECOND, seconds.toInt())
    // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so characters 11 to 18 are the
    // time.
    return calendar.time.toString().substring(11, 19)
}
