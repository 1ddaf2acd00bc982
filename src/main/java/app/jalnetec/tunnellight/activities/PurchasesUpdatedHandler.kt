/*
 * Billing Library listener that sorts each purchase update by its response code and logs the
 * outcome under ActivityConnectedTAG. An OK result with a non-null list logs the purchases, and
 * USER_CANCELED logs a cancellation message. Every other code falls to the final branch, which
 * logs the numeric code; so does OK with a null list, because it fails both earlier checks.
 */
package app.jalnetec.tunnellight.activities

import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

object PurchasesUpdatedHandler : PurchasesUpdatedListener {

    private const val TAG = "ActivityConnectedTAG"

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            Log.d(
                TAG,
                "purchasesUpdatedListener: purchase: $purchases"
            )
            for (purchase in purchases) {
            }
        } else if (billingResult.responseCode
            == BillingClient.BillingResponseCode.USER_CANCELED
        ) {
            Log.d(
                TAG,
                "Handle an error caused by a user cancelling the purchase flow."
            )
        } else {
            Log.d(
                TAG,
                "Handle any other error codes: ${billingResult.responseCode}"
            )
        }
    }
}
