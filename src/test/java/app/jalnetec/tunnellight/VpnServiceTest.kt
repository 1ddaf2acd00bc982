/*
 * Checks the tunnel service through the local broadcasts it sends. listen records every Action
 * intent in got, and sent reduces them to pairs of error code and payload. boot delivers a
 * boot-completed broadcast straight to VpnServiceStarter, to check whether it restarts the
 * service.
 */
package app.jalnetec.tunnellight

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.jalnetec.tunnellight.OutlinePlugin.Action
import app.jalnetec.tunnellight.OutlinePlugin.ConnectionStatus.CONNECTED
import app.jalnetec.tunnellight.OutlinePlugin.ConnectionStatus.DISCONNECTED
import app.jalnetec.tunnellight.OutlinePlugin.ErrorCode
import app.jalnetec.tunnellight.OutlinePlugin.IntentExtra
import app.jalnetec.tunnellight.vpn.VpnConnectionStore
import app.jalnetec.tunnellight.vpn.VpnServiceStarter
import app.jalnetec.tunnellight.vpn.VpnTunnelService
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class VpnServiceTest : AppTest() {
    /**
     * Intents from every action pile up in this one list, in order of arrival.
     */
    private val got = mutableListOf<Intent>()

    /**
     * One receiver is registered for each Action value.
     */
    private fun listen() = Action.values().forEach {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { got += i }
        }, IntentFilter(it.value))
    }


    /**
     * A missing extra reads as -1.
     */
    private fun sent(a: Action) = got.filter { it.action == a.value }.map {
        it.getIntExtra(IntentExtra.ERROR_CODE.value, -1) to it.getIntExtra(IntentExtra.PAYLOAD.value, -1)
    }

    private fun boot() {
        VpnServiceStarter().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun errors() {
        listen()
        // A config without a password is rejected synchronously with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { vpn.startConnection("a", config(1).apply { remove("password") }) }
        // Port 1 fails, so START reports SERVER_UNREACHABLE with no payload.
        vpn.startConnection("a", config(1))
        await { sent(Action.START).isNotEmpty() }
        assertEquals(listOf(ErrorCode.SERVER_UNREACHABLE.value to -1), sent(Action.START))
        assertFalse(vpn.isConnectionActive("a"))
        // Stopping an id that was never started throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { vpn.stopConnection("x") }
    }

    @Test
    fun startStop() {
        listen()
        val store = VpnConnectionStore(app)
        vpn.startConnection("a", config(vpnServerPort()))
        await { sent(Action.ON_STATUS_CHANGE).isNotEmpty() }
        assertEquals(listOf(ErrorCode.NO_ERROR.value to -1), sent(Action.START))
        // The status broadcast carries CONNECTED as its payload, and the store reports the same
        // status.
        assertEquals(listOf(ErrorCode.NO_ERROR.value to CONNECTED.value), sent(Action.ON_STATUS_CHANGE))
        assertTrue(vpn.isConnectionActive("a"))
        assertEquals(CONNECTED, store.connectionStatus)
        vpn.stopConnection("a")
        idle()
        assertEquals(1, sent(Action.STOP).size)
        assertEquals(DISCONNECTED, store.connectionStatus)
        assertFalse(vpn.isConnectionActive("a"))
    }

    @Test
    fun bootRestartsConnected() {
        boot()
        // With no connection, a boot starts no service.
        assertNull(shadowOf(app).nextStartedService)
        vpn.startConnection("a", config(vpnServerPort()))
        await { vpn.isConnectionActive("a") }
        boot()
        val i = shadowOf(app).nextStartedService
        // After a connection, a boot starts the service with autostart set to true.
        assertTrue(i.getBooleanExtra("autostart", false))
        // A service built from that intent brings connection "a" back.
        val s = Robolectric.buildService(VpnTunnelService::class.java, i).create().startCommand(0, 1).get()
        await { s.isConnectionActive("a") }
        s.stopConnection("a")
        // After both instances stop "a", a boot again starts nothing.
        vpn.stopConnection("a")
        boot()
        assertNull(shadowOf(app).nextStartedService)
    }
}
