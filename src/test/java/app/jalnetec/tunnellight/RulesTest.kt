/*
 * Checks standalone rules: ping thresholds mapped to drawables, the connected-time format, the
 * mapping from country names to codes, and the three API requests answered by FakeApi.
 */
package app.jalnetec.tunnellight

import app.jalnetec.tunnellight.constants.formatSecondsToConnectedTime
import app.jalnetec.tunnellight.constants.getPingIndicator
import app.jalnetec.tunnellight.entity.ServersContainer
import app.jalnetec.tunnellight.extensions.parseCountryNameToCode
import app.jalnetec.tunnellight.model.ServerCountryId
import app.jalnetec.tunnellight.utils.request
import io.reactivex.rxkotlin.subscribeBy
import org.junit.Assert.*
import org.junit.Test

class RulesTest : AppTest() {

    @Test
    fun pingLevels() {
        // Expected drawables are found by reflection under the name level + "_ping". From the
        // pairs, 1–50 maps to fourth, 51–150 to third, 151–300 to second, anything above 300 to
        // first, and "0" to without.
        val d = R.drawable::class.java
        mapOf("0" to "without", "1" to "fourth_level", "50" to "fourth_level", "51" to "third_level",
            "150" to "third_level", "151" to "second_level", "300" to "second_level", "301" to "first_level")
            .forEach { (ms, l) -> assertEquals(ms, d.getField(l + "_ping").getInt(null), getPingIndicator(ms)) }
    }

    @Test
    fun formatsAndCodes() {
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("01:02:05", formatSecondsToConnectedTime(3725))
        assertEquals("00:00:00", formatSecondsToConnectedTime(0))
        assertEquals("CHN", parseCountryNameToCode("China optimized"))
        assertEquals("GBR", parseCountryNameToCode("United Kingdom"))
        assertEquals("DEU", parseCountryNameToCode("Germany"))
        // A name with no known code is returned unchanged.
        assertEquals("Mars", parseCountryNameToCode("Mars"))
        assertEquals(ServerCountryId.GERMANY, ServerCountryId.getById("DEU"))
        // getById is case-sensitive, and unknown ids give null.
        assertNull(ServerCountryId.getById("deu"))
        assertNull(ServerCountryId.getById("XXX"))
    }

    @Test
    fun apiCalls() {
        FakeApi.servers = listOf(server(1, "Frankfurt Germany", "de"))
        FakeApi.premiumServers = listOf(server(2, "Tokyo Japan", "jp"), server(3, "Rome Italy", "it"))
        FakeApi.country = "de"
        var free: ServersContainer? = null
        var vip: ServersContainer? = null
        var country: String? = null
        // The three requests are subscribed without blocking. Each callback stores its result, and
        // await waits until all three are set. The country body is read as a string.
        request().server!!.subscribeBy { free = it }
        request().serverPremium!!.subscribeBy { vip = it }
        request().country!!.subscribeBy { country = it.string() }
        await { free != null && vip != null && country != null }
        assertEquals(FakeApi.servers, free!!.servers)
        assertEquals(FakeApi.premiumServers, vip!!.servers)
        assertEquals("de", country)
    }
}
