/*
 * Collects constants and helpers shared across screens: plugin action names, request and result
 * codes, preference keys, a logger and dp-to-pixel conversion.
 */
package app.jalnetec.tunnellight.constants

import android.app.Activity
import android.content.Context
import app.jalnetec.tunnellight.OutlinePlugin
import java.util.logging.Logger

/**
 * Holds the string values of five plugin actions, so code can check membership in the set.
 */
val CONNECTION_INSTANCE_ACTIONS =
    hashSetOf(
        OutlinePlugin.Action.START.value,
        OutlinePlugin.Action.STOP.value,
        OutlinePlugin.Action.IS_RUNNING.value,
        OutlinePlugin.Action.ON_STATUS_CHANGE.value,
        OutlinePlugin.Action.IS_REACHABLE.value,
    )

const val REQUEST_CODE_PREPARE_VPN = 100
/**
 * Equals the value of Activity.RESULT_OK.
 */
const val RESULT_OK = -1

/**
 * The logger is named after the plugin class, so its output is grouped under that class name.
 */
val LOGGER = Logger.getLogger(OutlinePlugin::class.java.name)

/** Converts dp units to screen pixel units. */
fun dpToPixels(dp: Int, context: Context): Int {
    val density = context.resources.displayMetrics.density
    // The fraction is dropped, so 3 dp at density 2.75 gives 8 pixels.
    return (dp * density).toInt()
}

/** Converts dp units to screen pixel units. */
fun Activity.dpToPixels(dp: Int) = dpToPixels(dp, this)

const val TAG = "ActivityConnectedTAG"
const val KEY_COUNT_START_APP = "KEY_COUNT_START_APP"
const val KEY_COUNT_SHOW = "key_count_show"
const val REQUEST_SELECT_SERVER = 5
