/*
 * Runs a subscription paywall on top of RevenueCat. onCreate shows a loading indicator and fetches
 * offerings. The success callback picks the week, month and year packages from the "premium"
 * offering, fills in the price labels, attaches the purchase listeners and hides the indicator. A
 * purchase or a restore only leads anywhere when the "premium" entitlement comes back active.
 * After a purchase, handlePurchase logs an analytics event, writes a preference flag and closes
 * the screen. Another button opens the Play subscriptions page in a browser.
 */
package app.jalnetec.tunnellight.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.jalnetec.tunnellight.R
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import app.jalnetec.tunnellight.utils.hide
import app.jalnetec.tunnellight.utils.show

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.restorePurchasesWith

@Suppress("PrivatePropertyName")
class ActivitySubscription : AppCompatActivity() {

    companion object {
        private const val TAG = "ActivitySubscriptionTAG"
        /**
         * These tags are compared by exact equality against whole product skus, so a sku such as
         * "week" matches WEEK_TAG, but "week_1" does not.
         */
        const val MONTH_TAG = "1_month_"
        private const val YEAR_TAG = "1_year_"
        const val WEEK_TAG = "week"
        const val BUY_SUBSCRIPTIONS = "BUY_SUBSCRIPTIONS"

        fun newIntent(context: Context): Intent {
            return Intent(context, ActivitySubscription::class.java)
        }

        /**
         * Returns null when there is no "premium" offering or no package whose product sku equals
         * the tag. When several packages match, the first one in list order wins.
         */
        fun getProductPackage(tag: String, offerings: Offerings): Package? {
            return offerings["premium"]?.availablePackages?.takeIf { it.isNotEmpty() }
                ?.find { it.product.sku == tag }
        }
    }

    /**
     * All three packages stay null until getSku succeeds. They also stay null if the offering
     * lacks the matching sku, in which case that price label keeps its layout text and its button
     * does nothing.
     */
    private var weekSku: Package? = null
    private var monthSku: Package? = null
    private var yearSku: Package? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        show(this)
        getSku()
        setButtonClose()

        setupRestoreButton()
    }

    private fun setupRestoreButton() {
        findViewById<TextView>(R.id.marketPurchases).setOnClickListener {
            storeMarketPlace()
        }
        findViewById<TextView>(R.id.restorePurchases).setOnClickListener {
            // The label shows the loading text until either callback puts the original text back.
            findViewById<TextView>(R.id.restorePurchases).text = getString(R.string.loading)
            Purchases.sharedInstance.restorePurchasesWith(
                onError = {
                    Toast.makeText(this@ActivitySubscription, it.message, Toast.LENGTH_SHORT).show()
                    findViewById<TextView>(R.id.restorePurchases).text = getString(R.string.restore_purchases)
                },
                onSuccess = { purchaserInfo ->
                    findViewById<TextView>(R.id.restorePurchases).text = getString(R.string.restore_purchases)
                    purchaserInfo.entitlements["premium"]?.takeIf { it.isActive }?.let {
                        finish()
                    }
                }
            )
        }
    }

    private fun storeMarketPlace() {
        val i = Intent(Intent.ACTION_VIEW)
        try {
            i.data = Uri.parse("https://play.google.com/store/account/subscriptions")
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Cant open the browser", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    private fun handlePurchase(purchase: Purchase?) {
        val bundle = Bundle()
        bundle.putString("fb_content", purchase.toString())
        // The purchased sku is mapped back through the same three tags to find the loaded product
        // details. Any other sku, or a null purchase, leaves the currency and content type as
        // empty strings.
        val skuDetails: SkuDetails? = when (purchase?.sku) {
            WEEK_TAG -> weekSku?.product
            MONTH_TAG -> monthSku?.product
            YEAR_TAG -> yearSku?.product
            else -> null
        }

        var priceCurrencyCode = ""
        var contentType = ""

        if (skuDetails != null) {
            priceCurrencyCode = skuDetails.priceCurrencyCode
            contentType = skuDetails.sku
        }

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, purchase?.orderId)
        params.putString("purchaseToken", purchase?.purchaseToken)
        params.putString("originalJson", purchase?.originalJson)
        params.putString("sku", purchase?.sku)
        params.putString("CURRENCY", priceCurrencyCode)
        params.putString("CONTENT_TYPE", contentType)
        params.putString("purchaseTime", purchase?.purchaseTime.toString())
        firebaseAnalytics.logEvent(BUY_SUBSCRIPTIONS, bundle)
        // The flag is written false only on this path, which runs after makePurchase has confirmed
        // an active entitlement.
        SharedPreferencesHelper.setBoolean("IS_NO_VIP_PREF_KEY", false)
        finish()
    }

    private fun getSku() {
        // On error only a toast is shown. initUI and hide are not reached, so the three purchase
        // buttons get no click listeners.
        Purchases.sharedInstance.getOfferingsWith(
            onError = {
                Toast.makeText(this@ActivitySubscription, it.message, Toast.LENGTH_SHORT).show()
            },
            onSuccess = { offerings ->
                weekSku = getProductPackage(WEEK_TAG, offerings)
                monthSku = getProductPackage(MONTH_TAG, offerings)
                yearSku = getProductPackage(YEAR_TAG, offerings)
                initUI()
                hide(this)
            }
        )
    }

    private fun initUI() {
        setupClickListenerYear()
        setupClickListenerMonth()
        setupClickListenerWeekTrial()
    }

    private fun setupClickListenerYear() {
        yearSku?.let {
            // getPriceString integer-divides micros by 10000 and then moves the decimal point two
            // places. For example, 4990000 micros becomes 499, which prints as "4.99 USD". 1234567
            // micros is truncated to 123, which prints as "1.23".
            findViewById<TextView>(R.id.premiumOneYearPrice).text = getPriceString(
                it.product.priceAmountMicros,
                it.product.priceCurrencyCode
            )
        }
        findViewById<TextView>(R.id.premiumOneYear).setOnClickListener {
            yearSku?.let {
                makePurchase(it)
            }
        }
    }

    private fun setupClickListenerMonth() {
        monthSku?.let {
            findViewById<TextView>(R.id.premiumOneMonthPrice).text = getPriceString(
                it.product.priceAmountMicros,
                it.product.priceCurrencyCode
            )
        }
        findViewById<TextView>(R.id.premiumOneMonth).setOnClickListener {
            monthSku?.let {
                makePurchase(it)
            }
        }
    }

    private fun setupClickListenerWeekTrial() {
        findViewById<TextView>(R.id.trial).setOnClickListener {
            weekSku?.let {
                makePurchase(it)
            }
        }

        // The week price is wrapped in a formatted string resource, while the month and year
        // prices are set as plain text.
        weekSku?.let {
            findViewById<TextView>(R.id.trialPrice).text = getString(
                R.string.activity_premium_trial_price_title,
                getPriceString(it.product.priceAmountMicros, it.product.priceCurrencyCode)
            )
        }
    }

    // Converts micros to cents, then formats with two decimal places
    private fun getPriceString(priceMicros: Long, priceCurrencyCode: String): String =
        (priceMicros / 10000).toBigDecimal().movePointLeft(2).toString() + " " + priceCurrencyCode

    private fun setButtonClose() {
        findViewById<ImageView>(R.id.close).setOnClickListener {
            // Closing goes through normal back handling instead of calling finish directly.
            onBackPressed()
        }
    }

    private fun makePurchase(product: Package) {
        Purchases.sharedInstance.purchasePackageWith(
            activity = this,
            packageToPurchase = product,
            onError = { error, userCancelled ->
                if (!userCancelled) {
                    Toast.makeText(this@ActivitySubscription, error.message, Toast.LENGTH_SHORT).show()
                }
            },
            onSuccess = { purchase, purchaserInfo ->
                purchaserInfo.entitlements["premium"]?.takeIf { it.isActive }?.let {
                    handlePurchase(purchase)
                }
            }
        )
    }
}
