/*
 * Application subclass that starts the analytics, attribution, push, purchase and ad libraries
 * once per process, and holds the ad objects that screens reach through it. The init block stores
 * the object in the companion instance, so applicationContext() works only after the framework has
 * constructed the App; calling it earlier fails the !! check. onCreate sets up Firebase, Facebook,
 * AppsFlyer, OneSignal and RevenueCat, then starts loading a full-screen interstitial and creates
 * the AppOpenAdTool. Other code reads isOpenInterstitialAdClosed, stoppedAppStateNow() and
 * showAppOpenAd() to coordinate with those ads.
 */
package app.jalnetec.tunnellight

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import app.jalnetec.tunnellight.utils.AppOpenAdTool
import app.jalnetec.tunnellight.utils.id.DeviceID

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.revenuecat.purchases.Purchases

class App : MultiDexApplication() {

    private val revenueApiKey = "YOUR_REVENUECAT_API_KEY"
    private val appsFlyerId = "YOUR_APPSFLYER_DEV_KEY"

    /**
     * Returns false while appOpenAdTool is still null, that is, before onCreate has reached
     * loadSplashAdvest.
     */
    fun stoppedAppStateNow() = appOpenAdTool?.stoppedAppStateNow ?: false

    /**
     * lateinit: assigned in loadOpenAd during onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var openInterstitialAd: InterstitialAd

    /**
     * Set to true by the ad listener once the user closes the interstitial, clicks it or leaves
     * the app through it.
     */
    var isOpenInterstitialAdClosed = false

    companion object {

        private const val TAG = "AppTAG"

        var instance: App? = null

        fun applicationContext(): Context = instance!!.applicationContext

        const val KEY_CURRENT_SERVER = "key_current_server"
        const val IS_NOT_FIRST_START_KEY = "IS_NOT_FIRST_START_KEY"
        const val KEY_ID_CONNECTION = "key_id_connection"

        const val CERTIFICATES = 1
    }

    /**
     * Runs during construction, before attachBaseContext and onCreate, so instance is already set
     * for any later caller.
     */
    init {
        instance = this
    }

    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    private var appOpenAdTool: AppOpenAdTool? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installs the secondary dex files right after the base context is attached, before
        // onCreate touches classes that may live in them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val appsFlyer = AppsFlyerLib.getInstance()

        appsFlyer.setDebugLog(true)

        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)

        appsFlyer.init(appsFlyerId,
            object : AppsFlyerConversionListener {

                override fun onInstallConversionDataLoaded(p0: MutableMap<String, String>?) {
                    Log.d(TAG, "onInstallConversionDataLoaded")
                }

                override fun onInstallConversionFailure(p0: String?) {
                    Log.d(TAG, "onInstallConversionFailure")
                }

                override fun onAppOpenAttribution(p0: MutableMap<String, String>?) {
                    Log.d(TAG, "onAppOpenAttribution")
                }

                override fun onAttributionFailure(p0: String?) {
                    Log.d(TAG, "onAttributionFailure")
                }

            },
            applicationContext
        )

        appsFlyer.startTracking(this)

        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        Purchases.debugLogsEnabled = true
        // The RevenueCat app user id comes from DeviceID, which ties purchases to that device
        // identifier.
        Purchases.configure(this, revenueApiKey, DeviceID().deviceId)

        val attributionData: Map<String, String> = emptyMap()
        Purchases.addAttributionData(attributionData, Purchases.AttributionNetwork.FACEBOOK)

        // The interstitial request is sent before MobileAds.initialize runs in loadSplashAdvest.
        loadOpenAd()

        loadSplashAdvest()

    }

    private fun loadOpenAd() {
        openInterstitialAd = InterstitialAd(this)
        openInterstitialAd.adUnitId = getString(R.string.ads_id_inter_open)
        openInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {}
            override fun onAdOpened() {}
            override fun onAdLeftApplication() {
                isOpenInterstitialAdClosed = true
            }
            override fun onAdClicked() {
                isOpenInterstitialAdClosed = true
            }
            override fun onAdFailedToLoad(errorCode: Int) {}
            override fun onAdClosed() {
                isOpenInterstitialAdClosed = true
            }
        }
        openInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    private fun loadSplashAdvest() {
        MobileAds.initialize(this) {}
        appOpenAdTool = AppOpenAdTool(this)
    }

    /**
     * Returns null and shows nothing when appOpenAdTool has not been created yet.
     */
    fun showAppOpenAd() = appOpenAdTool?.showAppOpenAd()

}
