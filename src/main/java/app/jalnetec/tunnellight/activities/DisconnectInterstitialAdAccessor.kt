/*
 * Reads and writes the disconnectInterstitialAd property of the ActivityConnected it wraps.
 */
package app.jalnetec.tunnellight.activities

import com.google.android.gms.ads.InterstitialAd

class DisconnectInterstitialAdAccessor(
    private val connected: ActivityConnected
) {

    fun set(value: InterstitialAd) {
        connected.disconnectInterstitialAd = value
    }

    fun get() = connected.disconnectInterstitialAd


}
