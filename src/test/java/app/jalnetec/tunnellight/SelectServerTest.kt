/*
 * Checks the server picker and PingChecker. open, rows and loaded drive the screen: wait for the
 * adapter, lay out the RecyclerView, then read the row views. The last test drives PingChecker
 * directly through a Handler that counts posted messages, to show that the second ping waits for
 * the delay.
 */
package app.jalnetec.tunnellight

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import app.jalnetec.tunnellight.activities.ActivitySelectServer
import app.jalnetec.tunnellight.activities.ActivitySubscription
import app.jalnetec.tunnellight.entity.Server
import app.jalnetec.tunnellight.pinger.PingChecker
import kotlinx.android.synthetic.main.activity_select_server.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

class SelectServerTest : AppTest() {

    /**
     * Passing true to newIntent opens the free list, which the expected rows confirm.
     */
    private fun open(free: Boolean) = launch<ActivitySelectServer>(ActivitySelectServer.newIntent(app, free))

    /**
     * Loading counts as finished once no view tagged "loading_indicator" remains under the content
     * view.
     */
    private fun loaded(a: Activity) =
        await { a.findViewById<View>(android.R.id.content).findViewWithTag<View>("loading_indicator") == null }

    private fun rows(a: ActivitySelectServer, n: Int): List<View> {
        await { a.serversView.adapter!!.itemCount == n }
        // A manual measure and layout at 480×800 makes the RecyclerView create its child views,
        // and only those children are returned.
        a.serversView.run { measure(480, 800); layout(0, 0, 480, 800) }
        return (0 until a.serversView.childCount).map { a.serversView.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun freeListReturnsTappedServer() {
        FakeApi.servers = listOf(server(1, "Frankfurt Germany", "de"), server(2, "London United Kingdom", "gb"))
        val own = pingThreads()
        val c = controller<ActivitySelectServer>(ActivitySelectServer.newIntent(app, true))
        val a = c.get()
        // Two free servers give three rows, the last being the "Premium servers" entry, which
        // opens the subscription screen.
        val r = rows(a, 3)
        assertEquals("Frankfurt DEU", a.selectedServerIndicator.text.toString())
        assertEquals("GBR", r[1].text(R.id.serverCountry))
        assertEquals("Premium servers", r[2].text(R.id.serverName))
        r[2].performClick()
        assertEquals(ActivitySubscription::class.java.name, started(a)!!.component!!.className)

        r[1].performClick()
        assertEquals("London GBR", a.selectedServerIndicator.text.toString())
        // A tap sets the result at once, but the screen only starts finishing after a 500 ms
        // delay.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(2, (shadowOf(a).resultIntent.getSerializableExtra("extra_server") as Server).id)
        assertFalse(a.isFinishing)
        idle(500)
        assertTrue(a.isFinishing)
        // The list's checker and the selected server's run on; the one before the tap has stopped.
        assertPingsEnd(c, own, 2, 2000)
    }

    @Test
    fun premiumListAndEmptyWarning() {
        FakeApi.servers = listOf(server(1, "Frankfurt Germany", "de"))
        FakeApi.premiumServers = listOf(server(5, "Tokyo Japan", "jp"))
        val a = open(false)
        assertEquals("Tokyo", rows(a, 1)[0].text(R.id.serverName))
        // The non-free list shows premium servers and hides the premium button.
        assertEquals(View.GONE, a.premium.visibility)

        FakeApi.premiumServers = emptyList()
        val b = open(false)
        loaded(b)
        // With an empty premium list, tapping the optimal-server title shows the empty-servers
        // warning.
        b.selectOptimalServerTitle.performClick()
        assertEquals(app.getString(R.string.empty_servers_warning), ShadowToast.getTextOfLatestToast())
        FakeApi.servers = emptyList()
        // An empty free list must still end loading.
        loaded(open(true))
    }

    @Test
    fun rowShowsMeasuredPing() {
        FakeApi.servers = listOf(server(1, "Frankfurt Germany", "de"))
        val ping = rows(open(true), 2)[0].findViewById<View>(R.id.serverPing)
        val res = { shadowOf(ping.background).createdFromResId }
        // The row starts with the without_ping background, and the test waits until a measured
        // ping replaces it.
        await { res() != R.drawable.without_ping }
        assertNotEquals(R.drawable.without_ping, res())
    }

    @Test
    fun pingCheckerDelaysAfterCount() {
        val got = mutableListOf<String>()
        val posted = AtomicInteger()
        // Each posted message is counted, so the test can wait until the delayed ping has actually
        // been posted.
        val h = object : Handler(Looper.getMainLooper()) {
            override fun sendMessageAtTime(m: Message, t: Long) = super.sendMessageAtTime(m, t).also { posted.incrementAndGet() }
        }
        val pc = PingChecker<String>(h, delay = 1000, delayCount = 1).apply {
            setPingListener(object : PingChecker.PingListener<String> {
                override fun onPingChecked(target: String, ping: String) { got += target }
            })
            start()
            looper
        }
        // looper returns before onLooperPrepared has set the request handler
        await { runCatching { pc.queuePing("a", "127.0.0.1") }.isSuccess }
        await { got == listOf("a") }
        pc.queuePing("b", "127.0.0.1")
        // Two posts: one for "a" and one for "b".
        await { posted.get() == 2 }
        idle(900)
        assertEquals(listOf("a"), got)
        idle(100)
        assertEquals(listOf("a", "b"), got)
        pc.quit()
    }
}
