/*
 * Runs the VPN connect screen and its whole connect and disconnect cycle. A connect tap fetches
 * the user's country, then a server list: the free list when the stored VIP flag is off, the
 * premium list otherwise. It then picks a server, builds a JSON config and sends START on a worker
 * thread to the bound VpnTunnelService. Each outcome, direct or from the local broadcast receiver,
 * ends in sendPluginResult, which either switches to the connected layout or retries the same
 * server through its backup hosts. The shared connectedStatus decides what a button tap does, and
 * one Handler runs the self-rescheduling traffic, ping, timer and ad-retry loops until onDestroy
 * clears it. Purchase checks rewrite the VIP flag, which decides both ads and the server list.
 */
package app.jalnetec.tunnellight.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.jalnetec.tunnellight.App
import app.jalnetec.tunnellight.OutlinePlugin
import app.jalnetec.tunnellight.OutlinePlugin.Action
import app.jalnetec.tunnellight.OutlinePlugin.ConnectionStatus
import app.jalnetec.tunnellight.OutlinePlugin.ErrorCode
import app.jalnetec.tunnellight.OutlinePlugin.IntentExtra
import app.jalnetec.tunnellight.Ping
import app.jalnetec.tunnellight.R
import app.jalnetec.tunnellight.constants.BYTES_IN_MEGABYTE
import app.jalnetec.tunnellight.constants.CONNECTION_INSTANCE_ACTIONS
import app.jalnetec.tunnellight.constants.EXTRA_SERVER
import app.jalnetec.tunnellight.constants.KEY_COUNT_SHOW
import app.jalnetec.tunnellight.constants.KEY_COUNT_START_APP
import app.jalnetec.tunnellight.constants.LOGGER
import app.jalnetec.tunnellight.constants.REQUEST_CODE_PREPARE_VPN
import app.jalnetec.tunnellight.constants.REQUEST_SELECT_SERVER
import app.jalnetec.tunnellight.constants.TAG
import app.jalnetec.tunnellight.constants.formatSecondsToConnectedTime
import app.jalnetec.tunnellight.constants.getPingIndicator
import app.jalnetec.tunnellight.entity.Server
import app.jalnetec.tunnellight.extensions.parseCountryNameToCode
import app.jalnetec.tunnellight.log.OutlineLogger
import app.jalnetec.tunnellight.log.PluginResult
import app.jalnetec.tunnellight.model.ConnectingStatus
import app.jalnetec.tunnellight.model.ServerCountryId
import app.jalnetec.tunnellight.pinger.PingChecker
import app.jalnetec.tunnellight.shadowsocks.ShadowsocksConnectivity
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import app.jalnetec.tunnellight.utils.request
import app.jalnetec.tunnellight.vpn.VpnTunnelService

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getPurchaserInfoWith

import io.reactivex.rxkotlin.subscribeBy

import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.logging.Level

import kotlinx.android.synthetic.main.activity_connected.*

import me.grantland.widget.AutofitTextView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Seconds between server pings; updatePing converts it with TimeUnit, so 3 becomes 3000 ms.
 */
object CheckingPingInterval {
    const val INTERVAL: Long = 3
}

class ActivityConnected : AppCompatActivity() {
    /**
     * Read from preferences on every access, so when checkPurchases rewrites the flag, the next
     * read anywhere in the activity sees the new value.
     */
    private val noVip: Boolean
        get() = SharedPreferencesHelper.getBoolean("IS_NO_VIP_PREF_KEY")

    /**
     * Counted up once per second by startConnectTimer and set back to 0 whenever
     * showConnectActions(false) runs.
     */
    private var connectedSeconds: Long = 0
    /**
     * Kept by executeAsync for START, so that onActivityResult can start the tunnel with the same
     * id and config after the user grants VPN consent. Written on a worker thread.
     */
    private var startRequestConnectionId: String? = null
    private var startRequestConfig: JSONObject? = null
    /**
     * Set by sendPluginResult when a START ends without an active connection. It makes executeVPN
     * use the next host from server.backup instead of server.ip.
     */
    private var mustBackup = false

    /**
     * Index of the next backup host to try. It is reset to 0 on success and when the backups run
     * out.
     */
    private var backupNum = 0
    /**
     * Server of the attempt in progress, set by tryConnect. sendPluginResult retries only while it
     * is non-null.
     */
    private var currentFastServ: Server? = null
    /**
     * Set from the change-location result. When it is non-null, users outside "cn" connect to it
     * directly instead of running the ping search.
     */
    private var selectServer: Server? = null
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected. While it is null, every
     * tunnel call goes to onVpnTunnelServiceNotBound.
     */
    private var vpnTunnelService: VpnTunnelService? = null

    /**
     * handleConnectionActions acts only on CONNECTED or DISCONNECTED, so taps made while this is
     * CONNECTING or null do nothing.
     */
    private var connectedStatus: ConnectingStatus? = null

    /**
     * Raw text of the country response. CheckPingAsyncTask skips servers whose country_code equals
     * it.
     */
    private var myCountry: String? = null
    /**
     * Byte baselines for the traffic counters. They stay null until the first read and are reset
     * on each disconnect.
     */
    private var previousLoadedTraffic: Long? = null
    private var previousSendedTraffic: Long? = null
    private lateinit var dialog: AlertDialog
    private lateinit var disconnectPopupView: View
    private val connectInterstitialAd: InterstitialAd by lazy {
        InterstitialAd(this)
    }

    /**
     * Host in use for the current attempt, either the primary ip or a backup. The ping loop reads
     * it on every run.
     */
    private var selectedServerUrl = ""
    /**
     * Code parsed from the server title, used to look up the map marker position.
     */
    private var selectedServerCountryCode = ""
    private lateinit var billingClient: BillingClient
    lateinit var mainInterstitialAd: InterstitialAd
    lateinit var disconnectInterstitialAd: InterstitialAd
    /**
     * Set in onResume and consumed once in onWindowFocusChanged.
     */
    private var tryVipDialogDue = false

    /**
     * Keeps the showMainAd and showDisconnectAd retry loops alive; each flag is cleared once its
     * ad is shown.
     */
    private var isNeedMainAdShown = false
    private var isNeedDisconnectAdShown = false
    /**
     * Kept so a copy that is still showing can be dismissed before a new one is built.
     */
    private var holdedAccountMessage: Dialog? = null
    private var restoredHoldedAccountMessage: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Billing starts first; checkPurchases(true) runs later, when the billing connection
        // reports OK.
        setupBilling()
        setContentView(R.layout.activity_connected)

        // The init steps below find their views through synthetic properties, so they must run
        // after setContentView.
        initUi()
        initDisconnectDialog()
        initAds()
        initConnectVariable()
        initClickOnConnectButton()
        startConnectionButtonAnimation()
        initClickOtherButton()
        // These are the three broadcasts VpnTunnelBroadcastReceiver turns into plugin results.
        val filter = IntentFilter()
        filter.addAction(Action.START.value)
        filter.addAction(Action.STOP.value)
        filter.addAction(Action.ON_STATUS_CHANGE.value)
        // Starts in the disconnected layout, which also resets the timer text. The bound service
        // may still report a live tunnel later through onServiceConnected.
        showConnectActions(false)
        initAppTrafficListeners()
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnTunnelBroadcastReceiver, filter)
        // BIND_AUTO_CREATE creates the service if it is not running. vpnTunnelService only becomes
        // non-null once onServiceConnected is called back, so actions sent before that take the
        // not-bound path.
        bindService(
            Intent(this, VpnTunnelService::class.java),
            serviceConnectionListener,
            Context.BIND_AUTO_CREATE
        )
        initGarbageCollection()

        findViewById<AutofitTextView>(R.id.premium).setOnClickListener {
            startActivity(Intent(this, ActivitySubscription::class.java))
        }
    }

    /**
     * Loads each static drawable into its view through Glide, which decodes images off the main
     * thread and ties their loading to this activity's lifecycle.
     */
    private fun initUi() {
        Glide.with(this)
            .load(R.drawable.activity_connection_second_background)
            .into(serverCountriesMap)

        Glide.with(this)
            .load(R.drawable.activity_connection_map_indicator_background)
            .into(selectedServerCountryMapIndicator)

        Glide.with(this)
            .load(R.drawable.activity_connection_end_vpn_background)
            .into(endConnection)

        Glide.with(this)
            .load(R.drawable.activity_connection_start_animation_background)
            .into(connectBackground)

        Glide.with(this)
            .load(R.drawable.activity_connection_start_animation_background)
            .into(disconnectBackground)

        Glide.with(this)
            .load(R.drawable.activity_connection_splitter)
            .into(splitter)

        Glide.with(this)
            .load(R.drawable.send_data_image_background)
            .into(loadDataImage)

        Glide.with(this)
            .load(R.drawable.load_data_image_background)
            .into(sendDataImage)

        Glide.with(this)
            .load(R.drawable.activity_connection_change_location_right_drawable)
            .into(selectServerDetailsBackground)

        Glide.with(this)
            .load(R.drawable.activity_connection_change_location_background)
            .into(changeLocationBackground)

        Glide.with(this)
            .load(R.drawable.activity_connection_background)
            .into(background)
    }

    private fun showMainAd() {
        if (isNeedMainAdShown) {
            if (::mainInterstitialAd.isInitialized) {
                // Polls every 2000 ms until the ad has loaded and the app is not stopped, so an ad
                // is never shown over a backgrounded app. Clearing isNeedMainAdShown ends the loop
                // at its next run.
                if (mainInterstitialAd.isLoaded && !stoppedAppStateNow()) {
                    mainInterstitialAd.show()
                    isNeedMainAdShown = false
                } else {
                    handler.postDelayed(
                        { showMainAd() },
                        2000
                    )
                }
            } else {
                // initAds creates the ads only for non-VIP users, so for others this keeps
                // retrying until the flag is cleared.
                initAds()
                handler.postDelayed(
                    { showMainAd() },
                    2000
                )
            }
        }
    }

    /**
     * Builds the main interstitial and starts loading it. After each close the listener loads a
     * new one, so the next showMainAd finds an ad ready.
     */
    private fun initMainAd() {
        mainInterstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.ads_id_inter_main)
            adListener = object : AdListener() {
                override fun onAdLoaded() {}

                override fun onAdFailedToLoad(errorCode: Int) {}

                override fun onAdOpened() {}

                override fun onAdLeftApplication() {}

                override fun onAdClosed() {
                    mainInterstitialAd.loadAd(AdRequest.Builder().build())
                }

                override fun onAdClicked() {}
            }
        }

        mainInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Same retry loop as showMainAd, but when the ad is missing it builds the disconnect ad
     * directly, without checking the VIP flag.
     */
    private fun showDisconnectAd() {
        if (isNeedDisconnectAdShown) {
            if (::disconnectInterstitialAd.isInitialized) {
                if (disconnectInterstitialAd.isLoaded && !stoppedAppStateNow()) {
                    disconnectInterstitialAd.show()
                    isNeedDisconnectAdShown = false
                } else {
                    handler.postDelayed(
                        { showDisconnectAd() },
                        2000
                    )
                }
            } else {
                initDisconnectAd()
                handler.postDelayed(
                    { showDisconnectAd() },
                    2000
                )
            }
        }
    }

    /**
     * Builds the disconnect interstitial and reloads it after each close, as initMainAd does for
     * the main ad.
     */
    private fun initDisconnectAd() {
        disconnectInterstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.ads_id_inter_disconnect)
            adListener = object : AdListener() {
                override fun onAdLoaded() {}

                override fun onAdFailedToLoad(errorCode: Int) {}

                override fun onAdOpened() {}

                override fun onAdLeftApplication() {}

                override fun onAdClosed() {
                    disconnectInterstitialAd.loadAd(AdRequest.Builder().build())
                }

                override fun onAdClicked() {}
            }
        }

        disconnectInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Builds the bottom-anchored confirmation dialog once, so showDisconnectPopup can only show
     * it.
     */
    private fun initDisconnectDialog() {
        disconnectPopupView = LayoutInflater.from(this).inflate(R.layout.disconnect_popup, null)
        val disconnectBtn = disconnectPopupView.findViewById<ImageView>(R.id.disconnect)
        val cancelBtn = disconnectPopupView.findViewById<ImageView>(R.id.cancel)

        val dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        dialogBuilder.setView(disconnectPopupView)
        dialog = dialogBuilder.create()

        disconnectBtn.setOnClickListener {
            // Resetting the baselines first makes the counters of the next session start again
            // from 0.0.
            updatePreviousTrafficData()
            // With connectedStatus CONNECTED this starts the disconnect animation, which sends
            // STOP when it ends.
            handleConnectionActions()
            if (noVip) {
                isNeedDisconnectAdShown = true
                showDisconnectAd()
            }
            dialog.dismiss()
        }

        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }
        val window = dialog.window
        if (window != null) {
            val wlp = window.attributes
            // Gravity.BOTTOM on the window attributes pins the dialog to the bottom edge of the
            // screen.
            wlp.gravity = Gravity.BOTTOM
            window.attributes = wlp
        }

        dialog.setOnDismissListener { dialog ->
            dialog?.dismiss()
        }
    }

    ///garbage
    private var handler = Handler()
    private fun initGarbageCollection() {
        // Posted once, 10000 ms after onCreate, on the shared handler, so onDestroy also removes
        // it if it has not run yet.
        handler.postDelayed(GarbageCollectionRunnable, 10000)
    }

    ////////////////////////////////////////////Ping and load

    fun tryConnect(server: Server) {
        // Storing the server first lets sendPluginResult retry this same server with its backups
        // if START fails.
        currentFastServ = server
        executeVPN(server)
    }

    /**
     * Megabytes received by this app's UID since the baseline, with one decimal. If the difference
     * equals 2.5 times BYTES_IN_MEGABYTE, the result is "2.5". String.format uses the default
     * locale, so the decimal mark can be a comma.
     */
    private fun getLoadedAppTraffic(): String {
        val rxBytes = TrafficStats.getUidRxBytes(applicationInfo.uid)
        // The first call stores the current count as the baseline, so the first value shown is
        // 0.0.
        if (previousLoadedTraffic == null) previousLoadedTraffic = rxBytes
        val trafficInMb = (rxBytes - (previousLoadedTraffic ?: 0L)) / BYTES_IN_MEGABYTE.toDouble()
        return String.format("%.1f", trafficInMb)
    }

    /**
     * Same calculation as getLoadedAppTraffic, applied to bytes sent.
     */
    private fun getSendAppTraffic(): String {
        val txBytes = TrafficStats.getUidTxBytes(applicationInfo.uid)
        if (previousSendedTraffic == null) previousSendedTraffic = txBytes
        val trafficInMb = (txBytes - (previousSendedTraffic ?: 0L)) / BYTES_IN_MEGABYTE.toDouble()
        return String.format("%.1f", trafficInMb)
    }

    /**
     * Moves both baselines to the current counts, so the values shown restart from zero.
     */
    private fun updatePreviousTrafficData() {
        val txBytes = TrafficStats.getUidTxBytes(applicationInfo.uid)
        val rxBytes = TrafficStats.getUidRxBytes(applicationInfo.uid)
        previousSendedTraffic = txBytes
        previousLoadedTraffic = rxBytes
    }

    /**
     * Refreshes both counters every 3000 ms and then posts itself again. The loop runs whatever
     * the connection state is, until onDestroy clears the handler.
     */
    private fun initAppTrafficListeners() {
        handler.postDelayed({
            showLoadedTraffic(getLoadedAppTraffic())
            showSendTraffic(getSendAppTraffic())
            initAppTrafficListeners()
        }, 3000)
    }

    private fun showLoadedTraffic(loadedTraffic: String?) {
        loadData.text = loadedTraffic
    }

    private fun showSendTraffic(sendTraffic: String?) {
        sendData.text = sendTraffic
    }

    private var pingChecker: PingChecker<Activity>? = null

    /**
     * Quits the previous checker before making a new one, so only the checker bound to the current
     * host keeps pinging.
     */
    private fun initPingSettings() {
        pingChecker?.quit()
        pingChecker = PingChecker<Activity>(handler, delayCount = 2)
            .apply {
                setPingListener(createCheckingPingListener())
                start()
                looper
                updatePing(this)
            }
    }

    /**
     * Each call schedules one ping and the next call. The checker given as the argument is
     * compared by identity with the current field.
     */
    private fun updatePing(pingChecker: PingChecker<Activity>) {
        // Pings the current host every INTERVAL seconds, which is 3000 ms. selectedServerUrl is
        // read on each run, so a backup host switch is picked up. The loop ends once a later
        // attempt has replaced its checker.
        handler.postDelayed({
            if (pingChecker !== this@ActivityConnected.pingChecker) return@postDelayed
            pingChecker.queuePing(this@ActivityConnected, selectedServerUrl)
            updatePing(pingChecker)
        }, TimeUnit.SECONDS.toMillis(CheckingPingInterval.INTERVAL))
    }

    /**
     * Forwards each ping result string to the indicator on screen.
     */
    private fun createCheckingPingListener()
            : PingChecker.PingListener<Activity> {
        return object : PingChecker.PingListener<Activity> {
            override fun onPingChecked(target: Activity, ping: String) {
                showServerPing(ping)
            }
        }
    }

    private fun showServerPing(ping: String) {
        // getPingIndicator maps the ping string to a drawable resource for the indicator
        // background.
        pingIndicator.setBackgroundResource(getPingIndicator(ping))
    }

    private var isOpenAdShown = false
    /**
     * Only for non-VIP users. The first start shows the app's open interstitial. Later starts show
     * the main ad, but only when the open interstitial has been closed and App.showAppOpenAd
     * returned false.
     */
    override fun onStart() {
        super.onStart()
        if (noVip) {
            if (!isOpenAdShown) {
                showOpenAd()
            } else {
                if (App.instance!!.isOpenInterstitialAdClosed && !showAppOpenAd()) {
                    isNeedMainAdShown = true
                    showMainAd()
                }
            }
        }
    }

    private fun showAppOpenAd(): Boolean {
        // Returns false when App.instance is null.
        return App.instance?.showAppOpenAd() ?: false
    }

    /**
     * Non-VIP users get both interstitials built and the banner loaded; VIP users get nothing.
     */
    private fun initAds() {
        if (noVip) {
            initMainAd()
            initDisconnectAd()
            adsBanner.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Shows the open interstitial held by App once it is loaded and the app is in the foreground.
     * In every other case it posts itself again after 2000 ms.
     */
    private fun showOpenAd() {
        val openInterstitialAd = App.instance?.openInterstitialAd

        if (!isOpenAdShown && openInterstitialAd != null && openInterstitialAd.isLoaded && !stoppedAppStateNow()) {
            openInterstitialAd.show()
            isOpenAdShown = true
        } else {
            handler.postDelayed(
                { showOpenAd() }, 2000
            )
        }
    }

////////////////////connect//disconnect///////////////////////////////////////////////////////
    private fun initClickOtherButton() {
        changeLocation.setOnClickListener {
            // noVip is passed to the picker. The chosen server comes back in onActivityResult
            // under REQUEST_SELECT_SERVER.
            startActivityForResult(ActivitySelectServer.newIntent(this, noVip), REQUEST_SELECT_SERVER)
        }
    }

    private fun initClickOnConnectButton() {
        // Disconnecting asks for confirmation first; connecting does not.
        endConnection.setOnClickListener {
            showDisconnectPopup()
        }
        startConnectionAnimation.setOnClickListener {
            handleConnectionActions()
        }
    }

    private fun showDisconnectPopup() {
        // Showing a dialog on a finishing activity can throw, because its window is going away.
        if (!this.isFinishing) {
            dialog.show()
        }
    }

    /**
     * CONNECTED leads to the disconnect animation and then STOP. DISCONNECTED leads to the spinner
     * and the country and server requests. Any other state does nothing.
     */
    private fun handleConnectionActions() {
        connectedStatus?.let {
            when (it) {
                ConnectingStatus.CONNECTED -> {
                    showDisconnectActions()
                }
                ConnectingStatus.DISCONNECTED -> {
                    showConnectingActions()
                    if (noVip) {
                        loadCountry()
                    } else {
                        loadCountry()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Sends STOP with the connection id that executeVPN last saved; both branches make the same
     * call.
     */
    private fun handleDisconnectActions() {
        if (noVip) {
            executeAsync(
                SharedPreferencesHelper.getString(App.KEY_ID_CONNECTION),
                Action.STOP.value,
                JSONArray()
            )
        } else {
            executeAsync(
                SharedPreferencesHelper.getString(App.KEY_ID_CONNECTION),
                Action.STOP.value,
                JSONArray()
            )
        }
    }

    /**
     * Marks the status CONNECTING before the request goes out, so further taps are ignored until a
     * result sets it back. If request().country is null, nothing is subscribed.
     */
    private fun loadCountry() {
        connectedStatus = ConnectingStatus.CONNECTING
        showConnectingActions()
        request().country?.subscribeBy(
            onError = {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                it.printStackTrace()
                connectedStatus = ConnectingStatus.DISCONNECTED
                showConnectActions(false)
                connectBackground.visibility = View.GONE
            },
            onSuccess = {
                // the response body can only be read once
                val country = it.string()
                myCountry = country
                loadServers(country)
            }
        )
    }

    /**
     * Spins the connect background through 360 degrees every 2000 ms with up to 1000 repeats,
     * about 2000 s in all. showConnectActions hides the view when the attempt ends.
     */
    private fun showConnectingActions() {
        connectBackground.visibility = View.VISIBLE
        ValueAnimator.ofFloat(0f, 360f).apply {
            repeatCount = 1000
            duration = 2000
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                connectBackground.rotation = animation.animatedValue as Float
            }
            start()
        }
    }

    private fun startConnectionButtonAnimation() {
        startConnectionAnimation.visibility = View.VISIBLE
        startConnectionAnimation.play()
    }

    /**
     * Runs one 2000 ms turn and only sends STOP when it ends, so STOP reaches the service about 2
     * s after the tap.
     */
    private fun showDisconnectActions() {
        disconnectBackground.visibility = View.VISIBLE
        ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 2000
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                disconnectBackground.rotation = animation.animatedValue as Float
            }

            addListener(object : Animator.AnimatorListener {

                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    disconnectBackground.visibility = View.GONE
                    handleDisconnectActions()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            start()
        }
    }

    private var isConnected = false
    /**
     * Switches between the connected layout (time, traffic, end button) and the connect button.
     * isConnected is what keeps startConnectTimer ticking, so passing false also stops the timer.
     */
    private fun showConnectActions(enabled: Boolean) {
        isConnected = enabled
        if (!enabled) {
            connectedSeconds = 0
            connectedTime.text = getString(R.string.default_connection_time)
        }
        startConnectionAnimation.visibility = if (enabled) View.GONE else View.VISIBLE
        connectedTime.visibility = if (enabled) View.VISIBLE else View.GONE
        stopConnectionTitle.visibility = if (enabled) View.VISIBLE else View.GONE
        splitter.visibility = if (enabled) View.VISIBLE else View.GONE
        loadData.visibility = if (enabled) View.VISIBLE else View.GONE
        loadDataImage.visibility = if (enabled) View.VISIBLE else View.GONE
        loadDataUnitData.visibility = if (enabled) View.VISIBLE else View.GONE
        sendDataUnitData.visibility = if (enabled) View.VISIBLE else View.GONE
        sendData.visibility = if (enabled) View.VISIBLE else View.GONE
        sendDataImage.visibility = if (enabled) View.VISIBLE else View.GONE
        endConnection.visibility = if (enabled) View.VISIBLE else View.GONE
        connectBackground.visibility = View.GONE
        // Every switch into the connected layout asks non-VIP users for a main ad.
        if (enabled && noVip) {
            isNeedMainAdShown = true
            showMainAd()
        }
    }

    /**
     * Non-VIP users get the free list and others the premium list; both branches pick a server the
     * same way. An empty list or a failed request puts the screen back to disconnected.
     */
    private fun loadServers(countryCode: String) {
        if (noVip) {
            request().server?.subscribeBy(
                onError = {
                    it.printStackTrace()
                    connectedStatus = ConnectingStatus.DISCONNECTED
                    showConnectActions(false)
                },
                onSuccess = {
                    if (it.servers.isNotEmpty()) {
                        // For a "cn" user only "cn" servers are used, and the first one is taken.
                        // With no server to try, the attempt ends as a failed request does.
                        when (countryCode) {
                            "cn" -> {
                                val chineseServers = it.servers.filter { server ->
                                    server.country_code == "cn"
                                }
                                if (chineseServers.isNotEmpty()) {
                                    tryConnect(chineseServers[0])
                                } else {
                                    connectedStatus = ConnectingStatus.DISCONNECTED
                                    showConnectActions(false)
                                }
                            }
                            else -> {
                                // With no server chosen, the ping search runs in the background;
                                // otherwise the chosen server is used as it is.
                                if (selectServer == null) {
                                    CheckPingAsyncTask().execute(it.servers)
                                } else {
                                    selectServer?.let { server -> tryConnect(server) }
                                }
                            }
                        }
                    } else {
                        connectedStatus = ConnectingStatus.DISCONNECTED
                        showConnectActions(false)
                    }
                }
            )
        } else {
            // Premium list, with the same selection rules as the free branch above.
            request().serverPremium?.subscribeBy(
                onError = {
                    it.printStackTrace()
                    connectedStatus = ConnectingStatus.DISCONNECTED
                    showConnectActions(false)
                },
                onSuccess = {
                    if (it.servers.isNotEmpty()) {
                        when (countryCode) {
                            "cn" -> {
                                val chineseServers = it.servers.filter { server ->
                                    server.country_code == "cn"
                                }
                                if (chineseServers.isNotEmpty()) {
                                    tryConnect(chineseServers[0])
                                } else {
                                    connectedStatus = ConnectingStatus.DISCONNECTED
                                    showConnectActions(false)
                                }
                            }
                            else -> {
                                if (selectServer == null) {
                                    CheckPingAsyncTask().execute(it.servers)
                                } else {
                                    selectServer?.let { server -> tryConnect(server) }
                                }
                            }
                        }
                    } else {
                        connectedStatus = ConnectingStatus.DISCONNECTED
                        showConnectActions(false)
                    }
                }
            )
        }
    }

    /**
     * Pings every candidate on the AsyncTask background thread, and onPostExecute hands the winner
     * to tryConnect on the UI thread. params[0][0] needs a non-empty list, which loadServers
     * checks before it starts the task.
     */
    private inner class CheckPingAsyncTask : AsyncTask<List<Server>, Void, Server>() {

        override fun doInBackground(vararg params: List<Server>): Server {
            var bestServer = params[0][0]
            var minPing = Double.MAX_VALUE

            for (server in params[0]) {
                // Servers in the user's own country and "cn" servers are skipped, and so are
                // servers that don't answer (ping 0). If every server is skipped, the first server
                // in the list is returned. Ties keep the earlier server.
                if (myCountry != server.country_code && server.country_code != "cn") {
                    val ping = Ping.getPing(server)
                    // Example with myCountry "de": A (de) is skipped, B pings 80, C pings 0 and D
                    // pings 45. B replaces the first server with minPing 80, C is ignored, and D
                    // becomes the best at 45.
                    if (ping > 0 && ping < minPing) {
                        bestServer = server
                        minPing = ping
                    }
                }
            }
            return bestServer
        }

        override fun onPostExecute(bestServer: Server) {
            tryConnect(bestServer)
        }
    }

    private fun initConnectVariable() {
        // The first tap then takes the connect path in handleConnectionActions.
        connectedStatus = ConnectingStatus.DISCONNECTED
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the receiver registration and service binding made in onCreate.
        LocalBroadcastManager.getInstance(baseContext)
            .unregisterReceiver(vpnTunnelBroadcastReceiver)
        baseContext.unbindService(serviceConnectionListener)
        // Ends the self-rescheduling traffic, ping, timer and ad retries, and the ping thread.
        handler.removeCallbacksAndMessages(null)
        pingChecker?.quit()
    }

    override fun onResume() {
        super.onResume()
        // Each resume queries the entitlement again, so a purchase made elsewhere takes effect
        // here.
        checkPurchases()
        SharedPreferencesHelper.setInt(KEY_COUNT_SHOW, SharedPreferencesHelper.getInt(
            KEY_COUNT_SHOW) + 1)

        // With the counter at 6, 12 or 18 the VIP dialog is due: it shows once, when the window
        // next gains focus. At 10 or 20 the rating dialog shows if the app was started more than
        // 3 times. At 30 both show.
        if (SharedPreferencesHelper.getInt(KEY_COUNT_SHOW) % 6 == 0) tryVipDialogDue = true
        if (SharedPreferencesHelper.getInt(KEY_COUNT_SHOW) % 10 == 0 &&
            SharedPreferencesHelper.getInt(KEY_COUNT_START_APP) > 3) showDialogTryEstimate()
    }

    /**
     * Showing only once the window has focus lets the hasWindowFocus check in showDialogTryVIP
     * pass.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && tryVipDialogDue) {
            tryVipDialogDue = false
            showDialogTryVIP()
        }
    }

    private fun checkPurchases() = checkPurchases(false)

    /**
     * Reads the "premium" entitlement. If it is active, ads are turned off, and after an earlier
     * hold notice a "restored" message shows and both hold flags are cleared. An inactive
     * entitlement with willRenew set or a billing issue detected turns ads on and shows the hold
     * message once. Any other result, including no entitlement, turns ads on and clears the flags.
     */
    fun checkPurchases(fromStartActivity: Boolean) {
        Log.d(TAG, "checkPurchases")
        Purchases.sharedInstance.getPurchaserInfoWith(
            CheckPurchasesErrorHandler,
            {
                val entitlement = it.entitlements.all["premium"]
                if (entitlement != null) {
                    if (entitlement.isActive) {
                        disableAdvertShowing()
                        if (SharedPreferencesHelper.getTryBoolean("HOLD_ACCOUNT_KEY")) {
                            showRestoredHoldedAccountMessage()
                            SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_KEY", false)
                            SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_SHOWED_KEY", false)
                        }
                    } else if (
                        (!entitlement.willRenew &&
                            entitlement.billingIssueDetectedAt != null) ||
                        entitlement.willRenew
                    ) {
                        enableAdvertShowing(fromStartActivity)
                        // HOLD_ACCOUNT_SHOWED_KEY limits the hold message to one showing until an
                        // active or expired result clears it.
                        if (!SharedPreferencesHelper.getTryBoolean("HOLD_ACCOUNT_SHOWED_KEY")) {
                            SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_KEY", true)
                            SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_SHOWED_KEY", true)
                            showHoldedAccountMessage()
                        }
                    } else {
                        enableAdvertShowing(fromStartActivity)
                        SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_KEY", false)
                        SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_SHOWED_KEY", false)
                    }
                } else {
                    enableAdvertShowing(fromStartActivity)
                    SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_KEY", false)
                    SharedPreferencesHelper.setBoolean("HOLD_ACCOUNT_SHOWED_KEY", false)
                }
            }
        )
    }

    /**
     * Dismisses any copy that is still showing, so at most one hold dialog is on screen. The
     * positive button opens the store subscriptions page.
     */
    private fun showHoldedAccountMessage() {
        holdedAccountMessage?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        holdedAccountMessage = AlertDialog.Builder(this)
            .setMessage(R.string.on_hold)
            .setPositiveButton(R.string.fix) { dialog, _ ->
                storeMarketPlace()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.hide, HoldedAccountDismissListener)
            .create()
        if (!this.isFinishing) {
            holdedAccountMessage?.show()
        }
    }

    /**
     * Same single-instance rule as showHoldedAccountMessage, with only a hide button.
     */
    private fun showRestoredHoldedAccountMessage() {
        restoredHoldedAccountMessage?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }

        restoredHoldedAccountMessage = AlertDialog.Builder(this)
            .setMessage(R.string.on_hold_restored)
            .setPositiveButton(R.string.hide, RestoredHoldedAccountDismissListener)
            .create()
        if (!this.isFinishing) {
            restoredHoldedAccountMessage?.show()
        }
    }

    private fun storeMarketPlace() {
        // ActivityNotFoundException is thrown when no installed app handles the VIEW intent; a
        // toast shows instead.
        try {
            startActivity(
                Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/account/subscriptions")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            Toast.makeText(this, "Cant open the browser", Toast.LENGTH_SHORT).show()
            anfe.printStackTrace()
        }
    }

    /**
     * fromStartActivity is true only on the call made from setupBilling.
     */
    private fun enableAdvertShowing(fromStartActivity: Boolean) {
        enableAdvertShowing()
        if (fromStartActivity) {
            canShowAdsVideo()
        }
    }

    private var countCanShow = 0
    /**
     * Polls every 500 ms while the app has been started at most once or the user is VIP, for at
     * most 20 calls. The count goes up before the check, so the 20th call stops, after 19 delays
     * of about 9.5 s in all.
     */
    private fun canShowAdsVideo() {
        countCanShow++
        if ((SharedPreferencesHelper.getInt(KEY_COUNT_START_APP) <= 1 || !noVip) && countCanShow < 20) {
            handler.postDelayed({ canShowAdsVideo() }, 500)
        }
    }

    /**
     * Returns false when App.instance is null, so ads may then show.
     */
    private fun stoppedAppStateNow(): Boolean = App.instance?.stoppedAppStateNow() ?: false

    /**
     * Turns the VIP flag on by writing false to the no-VIP key, and hides the banner and premium
     * button at once.
     */
    private fun disableAdvertShowing() {
        SharedPreferencesHelper.setBoolean("IS_NO_VIP_PREF_KEY", false)
        adsBanner.visibility = View.GONE
        premium.visibility = View.GONE
    }

    /**
     * Only rewrites the flag; views hidden by disableAdvertShowing stay hidden.
     */
    private fun enableAdvertShowing() {
        SharedPreferencesHelper.setBoolean("IS_NO_VIP_PREF_KEY", true)
    }

    /**
     * BillingClient is connected to Google Play billing. Only an OK setup triggers the purchase
     * check, and a dropped connection is only logged.
     */
    private fun setupBilling() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "The billing client is ready. You can query purchases here.")
                    checkPurchases(true)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Try to restart the connection on the next request to Google Play by calling the startConnection() method.")
            }
        })
    }

    /**
     * Created when the activity object is built, so it already exists when onCreate binds the
     * service.
     */
    private val serviceConnectionListener: ServiceConnection = createServiceConnectionListener()

    private val vpnTunnelBroadcastReceiver = VpnTunnelBroadcastReceiver()

    private val purchasesUpdatedListener: PurchasesUpdatedListener =
        PurchasesUpdatedHandler

////////////////////////////////////////////Vpn//////////////////////////////////////////////////
    private fun executeVPN(server: Server) {
        val uuidString = UUID.randomUUID().toString()
        SharedPreferencesHelper.setString(App.KEY_ID_CONNECTION, uuidString)
        val data = JSONArray()
        val json = JSONObject()
        try {
            // Example with backup of size 2: the first try uses ip. The first failure uses
            // backup[0], and backupNum becomes 1. The second uses backup[1], and it becomes 2. On
            // the third, 2 + 1 > 2, so the attempt ends after three hosts.
            if (mustBackup) {
                if (backupNum + 1 > server.backup.size) {
                    Toast.makeText(this@ActivityConnected, "Connect error", Toast.LENGTH_SHORT)
                        .show()
                    mustBackup = false
                    currentFastServ = null
                    backupNum = 0
                    connectedStatus = ConnectingStatus.DISCONNECTED
                    showConnectActions(false)
                    return
                }
                json.put("host", server.backup[backupNum])
                selectedServerUrl = server.backup[backupNum]
                backupNum++
            } else {
                json.put("host", server.ip)
                selectedServerUrl = server.ip
            }
            json.put("port", server.port)
            json.put("password", server.password)
            json.put("method", "aes-256-cfb")
            // executeAsync reads only index 1, so the config object must sit second.
            data.put("sdfds")
            data.put(json)
            showSelectedServer(server)
            initServerLocationOnMap()
            SharedPreferencesHelper.setInt(App.KEY_CURRENT_SERVER, server.id)
        } catch (e: Exception) {
        }

        executeAsync(uuidString, Action.START.value, data)
    }

    /**
     * Restarts pinging for the new host, then splits the title at its first space. "Frankfurt
     * Germany" gives ["Frankfurt", "Germany"]. A title with no space makes serverInfo[1] throw,
     * which executeVPN's catch absorbs.
     */
    private fun showSelectedServer(server: Server) {
        initPingSettings()

        val serverInfo = server.title.replaceFirst(" ", "____").split("____")

        selectedServerCountryCode = parseCountryNameToCode(serverInfo[1])
        countryServerIndicator.text = "${serverInfo[0]} ${parseCountryNameToCode(serverInfo[1])}"
    }

    /**
     * Codes missing from ServerCountryId hide the marker instead of placing it.
     */
    private fun initServerLocationOnMap() {
        selectedServerCountryMapIndicator.visibility = View.VISIBLE
        val serverId = ServerCountryId.getById(selectedServerCountryCode)

        if (serverId != null) {
            selectedServerCountryMapIndicator.x = calculateServerXCoordinate(serverId)
            selectedServerCountryMapIndicator.y = calculateServerYCoordinate(serverId)
        } else {
            selectedServerCountryMapIndicator.visibility = View.GONE
        }
    }

    /**
     * Resource values are percentages of the map size, and the division is an integer one. With
     * width 1080 and a value of 45, 1080 / 100 = 10, and 10 * 45 = 450 px.
     */
    private fun calculateServerXCoordinate(it: ServerCountryId) =
        (serverCountriesMap.width / 100 * resources.getInteger(
            getSelectedServerXCoordinate(it)
        )).toFloat()

    /**
     * Unlike the x value, this adds the map's own top offset.
     */
    private fun calculateServerYCoordinate(it: ServerCountryId) =
        (serverCountriesMap.height / 100 * resources.getInteger(
            getSelectedServerYCoordinate(it)
        )).toFloat() + serverCountriesMap.y

    /**
     * An exhaustive when over ServerCountryId, so adding an enum value fails to compile until both
     * tables have it.
     */
    private fun getSelectedServerXCoordinate(serverId: ServerCountryId) = when (serverId) {
        ServerCountryId.GERMANY -> R.integer.germany_server_location_x
        ServerCountryId.RUSSIA -> R.integer.russia_server_location_x
        ServerCountryId.NETHERLANDS -> R.integer.netherlands_server_location_x
        ServerCountryId.TAIWAN -> R.integer.taiwan_server_location_x
        ServerCountryId.JAPAN -> R.integer.japan_server_location_x
        ServerCountryId.CHINA -> R.integer.china_server_location_x
        ServerCountryId.ITALY -> R.integer.italy_server_location_x
        ServerCountryId.USA -> R.integer.usa_server_location_x
        ServerCountryId.UNITED_KINGDOM -> R.integer.uk_server_location_x
    }

    private fun getSelectedServerYCoordinate(serverId: ServerCountryId) = when (serverId) {
        ServerCountryId.GERMANY -> R.integer.germany_server_location_y
        ServerCountryId.RUSSIA -> R.integer.russia_server_location_y
        ServerCountryId.NETHERLANDS -> R.integer.netherlands_server_location_y
        ServerCountryId.TAIWAN -> R.integer.taiwan_server_location_y
        ServerCountryId.JAPAN -> R.integer.japan_server_location_y
        ServerCountryId.CHINA -> R.integer.china_server_location_y
        ServerCountryId.ITALY -> R.integer.italy_server_location_y
        ServerCountryId.USA -> R.integer.usa_server_location_y
        ServerCountryId.UNITED_KINGDOM -> R.integer.uk_server_location_y
    }

    /**
     * Runs every action on a new thread, so blocking calls such as reachability checks stay off
     * the UI thread. Errors are logged, and only actions listed in CONNECTION_INSTANCE_ACTIONS
     * report an UNEXPECTED error result.
     */
    private fun executeAsync(connectionId: String, action: String, args: JSONArray) {
        Thread {
            try {
                if (Action.START.`is`(action)) {
                    startRequestConnectionId = connectionId
                    startRequestConfig = args.getJSONObject(1)
                    prepareAndStartVpnConnection()
                } else if (Action.STOP.`is`(action)) {
                    stopVpnConnection(connectionId)
                } else if (Action.IS_REACHABLE.`is`(action)) {
                    val reachable = ShadowsocksConnectivity.isServerReachable(
                        args.getString(1),
                        args.getInt(2)
                    )
                    val result = PluginResult(PluginResult.Status.OK, reachable)
                    sendPluginResult(connectionId, action, result)
                } else if (Action.IS_RUNNING.`is`(action)) {
                    val running = isConnectionActive(connectionId)
                    val result = PluginResult(PluginResult.Status.OK, running)
                    sendPluginResult(connectionId, action, result)
                } else if (Action.INIT_ERROR_REPORTING.`is`(action)) {
                    val apiKey = args.getString(0)
                    OutlineLogger.initializeErrorReporting(baseContext, apiKey)
                    LOGGER.fine("SUCCESS")
                } else if (Action.REPORT_EVENTS.`is`(action)) {
                    OutlineLogger.sendLogs(args.getString(0))
                    LOGGER.fine("SUCCESS")
                } else {
                    LOGGER.severe(
                        String.format(Locale.ROOT, "Unexpected asynchronous action %s", action)
                    )
                }
            } catch (e: Exception) {
                LOGGER.log(Level.SEVERE, "Unexpected error while executing action.", e)
                if (isConnectionInstanceAction(action)) {
                    val result =
                        PluginResult(PluginResult.Status.ERROR, ErrorCode.UNEXPECTED.value)
                    sendPluginResult(connectionId, action, result)
                } else {
                    LOGGER.fine("ERRRRRRRROR!")
                }
            }
        }.start()
    }

    /**
     * When consent is still needed, nothing starts here; onActivityResult continues the start
     * later.
     */
    private fun prepareAndStartVpnConnection() {
        if (prepareVpnService()) {
            startVpnConnection()
        }
    }

    private fun prepareVpnService(): Boolean {
        LOGGER.fine("Preparing VPN.")
        val prepare = VpnService.prepare(baseContext)
        // A non-null intent means the user has not yet granted VPN consent. The connection then
        // starts from onActivityResult with REQUEST_CODE_PREPARE_VPN instead of here.
        if (prepare != null) {
            LOGGER.info("prepare VPN with activity")
            startActivityForResult(prepare, REQUEST_CODE_PREPARE_VPN)
            return false
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_SELECT_SERVER comes from the change-location screen. REQUEST_CODE_PREPARE_VPN is
        // the VPN consent prompt from prepareVpnService.
        if (requestCode == REQUEST_SELECT_SERVER) {
            if (resultCode == RESULT_OK) {
                // The cast throws if the extra is missing, so RESULT_OK must always carry
                // EXTRA_SERVER.
                val serializableExtra = data?.getSerializableExtra(EXTRA_SERVER)
                selectServer = serializableExtra as Server
                reconnectToServer()
                if (noVip) {
                    startActivity(ActivitySubscription.newIntent(this))
                }
            }
            return
        }

        if (requestCode != REQUEST_CODE_PREPARE_VPN) {
            LOGGER.warning("Received non-requested activity result.")
            return
        }

        // A refusal is reported as a failed START. sendPluginResult then retries through
        // executeVPN with the next backup host while currentFastServ is set.
        if (resultCode != Activity.RESULT_OK) {
            LOGGER.severe("Failed to prepare VPN.")
            val result = PluginResult(
                PluginResult.Status.ERROR,
                ErrorCode.VPN_PERMISSION_NOT_GRANTED.value
            )
            sendPluginResult(startRequestConnectionId, Action.START.value, result)
            return
        }
        try {
            startVpnConnection()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

////////////////////reconnecting//////////////////////////////
    /**
     *  reconnect to selected server
     */
    private fun reconnectToServer() {
        if (connectedStatus == ConnectingStatus.CONNECTED) {
            handleConnectionActions()
            handler.postDelayed({
                connectedStatus = ConnectingStatus.DISCONNECTED
                handleConnectionActions()
            }, 3000)
        } else if (connectedStatus == ConnectingStatus.DISCONNECTED) {
            handleConnectionActions()
        }
    }

//////////////////connect vpn//////////////////////////////////////////////
    private fun startVpnConnection() {
        // Runs on the executeAsync thread, or on the UI thread when called from onActivityResult.
        // A missing service becomes an UNEXPECTED START result, which leads sendPluginResult into
        // the backup retry.
        LOGGER.info("Starting VPN connection")
        if (vpnTunnelService == null) {
            onVpnTunnelServiceNotBound(Action.START, startRequestConnectionId)
            return
        }
        try {
            vpnTunnelService!!.startConnection(startRequestConnectionId, startRequestConfig)
        }catch (e: IllegalArgumentException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            runOnUiThread {
                connectedStatus = ConnectingStatus.DISCONNECTED
                showConnectActions(false)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            runOnUiThread {
                connectedStatus = ConnectingStatus.DISCONNECTED
                showConnectActions(false)
            }
        }
    }

    ////////////////////disconnect vpn//////////////////////////////////////////////
    private fun stopVpnConnection(connectionId: String) {
        LOGGER.info("Stopping VPN connection.")

        if (vpnTunnelService == null) {
            onVpnTunnelServiceNotBound(Action.STOP, connectionId)
            return
        }

        try {
            vpnTunnelService!!.stopConnection(connectionId)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false both when the tunnel is down and when the service is not bound. In the second
     * case it also sends an IS_RUNNING error, which sendPluginResult ignores because it handles
     * only START and STOP.
     */
    private fun isConnectionActive(connectionId: String?): Boolean {
        var running = false
        if (vpnTunnelService == null) {
            onVpnTunnelServiceNotBound(Action.IS_RUNNING, connectionId)
            return false
        }
        try {
            running = vpnTunnelService!!.isConnectionActive(connectionId)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return running
    }

    private fun isConnectionInstanceAction(action: String): Boolean {
        return CONNECTION_INSTANCE_ACTIONS.contains(action)
    }

    private fun onVpnTunnelServiceNotBound(action: Action, connectionId: String?) {
        LOGGER.severe("VPN service not bound.")
        val result =
            PluginResult(PluginResult.Status.ERROR, ErrorCode.UNEXPECTED.value)
        sendPluginResult(connectionId, action.value, result)
    }

    /**
     * Shared endpoint for direct results and service broadcasts; runOnUiThread moves the work onto
     * the UI thread. For START, result.status is only logged: success is decided by asking the
     * service whether the connection is active. STOP clears the saved id and server and shows the
     * disconnected layout.
     */
    fun sendPluginResult(connectionId: String?, action: String, result: PluginResult) {
        Log.d(OutlinePlugin::class.java.name, result.message + " " + result.status)
        runOnUiThread {
            if (action == Action.START.value) {
                // A live tunnel clears the backup state and starts the timer; otherwise the same
                // server is tried with its next backup host.
                if (isConnectionActive(connectionId)) {
                    mustBackup = false
                    currentFastServ = null
                    backupNum = 0
                    connectedStatus = ConnectingStatus.CONNECTED
                    showConnectActions(true)
                    startConnectTimer()
                } else {
                    mustBackup = true
                    currentFastServ?.let { server -> executeVPN(server) }
                }
            } else if (action == Action.STOP.value) {
                SharedPreferencesHelper.setString(App.KEY_ID_CONNECTION, "")
                SharedPreferencesHelper.setInt(App.KEY_CURRENT_SERVER, 0)
                connectedStatus = ConnectingStatus.DISCONNECTED
                showConnectActions(false)
            }
        }
    }

    /**
     * Adds one second per tick and reschedules itself only while isConnected is true, so
     * showConnectActions(false) ends it.
     */
    private fun startConnectTimer() {
        handler.postDelayed({
            if (isConnected) {
                connectedSeconds++
                connectedTime.text = formatSecondsToConnectedTime(connectedSeconds)
                startConnectTimer()
            }
        }, 1000)
    }

    ////////////////////////////////////////////Alert///////////////////////////////////////////////////////////////////
    private fun showDialogTryVIP() {
        // Shown only to non-VIP users, and only while this window has focus.
        if (!noVip || !hasWindowFocus()) return
        val alert = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alert.setTitle(R.string.try_vip)
        alert.setMessage(getString(R.string.try_vip_message))
        alert.setPositiveButton(R.string.try_vip
        ) { _, _ -> startActivity(ActivitySubscription.newIntent(this)) }
        alert.setNegativeButton(R.string.try_vip_negative) { dialog, _ -> dialog.dismiss() }
        val alertDialog: AlertDialog = alert.create()
        alertDialog.show()
        configureShowedTryVIPDialog(
            alertDialog
        )
    }

    /**
     * getButton returns a button only after show, so this must follow alertDialog.show().
     */
    private fun configureShowedTryVIPDialog(dialog: AlertDialog) {
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button?.setTextColor(ContextCompat.getColor(this, R.color.gold))
    }

    /**
     * Tries the store app's market: link first and falls back to the web store page when no app
     * handles it.
     */
    private fun showDialogTryEstimate() {
        val alert = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        alert.setTitle(R.string.estimate)
        alert.setMessage(R.string.estimate_message)
        alert.setPositiveButton(R.string.estimate_positive) { _, _ ->
            val appPackageName = packageName
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }
        alert.setNegativeButton(R.string.estimate_negative) { dialog, _ -> dialog.dismiss() }
        val alertDialog = alert.create()
        if (!this.isFinishing) {
            alertDialog.show()
        }
        // If the activity is finishing, the dialog is never shown and getButton can return null,
        // hence the safe call.
        val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button?.setTextColor(ContextCompat.getColor(this, R.color.gold))
    }

    /**
     * On bind, it checks whether the connection id saved by an earlier executeVPN is still live in
     * the service. That lets a reopened activity treat a running tunnel as CONNECTED; otherwise
     * the saved server id is cleared.
     */
    private fun createServiceConnectionListener(): ServiceConnection {
        return object : ServiceConnection {
            override fun onServiceConnected(
                className: ComponentName,
                localBinder: IBinder
            ) {
                vpnTunnelService = (localBinder as VpnTunnelService.LocalBinder)
                    .service
                if (isConnectionActive(SharedPreferencesHelper.getString(App.KEY_ID_CONNECTION))) {
                    connectedStatus = ConnectingStatus.CONNECTED
                } else {
                    SharedPreferencesHelper.setInt(App.KEY_CURRENT_SERVER, 0)
                }
            }

            override fun onServiceDisconnected(className: ComponentName) {
                vpnTunnelService = null
            }
        }
    }

    /**
     * Turns each service broadcast into a PluginResult and passes it to sendPluginResult.
     */
    private inner class VpnTunnelBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val connectionId =
                intent.getStringExtra(IntentExtra.CONNECTION_ID.value)
            // A missing extra counts as UNEXPECTED, so a broadcast without an error code is
            // treated as a failure.
            var errorCode = intent.getIntExtra(
                IntentExtra.ERROR_CODE.value,
                ErrorCode.UNEXPECTED.value
            )
            val message = String.format(
                Locale.ROOT, "Service broadcast: %s, %s, %d",
                action, connectionId, errorCode
            )
            LOGGER.fine(message)
            val result: PluginResult
            if (errorCode == ErrorCode.NO_ERROR.value) {
                if (Action.ON_STATUS_CHANGE.`is`(action)) {
                    val payload =
                        intent.getIntExtra(IntentExtra.PAYLOAD.value, ConnectionStatus.INVALID.value)
                    // A status change with no payload is dropped and never reaches
                    // sendPluginResult.
                    if (payload == ConnectionStatus.INVALID.value) {
                        LOGGER.warning("Failed to retrieve connection status.")
                        return
                    }
                    result = PluginResult(
                        PluginResult.Status.OK, payload
                    )
                } else {
                    result = PluginResult(PluginResult.Status.OK)
                }
            } else {
                result = PluginResult(
                    PluginResult.Status.ERROR, errorCode
                )
            }
            // A missing action becomes "", which sendPluginResult matches to neither START nor
            // STOP.
            sendPluginResult(connectionId, action ?: "", result)
        }
    }
}
