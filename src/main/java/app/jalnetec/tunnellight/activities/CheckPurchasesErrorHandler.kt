/*
 * RevenueCat error callback object that accepts a PurchasesError and returns Unit.
 */
package app.jalnetec.tunnellight.activities

import com.revenuecat.purchases.PurchasesError

object CheckPurchasesErrorHandler: Function1<PurchasesError, Unit> {

    override fun invoke(error: PurchasesError) {

    }

}
