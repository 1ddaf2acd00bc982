/*
 * Gets and sets mainInterstitialAd on the ActivityConnected passed to the constructor.
 */
package app.jalnetec.tunnellight.activities

import com.google.android.gms.ads.InterstitialAd

class MainInterstitialAdAccessor(
    private val connected: ActivityConnected
) {

    fun set(value: InterstitialAd) {
        connected.mainInterstitialAd = value
    }

    fun get() = connected.mainInterstitialAd


}
