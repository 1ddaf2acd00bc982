// Stand-in for RevenueCat's Purchases: an offline store that answers "unpaid"; see README.
package com.revenuecat.purchases

import android.content.Context
import android.util.Log

class Purchases private constructor() {

    // The store's state: unpaid unless a test sets it. Nothing in the stubs or the app sets a
    // paid state.
    var offerings: Offerings = Offerings(emptyMap())
    var purchaserInfo: PurchaserInfo = PurchaserInfo(EntitlementInfos(emptyMap()))
    var purchaseOutcome: Pair<com.android.billingclient.api.Purchase, PurchaserInfo>? = null

    enum class AttributionNetwork {
        ADJUST,
        APPSFLYER,
        BRANCH,
        FACEBOOK
    }

    companion object {

        @JvmStatic
        var debugLogsEnabled: Boolean = false

        private var instance: Purchases? = null

        /** Throws UninitializedPropertyAccessException until configure has run. */
        @JvmStatic
        val sharedInstance: Purchases
            get() = instance
                ?: throw UninitializedPropertyAccessException("Purchases.configure was not called")

        /** Creates a fresh (unpaid) shared instance and stores it. */
        @JvmStatic
        fun configure(context: Context, apiKey: String, appUserId: String?): Purchases {
            Log.d("Purchases", "configure $appUserId")
            return Purchases().also { instance = it }
        }

        @JvmStatic
        fun addAttributionData(data: Map<String, Any?>, network: AttributionNetwork) {
            Log.d("Purchases", "addAttributionData")
        }
    }
}
