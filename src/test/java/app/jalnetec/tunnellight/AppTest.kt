package app.jalnetec.tunnellight

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.jalnetec.tunnellight.activities.ActivityConnected
import app.jalnetec.tunnellight.entity.Server
import app.jalnetec.tunnellight.entity.ServersContainer
import app.jalnetec.tunnellight.server.Transport
import app.jalnetec.tunnellight.vpn.VpnTunnelService
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import kotlinx.android.synthetic.main.activity_connected.*
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** The app's API as a test sets it; one server for the run, since Transport reads its URL once. */
object FakeApi {
    var country = "us"
    var servers = listOf<Server>()
    var premiumServers = listOf<Server>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/client_country" -> MockResponse().setBody(country)
                "/api/servers?isPremium=0" -> MockResponse().setBody(Gson().toJson(ServersContainer(servers)))
                "/api/servers?isPremium=1" -> MockResponse().setBody(Gson().toJson(ServersContainer(premiumServers)))
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    val url = server.url("/").toString()
}

/**
 * Does the phone's part for each test: the app (App.onCreate has run), its API, the VPN service
 * binding with the user's consent given, and the main looper that the test idles.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as App
    lateinit var vpn: VpnTunnelService
    private val vpnServers = mutableListOf<ServerSocket>()

    @Before
    fun startHost() {
        System.setProperty(Transport.API_URL_PROPERTY, FakeApi.url)
        FakeApi.country = "us"
        FakeApi.servers = emptyList()
        FakeApi.premiumServers = emptyList()
        vpn = Robolectric.buildService(VpnTunnelService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnTunnelService::class.java), vpn.onBind(Intent())
        )
        ShadowVpnService.setPrepareResult(null)
        // The phone's "animations off" setting: animators end at their first frame.
        ValueAnimator.setDurationScale(0f)
    }

    @After
    fun stopVpnServers() = vpnServers.forEach { it.close() }

    /** ProcessLifecycleOwner outlives the test; this test's AppOpenAdTool must not stay on it. */
    @After
    fun dropAppOpenAdTool() = ProcessLifecycleOwner.get().lifecycle.removeObserver(
        App::class.java.getDeclaredField("appOpenAdTool").apply { isAccessible = true }.get(app) as LifecycleObserver
    )

    /** A reachable VPN server: a port that listens on this machine's loopback address. */
    fun vpnServerPort() =
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { vpnServers += it }.localPort

    fun server(id: Int, title: String, country: String, port: Int = 1, backup: List<String> = emptyList()) =
        Server(id, title, country, "127.0.0.1", port, "password", "1%", backup)

    /** The server config that ActivityConnected.executeVPN hands to VpnTunnelService. */
    fun config(port: Int) = JSONObject(mapOf("host" to "127.0.0.1", "port" to port, "password" to "p", "method" to "aes-256-cfb"))

    inline fun <reified T : Activity> controller(intent: Intent? = null) =
        Robolectric.buildActivity(T::class.java, intent).setup()

    inline fun <reified T : Activity> launch(intent: Intent? = null): T = controller<T>(intent).get()

    /** The ping threads (PingChecker) that are alive now. */
    fun pingThreads() = Thread.getAllStackTraces().keys.filter { it.name == "PingChecker" && it.isAlive }.toSet()

    /**
     * Of the ping threads started since [own] was taken, [running] run on until [screen] is
     * destroyed; then none runs, and no ping is queued over [millis].
     */
    fun assertPingsEnd(screen: ActivityController<*>, own: Set<Thread>, running: Int, millis: Long) {
        await { (pingThreads() - own).size == running }
        screen.destroy()
        await { (pingThreads() - own).isEmpty() }
        val pings = logs("PingChecker").size
        idle(millis)
        assertEquals(pings, logs("PingChecker").size)
    }

    /** Lets [millis] pass on the main looper in 100 ms steps, so work posted meanwhile runs in time. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idle()
        repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    /** Idles the main looper until the app's own threads have delivered what [done] waits for. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Taps connect on the main screen and waits until it shows the connection. */
    fun tapConnect(activity: ActivityConnected) {
        activity.startConnectionAnimation.performClick()
        await { activity.connectedTime.visibility == View.VISIBLE }
    }

    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
}
