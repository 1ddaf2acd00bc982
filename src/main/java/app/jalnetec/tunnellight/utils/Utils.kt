/*
 * Adds or removes a centered ProgressBar on the activity's content view, finding it again by its
 * tag, and gives access to the RequestManager instance.
 */
package app.jalnetec.tunnellight.utils

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.jalnetec.tunnellight.server.RequestManager

private const val LOADING_INDICATOR_TAG = "loading_indicator"

fun request(): RequestManager = RequestManager.instance

/**
 * Shows a loading indicator over the activity's content while its data loads.
 */
fun show(activity: Activity) {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    // A second show adds nothing, so a single hide always removes the indicator.
    if (content.findViewWithTag<ProgressBar>(LOADING_INDICATOR_TAG) != null) return
    content.addView(ProgressBar(activity).apply {
        tag = LOADING_INDICATOR_TAG
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
    })
}

fun hide(activity: Activity) {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    // Hiding when no indicator is shown does nothing.
    content.findViewWithTag<ProgressBar>(LOADING_INDICATOR_TAG)?.let { content.removeView(it) }
}
