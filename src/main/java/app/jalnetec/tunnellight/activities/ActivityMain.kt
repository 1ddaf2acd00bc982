/*
 * Shows the premium upsell screen and sells a weekly subscription through RevenueCat. onCreate
 * builds the views and starts an asynchronous offerings request. When that request finds a week
 * package, the package is stored and the price line is shown. The start button buys whatever
 * package has been stored. A purchase that leaves the "premium" entitlement active logs an
 * analytics event, writes a preference flag and moves on to ActivityConnected. The "later" button
 * goes straight to ActivityConnected.
 */
package app.jalnetec.tunnellight.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.jalnetec.tunnellight.R
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import app.jalnetec.tunnellight.ui.StatusBar

import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith

import java.math.BigDecimal

class ActivityMain : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context) = Intent(context, ActivityMain::class.java)
    }

    private lateinit var googleAnalytics: FirebaseAnalytics
    /**
     * Only the success callback in setupWeekPriceText assigns this. It stays null if the fetch
     * fails or finds no week package, and then the start button does nothing.
     */
    private var weekTrialProduct: com.revenuecat.purchases.Package? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBar.setStatusBarGradient(this)
        googleAnalytics = FirebaseAnalytics.getInstance(this)
        findViewById<TextView>(R.id.buttonLater).setOnClickListener {
            startActivity(Intent(this, ActivityConnected::class.java))
            finish()
        }
        findViewById<TextView>(R.id.buttonStart).setOnClickListener {
            // Tapping does nothing until setupWeekPriceText has stored a package.
            weekTrialProduct?.let { product -> makePurchase(product) }
        }
        Glide.with(this).load(R.drawable.bg).into(findViewById<ImageView>(R.id.imageBg))
        Glide.with(this).load(R.drawable.prerole_premium_logo_image)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.image))
        // The string resource is parsed as HTML so its anchor becomes a link.
        findViewById<TextView>(R.id.privacyPolicyLink).text =
            Html.fromHtml(getString(R.string.privacy_policy_link))
        findViewById<TextView>(R.id.privacyPolicyLink)
            .setLinkTextColor(resources.getColor(R.color.white))
        // The link needs LinkMovementMethod to react to taps; without it the link is drawn but
        // cannot be clicked.
        findViewById<TextView>(R.id.privacyPolicyLink).movementMethod =
            LinkMovementMethod.getInstance()

        val firstBonus = getString(R.string.premium_first_bonus)
        val secondBonus = getString(R.string.premium_second_bonus)
        val thirdBonus = getString(R.string.premium_third_bonus)
        // Each bonus is on its own line. The first two get a trailing period, but the third is
        // used as it is.
        findViewById<TextView>(R.id.premium_desc).text =
            "$firstBonus.\n$secondBonus.\n$thirdBonus"
        setupWeekPriceText()
    }

    /**
     * super is not called, so back does not close this screen right away. After 700 ms,
     * finishAffinity closes this activity and the ones below it in the task.
     */
    override fun onBackPressed() {
        Handler().postDelayed({
            finishAffinity()
        }, 700L)
    }

    fun setupWeekPriceText() {

        // Offerings arrive in a callback. On error only a toast with the message is shown, and the
        // "then" view is left as the layout defines it.
        Purchases.sharedInstance.getOfferingsWith(onError = {
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
        }) { offerings ->

            val offer = ActivitySubscription.getProductPackage(
                ActivitySubscription.WEEK_TAG,
                offerings
            )
            if (offer != null) {
                weekTrialProduct = offer
                val product = offer.product

                findViewById<TextView>(R.id.then).visibility = View.VISIBLE

                val productPrice = getPriceString(
                    product.priceAmountMicros,
                    product.priceCurrencyCode
                )

                // Builds text shaped like "<then> 4.99 USD / <week> (<if_not_canceled>)", using
                // the price from getPriceString.
                findViewById<TextView>(R.id.then).text =
                    getString(R.string.then) + " " + productPrice + " / " + getString(
                        R.string.week
                    ) + " (" + getString(R.string.if_not_canceled) + ")"
            }
        }
    }

    private fun makePurchase(product: com.revenuecat.purchases.Package) {
        // A cancellation by the user shows no toast; any other error shows its message. A
        // successful purchase without an active "premium" entitlement leaves the user on this
        // screen.
        Purchases.sharedInstance.purchasePackageWith(
            this,
            product,
            onError = { error, userCancelled ->
                if (!userCancelled)
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
            },
            onSuccess = { purch, purchaserInfo ->
                if (purchaserInfo.entitlements["premium"]?.isActive == true) {
                    handlePurchase(purch)
                }
            })
    }

    private fun handlePurchase(purchase: Purchase?) {

        val facebookParameters = Bundle().apply {
            this.putString("fb_content", purchase.toString())
        }
        var weekTrialProduct = weekTrialProduct?.product
        var sku = ""
        var currencyCode = ""
        weekTrialProduct?.let {
            sku = it.sku
            currencyCode = it.priceCurrencyCode
        }
        val params = Bundle().apply {
            this.putString(FirebaseAnalytics.Param.ITEM_ID, purchase?.orderId)
            this.putString("purchaseToken", purchase?.purchaseToken)
            this.putString("originalJson", purchase?.originalJson)
            this.putString("sku", purchase?.sku)
            this.putString("CURRENCY", currencyCode)
            this.putString("CONTENT_TYPE", sku)
            this.putString("purchaseTime", purchase?.purchaseTime.toString())
        }
        // The logged bundle holds only the purchase's string form; a null purchase is logged as
        // "null".
        googleAnalytics.logEvent(ActivitySubscription.BUY_SUBSCRIPTIONS, facebookParameters)
        // The flag is written before the screen changes. finish then removes this screen so back
        // cannot return to it.
        SharedPreferencesHelper.setBoolean("IS_NO_VIP_PREF_KEY", false)
        startActivity(Intent(this, ActivityConnected::class.java))
        finish()
    }

    /**
     * Turns micros into text with two decimals. For example, 4990000 / 10000 = 499, and
     * movePointLeft(2) gives "4.99 USD". Integer division drops anything below a cent, so 4995000
     * also gives 4.99.
     */
    private fun getPriceString(priceMicros: Long, priceCurrencyCode: String): String {
        var price = priceMicros / 10000
        //Divide to get cents
        return BigDecimal(price)
            .movePointLeft(2)
            .toString() + " " + priceCurrencyCode //Appends currency code
    }

}
