// Stand-in for RevenueCat's PurchasesError: just a message; see README.
package com.revenuecat.purchases

class PurchasesError(val message: String)
