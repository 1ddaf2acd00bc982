// Stand-in for RevenueCat's callback extension functions: each answers later on the main thread
// from the shared instance's store state; see README.
package com.revenuecat.purchases

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.Purchase

private fun post(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { block() }
}

fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (Offerings) -> Unit
) {
    val answer = offerings
    post { onSuccess(answer) }
}

fun Purchases.getPurchaserInfoWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (PurchaserInfo) -> Unit
) {
    val answer = purchaserInfo
    post { onSuccess(answer) }
}

/** Restore finds nothing beyond what purchaserInfo already holds. */
fun Purchases.restorePurchasesWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (PurchaserInfo) -> Unit
) = getPurchaserInfoWith(onError, onSuccess)

/** Succeeds only when a test set purchaseOutcome; otherwise fails, not cancelled by the user. */
fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (Purchase, PurchaserInfo) -> Unit
) {
    val outcome = purchaseOutcome
    post {
        if (outcome != null) {
            purchaserInfo = outcome.second
            onSuccess(outcome.first, outcome.second)
        } else {
            onError(PurchasesError("The store is not available on this device."), false)
        }
    }
}
