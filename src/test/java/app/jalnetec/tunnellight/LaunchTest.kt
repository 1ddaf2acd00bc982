/*
 * Checks app start-up in two parts. One is the order in which SDKs start, read from the tags in
 * Robolectric's log. The other is the splash screen's routing: on the first start it goes to the
 * hints and back, then to the offer screen once, then to the connected screen.
 */
package app.jalnetec.tunnellight

import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.provider.Settings
import app.jalnetec.tunnellight.activities.ActivityConnected
import app.jalnetec.tunnellight.activities.ActivityMain
import app.jalnetec.tunnellight.activities.ActivitySplash
import app.jalnetec.tunnellight.activities.hints.HintActivity
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper as Prefs
import kotlinx.android.synthetic.main.activity_hint.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class LaunchTest : AppTest() {

    @Test
    fun appStartsSdksInOrder() {
        // ANDROID_ID is unset under Robolectric, so onCreate runs again with one set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        // The log is cleared so that only this onCreate run is compared. The filter keeps the
        // listed tags in the order they were logged.
        ShadowLog.clear()
        app.onCreate()
        val sdks = setOf("FirebaseAnalytics", "AppsFlyer", "Facebook", "OneSignal", "Purchases", "Ads")
        assertEquals(
            listOf(
                "FirebaseAnalytics getInstance", "AppsFlyer setDebugLog", "Facebook sdkInitialize",
                "Facebook activateApp", "AppsFlyer init", "AppsFlyer startTracking", "OneSignal init",
                "Purchases configure dev1", "Purchases addAttributionData",
                "Ads loadAd " + app.getString(R.string.ads_id_inter_open), "Ads initialize"
            ),
            ShadowLog.getLogs().filter { it.tag in sdks }.map { "${it.tag} ${it.msg}" }
        )
        // After onCreate, an app-open ad must be ready.
        assertNotNull(app.showAppOpenAd())
    }

    @Test
    fun firstStartGoesThroughHintsToOfferOnceThenConnected() {
        val splash = launch<ActivitySplash>()
        // The splash waits: nothing has started at 1900 ms, and the hint screen has started at
        // 2000 ms.
        idle(1900)
        assertNull(started(splash))
        idle(100)
        assertEquals(HintActivity::class.java.name, started(splash)!!.component!!.className)

        val hint = launch<HintActivity>()
        hint.buttonContinue.performClick()
        assertTrue(Prefs.getTryBoolean(App.IS_NOT_FIRST_START_KEY))
        val back = started(hint)!!
        assertEquals(ActivitySplash::class.java.name, back.component!!.className)
        // Both flags must be set. The mask ignores any other flags on the intent.
        val clear = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(clear, back.flags and clear)

        // The splash is launched twice with the same intent; the first launch leads to
        // ActivityMain and the second to ActivityConnected.
        val routes = List(2) {
            val s = launch<ActivitySplash>(back)
            idle(2000)
            started(s)!!.component!!.className
        }
        assertEquals(listOf(ActivityMain::class.java.name, ActivityConnected::class.java.name), routes)
        // The count is 3 because the splash was launched three times in all.
        assertEquals(3, Prefs.getInt("KEY_COUNT_START_APP"))
    }
}
