// Stand-in for RevenueCat's Offerings, Offering and Package: plain holders; see README.
package com.revenuecat.purchases

import com.android.billingclient.api.SkuDetails

class Offerings(private val all: Map<String, Offering>) {
    operator fun get(identifier: String): Offering? = all[identifier]
}

class Offering(val identifier: String, val availablePackages: List<Package>)

class Package(val identifier: String, val product: SkuDetails)
