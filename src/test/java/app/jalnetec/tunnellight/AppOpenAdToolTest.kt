/*
 * Drives HintActivity through stop and start and checks the app-open ad against the Ads log. After
 * setup the ad is loaded but not shown. When the activity is stopped, the app does not yet count
 * as stopped at 600 ms but does at 800 ms, and an ad is then ready to show. Returning shows the ad
 * exactly once, after which none is ready. Once IS_NO_VIP_PREF_KEY is false, returning shows no
 * ad.
 */
package app.jalnetec.tunnellight

import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.jalnetec.tunnellight.activities.hints.HintActivity
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric

class AppOpenAdToolTest : AppTest() {

    @Test
    fun returnToForegroundShowsLoadedAd() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java,
            "app.jalnetec.tunnellight.lifecycle-process")
        val id = app.getString(R.string.ads_id_app_open)
        val shows = { logs("Ads").count { it == "show $id" } }
        val hint = Robolectric.buildActivity(HintActivity::class.java).setup()
        idle()
        assertTrue("loadAd $id" in logs("Ads"))
        assertEquals(0, shows())

        hint.pause().stop()
        idle(600)
        assertFalse(app.stoppedAppStateNow())
        idle(200)
        assertTrue(app.stoppedAppStateNow())
        assertEquals(true, app.showAppOpenAd())

        hint.start().resume()
        assertFalse(app.stoppedAppStateNow())
        val shown = shows()
        assertEquals(1, shown)
        idle()
        assertEquals(false, app.showAppOpenAd())

        SharedPreferencesHelper.setBoolean("IS_NO_VIP_PREF_KEY", false)
        hint.pause().stop()
        idle(800)
        hint.start().resume()
        idle()
        assertEquals(shown, shows())
        hint.pause().stop().destroy()
        idle(800)
    }
}
