/*
 * Changes only the given activity's window. The window takes over drawing the system bar
 * background, so the gradient drawable shows through the transparent bar.
 */
package app.jalnetec.tunnellight.ui

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager
import androidx.core.content.ContextCompat
import app.jalnetec.tunnellight.R

object StatusBar {

    /**
     * Draws the status bar transparent over the window's gradient background.
     */
    fun setStatusBarGradient(activity: Activity) {
        val window = activity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.status_bar_gradient))
    }
}
