/*
 * Checks ActivityConnected against purchase state, periodic dialogs and ads. entitle sets the
 * purchaser info on the Purchases singleton, noVip reads the IS_NO_VIP_PREF_KEY preference, and
 * shown counts dialogs by the text of a given view. Calling pause then resume on a single
 * controller makes the screen re-run its resume-time checks after each change.
 */
package app.jalnetec.tunnellight

import android.view.View
import android.widget.TextView
import app.jalnetec.tunnellight.activities.ActivityConnected
import app.jalnetec.tunnellight.activities.ActivitySubscription
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper.Companion.getBoolean
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper.Companion.setBoolean
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper.Companion.setInt
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import kotlinx.android.synthetic.main.activity_connected.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.util.Date

class ConnectedScreenTest : AppTest() {

    private val noVip get() = getBoolean("IS_NO_VIP_PREF_KEY")

    /**
     * Entitlements are keyed by their identifier. Calling it with no arguments leaves an empty
     * map, meaning no entitlement at all.
     */
    private fun entitle(vararg e: EntitlementInfo) {
        Purchases.sharedInstance.purchaserInfo = PurchaserInfo(EntitlementInfos(e.associateBy { it.identifier }))
    }

    /**
     * The third constructor argument is fixed to false; issue is passed as the fourth and defaults
     * to null.
     */
    private fun premium(active: Boolean, issue: Date? = null) = EntitlementInfo("premium", active, false, issue)

    /**
     * Every dialog shown so far is counted, not just the latest, so the counts add up over a whole
     * test.
     */
    private fun shown(view: Int, text: Int) = ShadowDialog.getShownDialogs()
        .count { it.findViewById<TextView>(view)?.text == app.getString(text) }

    private fun onHold() = shown(android.R.id.message, R.string.on_hold)
    private fun restored() = shown(android.R.id.message, R.string.on_hold_restored)
    /**
     * setup() runs the full create-start-resume sequence, and idle() then drains the posted work.
     */
    private fun build() = Robolectric.buildActivity(ActivityConnected::class.java).setup().also { idle() }

    @Test
    fun purchaseStatus() {
        entitle(premium(true))
        val c = build()
        assertEquals(View.GONE, c.get().adsBanner.visibility)
        assertEquals(View.GONE, c.get().premium.visibility)
        assertFalse(noVip)
        assertEquals(0, restored())
        entitle(premium(false))
        // A pause and resume makes the screen read the new entitlement. Inactive without an issue
        // date sets noVip but shows no on-hold dialog.
        c.pause().resume().also { idle() }
        assertTrue(noVip)
        assertEquals(0, onHold())
        // An inactive entitlement with an issue date produces exactly one on-hold dialog.
        entitle(premium(false, Date()))
        c.pause().resume().also { idle() }
        assertEquals(1, onHold())
        // Going from an inactive entitlement with the third flag true to an active one leaves the
        // on-hold count at 1 and shows one restored dialog.
        entitle(EntitlementInfo("premium", false, true, null))
        c.pause().resume().also { idle() }
        entitle(premium(true))
        c.pause().resume().also { idle() }
        assertEquals(1, onHold())
        assertEquals(1, restored())
        assertFalse(noVip)
        // With no entitlements at all, noVip becomes true again.
        entitle()
        c.pause().resume().also { idle() }
        assertTrue(noVip)
    }

    @Test
    fun periodicDialogs() {
        val title = androidx.appcompat.R.id.alertTitle
        // With a start count of 4 and a show count of 9, the estimate dialog appears once when the
        // screen is built.
        setInt("KEY_COUNT_START_APP", 4)
        setInt("key_count_show", 9)
        val c = build()
        assertEquals(1, shown(title, R.string.estimate))
        setInt("KEY_COUNT_START_APP", 3)
        setInt("key_count_show", 5)
        // As on a phone, the window gains focus only after onResume has returned.
        c.pause().windowFocusChanged(false).resume().also { idle() }
        // The try_vip dialog is absent after resume and appears only once the window gains focus.
        assertEquals(0, shown(title, R.string.try_vip))
        c.windowFocusChanged(true).also { idle() }
        assertEquals(1, shown(title, R.string.try_vip))
        setInt("key_count_show", 9)
        c.pause().windowFocusChanged(false).resume().windowFocusChanged(true).also { idle() }
        // The count stays at 1 across all dialogs shown, so this pass shows no second estimate.
        assertEquals(1, shown(title, R.string.estimate))
        entitle(premium(true))
        setBoolean("IS_NO_VIP_PREF_KEY", false)
        setInt("key_count_show", 11)
        c.pause().windowFocusChanged(false).resume().windowFocusChanged(true).also { idle() }
        // As a premium user with the no-VIP flag cleared, try_vip is not shown again even with a
        // show count of 11.
        assertEquals(1, shown(title, R.string.try_vip))
    }

    @Test
    fun adsForNonVip() {
        FakeApi.servers = listOf(server(1, "A Germany", "de", vpnServerPort()))
        val a = launch<ActivityConnected>()
        idle()
        // A lambda is used so that each call reads the log as it stands then.
        val ads = { logs("Ads") }
        val main = "show " + a.getString(R.string.ads_id_inter_main)
        assertTrue("loadAd banner" in ads())
        assertTrue("show " + a.getString(R.string.ads_id_inter_open) in ads())
        val n = ads().count { it == main }
        tapConnect(a)
        // Connecting must add exactly one show of the main interstitial.
        assertEquals(n + 1, ads().count { it == main })
    }

    @Test
    fun noAdsForVip() {
        entitle(premium(true))
        setBoolean("IS_NO_VIP_PREF_KEY", false)
        // For a premium user the servers come from premiumServers. Even after 4 idle seconds, no
        // banner load and no show may be logged.
        FakeApi.premiumServers = listOf(server(1, "A Germany", "de", vpnServerPort()))
        val a = launch<ActivityConnected>()
        tapConnect(a)
        idle(4000)
        assertTrue(logs("Ads").none { it == "loadAd banner" || it.startsWith("show") })
    }

    @Test
    fun premiumOpensSubscription() {
        val a = launch<ActivityConnected>()
        a.premium.performClick()
        assertEquals(ActivitySubscription::class.java.name, started(a)?.component?.className)
    }
}
