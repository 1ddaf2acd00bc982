/*
 * Runs the connect screen end to end under Robolectric. FakeApi supplies the server list and
 * country, each tap on the connect button starts an attempt, and the test waits on view visibility
 * before it checks the result. Connection state is checked on the vpn object under the id kept in
 * preferences at "key_id_connection". The Traffic shadow replaces the per-uid byte counters with
 * values a test sets.
 */
package app.jalnetec.tunnellight

import android.app.Activity
import android.content.Intent
import android.net.TrafficStats
import android.view.View
import app.jalnetec.tunnellight.activities.ActivityConnected
import app.jalnetec.tunnellight.activities.ActivitySelectServer
import app.jalnetec.tunnellight.activities.ActivitySubscription
import app.jalnetec.tunnellight.entity.Server
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import kotlinx.android.synthetic.main.activity_connected.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@Implements(TrafficStats::class)
object Traffic {
    /**
     * Both fields live in a singleton, so their values carry over between tests;
     * disconnectResetsTraffic sets both to 0 before it starts.
     */
    var rx = 0L
    var tx = 0L
    @JvmStatic @Implementation fun getUidRxBytes(uid: Int) = rx
    @JvmStatic @Implementation fun getUidTxBytes(uid: Int) = tx
}

class ConnectTest : AppTest() {

    @Test
    fun connectFromATapReachesTheConnectedScreen() {
        FakeApi.servers = listOf(server(1, "Frankfurt Germany", "de", vpnServerPort()))
        val activity = launch<ActivityConnected>()
        tapConnect(activity)

        // The indicator shows the city followed by the three-letter code for the country word, so
        // "Frankfurt Germany" becomes "Frankfurt DEU".
        assertEquals("Frankfurt DEU", activity.countryServerIndicator.text.toString())
        assertEquals(View.VISIBLE, activity.selectedServerCountryMapIndicator.visibility)
        assertTrue(vpn.isConnectionActive(SharedPreferencesHelper.getString("key_id_connection")))
        idle(2000)
        // Two idle seconds after connecting, the timer reads two seconds in HH:MM:SS form.
        assertEquals("00:00:02", activity.connectedTime.text.toString())
    }

    /**
     * The getter reads the preference again on every access, so it reflects connects and
     * disconnects; after a disconnect it is "".
     */
    private val id get() = SharedPreferencesHelper.getString("key_id_connection")

    /**
     * The country and server list are set before the tap because the attempt reads them when it
     * starts. The wait on connectBackground being GONE marks the end of the attempt, after which
     * the indicator holds the chosen server.
     */
    private fun ActivityConnected.tryServers(country: String, vararg s: Server): String {
        FakeApi.country = country
        FakeApi.servers = s.toList()
        startConnectionAnimation.performClick()
        await { connectBackground.visibility == View.GONE }
        return countryServerIndicator.text.toString()
    }

    @Test
    fun serverChoice() {
        val a = launch<ActivityConnected>()
        val de = server(1, "A Germany", "de")
        // With no server to try, the attempt ends and the next tap connects.
        a.tryServers("us")
        // This tap runs a second attempt, this time with a single server whose code does not match
        // "cn".
        a.tryServers("cn", de)
        val cn = server(2, "B China optimized", "cn")
        // Two of the three candidates carry the code "cn", and B's indicator is the one expected.
        assertEquals("B CHN", a.tryServers("cn", de, cn, server(3, "C Italy", "cn")))
        // This server is built directly with host "[" and port 1 rather than through server().
        val dead = Server(4, "D Japan", "jp", "[", 1, "p", "", emptyList())
        // Although A's code matches "de", the expected indicator is C's.
        assertEquals("C ITA", a.tryServers("de", de, cn, dead, server(3, "C Italy", "it")))
    }

    @Test
    fun backupHosts() {
        // The set of ping threads is taken before the screen opens so that assertPingsEnd can
        // compare against it later.
        val own = pingThreads()
        val c = controller<ActivityConnected>()
        val a = c.get()
        // The main host and both backups are unreachable here, so the attempt ends with the
        // "Connect error" toast and the connect button shown again.
        a.tryServers("us", server(1, "A Germany", "de", backup = listOf("127.0.0.2", "127.0.0.3")))
        assertEquals("Connect error", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, a.startConnectionAnimation.visibility)
        a.tryServers("us", Server(1, "A Germany", "de", "127.0.0.2", vpnServerPort(), "p", "", listOf("127.0.0.3", "127.0.0.1")))
        assertTrue(vpn.isConnectionActive(id))
        assertEquals(View.VISIBLE, a.connectedTime.visibility)
        // Each attempt pings its host on a new checker; only the last runs on, until the screen goes.
        assertPingsEnd(c, own, 1, 6000)
    }

    @Test
    @Config(shadows = [Traffic::class])
    fun disconnectResetsTraffic() {
        Traffic.rx = 0
        Traffic.tx = 0
        FakeApi.servers = listOf(server(1, "A Germany", "de", vpnServerPort()))
        val a = launch<ActivityConnected>()
        tapConnect(a)
        val old = id
        idle(3000)
        Traffic.rx = 5L shl 20
        Traffic.tx = 3L shl 19
        idle(3000)
        assertEquals("%.1f".format(5.0), a.loadData.text.toString())
        assertEquals("%.1f".format(1.5), a.sendData.text.toString())
        // Shows of the disconnect interstitial are counted first, so that exactly one more show is
        // expected after disconnecting.
        val ad = "show " + a.getString(R.string.ads_id_inter_disconnect)
        val shows = logs("Ads").count { it == ad }
        a.endConnection.performClick()
        // The end button only opens a confirmation dialog; the disconnect itself starts from the
        // dialog's disconnect view.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.disconnect).performClick()
        await { id == "" }
        assertFalse(vpn.isConnectionActive(old))
        assertEquals(View.GONE, a.connectedTime.visibility)
        assertEquals(View.VISIBLE, a.startConnectionAnimation.visibility)
        assertEquals(shows + 1, logs("Ads").count { it == ad })
        idle(3000)
        // Traffic.rx still returns 5 MiB at this point, so the expected 0.0 means the figure no
        // longer reflects the raw counter after a disconnect.
        assertEquals("%.1f".format(0.0), a.loadData.text.toString())
    }

    @Test
    fun changeLocation() {
        FakeApi.servers = listOf(server(1, "A Germany", "de", vpnServerPort()))
        val a = launch<ActivityConnected>()
        tapConnect(a)
        a.changeLocation.performClick()
        // The change-location tap must start the server picker for a result with request code 5
        // and extra_not_premium set to true.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(5, req.requestCode)
        assertEquals(ActivitySelectServer::class.java.name, req.intent.component?.className)
        assertTrue(req.intent.getBooleanExtra("extra_not_premium", false))
        val b = server(2, "B Italy", "it", vpnServerPort())
        // Sending back server B first opens the subscription screen. The connect button then
        // reappears and a new connection to B follows, with "B ITA" on the indicator.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("extra_server", b))
        assertEquals(ActivitySubscription::class.java.name, started(a)?.component?.className)
        await { a.startConnectionAnimation.visibility == View.VISIBLE }
        idle(3000)
        await { a.connectedTime.visibility == View.VISIBLE }
        assertEquals("B ITA", a.countryServerIndicator.text.toString())
        assertTrue(vpn.isConnectionActive(id))
    }

    @Test
    fun rebindRestoresConnection() {
        // The connection is made directly on vpn and its id is stored as if the app had made it. A
        // tap then ends that connection rather than opening a new one.
        vpn.startConnection("old", config(vpnServerPort()))
        await { vpn.isConnectionActive("old") }
        SharedPreferencesHelper.setString("key_id_connection", "old")
        launch<ActivityConnected>().startConnectionAnimation.performClick()
        await { id == "" }
        assertFalse(vpn.isConnectionActive("old"))
    }
}
