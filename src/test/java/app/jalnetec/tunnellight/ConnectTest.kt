package app.jalnetec.tunnellight

import android.view.View
import app.jalnetec.tunnellight.activities.ActivityConnected
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import kotlinx.android.synthetic.main.activity_connected.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectTest : AppTest() {

    @Test
    fun connectFromATapReachesTheConnectedScreen() {
        FakeApi.servers = listOf(server(1, "Frankfurt Germany", "de", vpnServerPort()))
        val activity = launch<ActivityConnected>()
        activity.startConnectionAnimation.performClick()
        await { activity.connectedTime.visibility == View.VISIBLE }

        assertEquals("Frankfurt DEU", activity.countryServerIndicator.text.toString())
        assertEquals(View.VISIBLE, activity.selectedServerCountryMapIndicator.visibility)
        assertTrue(vpn.isConnectionActive(SharedPreferencesHelper.getString("key_id_connection")))
        idle(2000)
        assertEquals("00:00:02", activity.connectedTime.text.toString())
    }
}
