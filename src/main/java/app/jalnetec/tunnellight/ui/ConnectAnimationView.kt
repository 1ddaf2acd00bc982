/*
 * Scales the image between 100% and 110% on both axes, taking 800 ms each way, and repeats until
 * the view leaves its window.
 */
package app.jalnetec.tunnellight.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The connect button: play() starts its looping pulse.
 */
class ConnectAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private val pulse = ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.1f),
        PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.1f)
    ).apply {
        duration = 800
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
    }

    fun play() {
        // A second play while the pulse runs does nothing, so the pulse never restarts mid-cycle.
        if (!pulse.isStarted) pulse.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops the endless animator once the view is detached.
        pulse.cancel()
        super.onDetachedFromWindow()
    }
}
