package app.jalnetec.tunnellight

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import apiserver.ApiServer
import app.jalnetec.tunnellight.activities.ActivitySplash
import app.jalnetec.tunnellight.server.Transport
import app.jalnetec.tunnellight.vpn.VpnTunnelService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app from its launcher activity with Robolectric as its host, the API stand-in running
 * and the app's API setting pointing at it, and prints the screen that opens. It does the phone's
 * part only (the lifecycle provider, the service binding, time passing) and taps nothing.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val api = ApiServer(0, ApiServer.DATA_FILE)
        System.setProperty(Transport.API_URL_PROPERTY, api.url())
        val application = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(
            ProcessLifecycleOwnerInitializer::class.java,
            "app.jalnetec.tunnellight.lifecycle-process"
        )
        val service = Robolectric.buildService(VpnTunnelService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, VpnTunnelService::class.java),
            service.onBind(Intent())
        )

        var activity: Activity = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        println("Started ${activity.javaClass.simpleName}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        shadowOf(activity).nextStartedActivity?.let { next ->
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, next).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        api.stop()
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
