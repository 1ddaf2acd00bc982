/*
 * Checks the offer and subscription screens against a Purchases singleton whose offerings and
 * purchaseOutcome the test sets. pkg builds a store package from SkuDetails JSON and offers wraps
 * packages in a "premium" offering. Purchases fail until buyWorks sets a successful outcome with
 * an active premium entitlement.
 */
package app.jalnetec.tunnellight

import android.content.Intent
import app.jalnetec.tunnellight.activities.ActivityConnected
import app.jalnetec.tunnellight.activities.ActivityMain
import app.jalnetec.tunnellight.activities.ActivitySubscription
import app.jalnetec.tunnellight.activities.ActivitySubscription.Companion.getProductPackage
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper as Prefs
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.revenuecat.purchases.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_subscription.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SubscriptionTest : AppTest() {
    private val store get() = Purchases.sharedInstance

    /**
     * Prices are in micros, so the default 4990000 is shown as "4.99 USD".
     */
    private fun pkg(sku: String, micros: Long = 4990000) = Package(sku, SkuDetails(
        """{"productId":"$sku","price_currency_code":"USD","price_amount_micros":$micros}"""))

    private fun offers(vararg p: Package) = Offerings(mapOf("premium" to Offering("premium", p.toList())))

    private fun buyWorks() {
        val vip = PurchaserInfo(EntitlementInfos(mapOf("premium" to EntitlementInfo("premium", true, true, null))))
        // Until this is set, a purchase fails with "The store is not available on this device."
        // and the no-VIP flag stays set.
        store.purchaseOutcome = Purchase("""{"productId":"1_year_"}""") to vip
    }

    private fun opened(a: android.app.Activity) = started(a)?.component?.className

    @Test
    fun offerShowsWeekPriceAndBuyingMakesVip() {
        store.offerings = offers(pkg("week"))
        val later = launch<ActivityMain>()
        idle()
        assertEquals("then 4.99 USD / week (if not canceled)", later.then.text.toString())
        // Choosing "later" goes to the connected screen without buying.
        later.buttonLater.performClick()
        assertEquals(ActivityConnected::class.java.name, opened(later))

        buyWorks()
        val main = launch<ActivityMain>()
        idle()
        main.buttonStart.performClick()
        idle()
        assertFalse(Prefs.getBoolean("IS_NO_VIP_PREF_KEY"))
        assertEquals(ActivityConnected::class.java.name, opened(main))

        val back = launch<ActivityMain>()
        // The back press finishes the screen only after a delay: it is not finishing at 600 ms and
        // is finishing at 700 ms.
        back.onBackPressed()
        idle(600)
        assertFalse(back.isFinishing)
        idle(100)
        assertTrue(back.isFinishing)
    }

    @Test
    fun plansShowPricesAndEachTapBuys() {
        store.offerings = offers(pkg("week"), pkg("1_month_", 9990000), pkg("1_year_", 29990000))
        val a = launch<ActivitySubscription>()
        idle()
        assertEquals("Free trial, then 4.99 USD per week", a.trialPrice.text.toString())
        assertEquals("9.99 USD", a.premiumOneMonthPrice.text.toString())
        assertEquals("29.99 USD", a.premiumOneYearPrice.text.toString())
        // Each failing purchase shows exactly one more toast, so after tap i the total is i + 1.
        listOf(a.trial, a.premiumOneMonth, a.premiumOneYear).forEachIndexed { i, v ->
            v.performClick()
            idle()
            assertEquals(i + 1, ShadowToast.shownToastCount())
        }
        assertEquals("The store is not available on this device.", ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.getBoolean("IS_NO_VIP_PREF_KEY"))

        buyWorks()
        a.premiumOneYear.performClick()
        idle()
        assertFalse(Prefs.getBoolean("IS_NO_VIP_PREF_KEY"))
        // A successful purchase clears the no-VIP flag and closes the screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun restoreManageAndClose() {
        val a = launch<ActivitySubscription>()
        a.restorePurchases.performClick()
        // The button reads "loading" while the restore runs and goes back to its label after
        // idle().
        assertEquals(a.getString(R.string.loading), a.restorePurchases.text.toString())
        idle()
        assertEquals(a.getString(R.string.restore_purchases), a.restorePurchases.text.toString())
        assertFalse(a.isFinishing)

        a.marketPurchases.performClick()
        val store = started(a)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/account/subscriptions", store.dataString)
        // With this set, startActivity fails for intents that resolve to no activity, so the
        // second tap ends in the browser toast.
        shadowOf(app).checkActivities(true)
        a.marketPurchases.performClick()
        assertEquals("Cant open the browser", ShadowToast.getTextOfLatestToast())

        a.close.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun productPackageNeedsExactSkuInPremium() {
        val week = pkg("week")
        // No offerings, an empty premium offering, and a SKU that only starts with "week" all give
        // null. The match must be exact and returns the same instance.
        assertNull(getProductPackage("week", Offerings(emptyMap())))
        assertNull(getProductPackage("week", offers()))
        assertNull(getProductPackage("week", offers(pkg("weekly"))))
        assertSame(week, getProductPackage("week", offers(pkg("weekly"), week)))
    }
}
