/*
 * Maps a ping string to one of five drawable levels, and defines the byte count of a megabyte.
 */
package app.jalnetec.tunnellight.constants

import app.jalnetec.tunnellight.R

/**
 * This is 1024 × 1024 bytes.
 */
const val BYTES_IN_MEGABYTE = 1048576

fun getPingIndicator(ping: String): Int {
    // A non-numeric string throws NumberFormatException, and a negative value falls to the else
    // branch.
    return when (ping.toInt()) {
        0 -> R.drawable.without_ping
        in 1..50 -> R.drawable.fourth_level_ping
        in 51..150 -> R.drawable.third_level_ping
        in 151..300 -> R.drawable.second_level_ping
        else -> R.drawable.first_level_ping
    }
}
