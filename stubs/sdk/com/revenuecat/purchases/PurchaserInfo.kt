// Stand-in for RevenueCat's PurchaserInfo, EntitlementInfos and EntitlementInfo: plain holders;
// see README.
package com.revenuecat.purchases

import java.util.Date

class PurchaserInfo(val entitlements: EntitlementInfos)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo(
    val identifier: String,
    val isActive: Boolean,
    val willRenew: Boolean,
    val billingIssueDetectedAt: Date?
)
