/*
 * Lets the user pick a server from a list loaded over the network and returns it to the caller as
 * an activity result. Two ping checkers run side by side: one pings the list rows and hands each
 * result to its view holder, the other pings the currently selected server once a second and
 * colours a single indicator. Choosing a row, or turning on the optimal switch (which takes the
 * first server), sets the result and closes the screen after half a second. The caller's premium
 * flag decides which list is loaded and whether the upgrade button shows.
 */
package app.jalnetec.tunnellight.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.jalnetec.tunnellight.App
import app.jalnetec.tunnellight.R
import app.jalnetec.tunnellight.adapter.AdapterServer
import app.jalnetec.tunnellight.adapter.Callback
import app.jalnetec.tunnellight.constants.EXTRA_NOT_PREMIUM
import app.jalnetec.tunnellight.constants.getPingIndicator
import app.jalnetec.tunnellight.entity.Server
import app.jalnetec.tunnellight.extensions.parseCountryNameToCode
import app.jalnetec.tunnellight.pinger.PingChecker
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper
import app.jalnetec.tunnellight.utils.hide
import app.jalnetec.tunnellight.utils.request
import app.jalnetec.tunnellight.utils.show
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_select_server.*
import java.util.concurrent.TimeUnit

class ActivitySelectServer : AppCompatActivity() {

    /**
     * Holds the last loaded list. The optimal switch takes its first element, so the list stays
     * empty until a load succeeds.
     */
    private var servers: List<Server> = emptyList()
    /**
     * Created on the main thread, so its delayed posts (the ping loop and the closing delay) run
     * there, and onDestroy clears them all with one call.
     */
    private val handler = Handler()
    /**
     * Replaced rather than reused on each new selection. The ping loop compares itself against
     * this field to know when to stop.
     */
    private var pingChecker: PingChecker<Activity>? = null
    private var serversPingChecker: PingChecker<AdapterServer.ServerViewHolder>? = null
    /**
     * Set from server.ip by each selection. The ping loop reads it on every tick.
     */
    private var selectedServerUrl = ""

    /**
     * A row click first clears the optimal switch, whose listener ignores false, and then returns
     * the clicked server. The second lambda opens the subscription screen.
     */
    private val adapterServer: AdapterServer = AdapterServer(object : Callback {
        override fun click(server: Server) {
            selectOptimalServer.isChecked = false
            prepareExitData(server)
        }
    }, {
        val intent = Intent(this, ActivitySubscription::class.java)
        startActivity(intent)
    })

    companion object {
        const val EXTRA_SERVER = "extra_server"
        // A missing extra counts as not premium, because loadData reads it with a default of true.
        fun newIntent(context: Context, isNotPremium: Boolean): Intent =
            Intent(context, ActivitySelectServer::class.java).apply {
                putExtra(EXTRA_NOT_PREMIUM, isNotPremium)
            }
    }

    /**
     * The result is set at once, but finish waits 500 ms on handler so the new selection is shown
     * briefly. A row or the switch picked within that time overwrites the result.
     */
    private fun prepareExitData(server: Server) {
        val intent = Intent()
        showSelectedServer(server)
        intent.putExtra(EXTRA_SERVER, server)
        setResult(RESULT_OK, intent)
        handler.postDelayed({
            finish()
        }, 500)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_server)
        // Must run before setupRecyclerView, which hands serversPingChecker to the adapter; in the
        // other order the adapter would get null.
        setupPingChecker()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupRecyclerView()
        // Both load callbacks call hide on success and on error, ending this state.
        show(this@ActivitySelectServer)
        loadData()
        initListeners()
    }

    private fun initSelectedServer(loadedServers: List<Server>) {
        servers = loadedServers
        // Restores the server whose id was stored under App.KEY_CURRENT_SERVER. If no loaded
        // server matches, nothing is shown.
        loadedServers.firstOrNull { it.id == SharedPreferencesHelper.getInt(App.KEY_CURRENT_SERVER) }?.let {
            showSelectedServer(it)
        }
    }

    private fun showSelectedServer(server: Server) {
        // Each selection restarts the selected-server pinger, so pings target the new address from
        // then on.
        initPingSettings()
        selectedServerUrl = server.ip
        // The title is split at its first space into the name and the country part
        selectedServerIndicator.text =
            server.title.replaceFirst(" ", "____").split("____")
                .let { it[0] + " " + parseCountryNameToCode(it[1]) }
    }

    private fun initPingSettings() {
        pingChecker?.quit()
        pingChecker = PingChecker<Activity>(handler, 2000L, 2L).apply {
            setPingListener(createCheckingPingListener())
            start()
            looper
        }
        // The cast only narrows the nullable field just assigned. The first ping is queued one
        // second later.
        updatePing(pingChecker as PingChecker<Activity>)
    }

    // Queues a ping of the selected server every second
    private fun updatePing(pingCheckerActivity: PingChecker<Activity>) {
        // Each tick reads selectedServerUrl afresh, so the loop pings whatever server is selected
        // now, then reschedules itself until a later selection replaces its checker.
        handler.postDelayed({
            if (pingCheckerActivity !== pingChecker) return@postDelayed
            pingCheckerActivity.queuePing(
                this@ActivitySelectServer,
                selectedServerUrl
            )
            updatePing(pingCheckerActivity)
        }, TimeUnit.SECONDS.toMillis(1))
    }

    private fun createCheckingPingListener(): PingChecker.PingListener<Activity> {
        return object : PingChecker.PingListener<Activity> {
            override fun onPingChecked(target: Activity, ping: String) {
                showServerPing(ping)
            }
        }
    }

    private fun showServerPing(ping: String) {
        pingIndicator.setBackgroundResource(getPingIndicator(ping))
    }

    private fun initListeners() {
        premium.setOnClickListener {
            val intent = Intent(this, ActivitySubscription::class.java)
            startActivity(intent)
        }
        selectOptimalServerTitle.setOnClickListener {
            selectOptimalServer.isChecked = !selectOptimalServer.isChecked
        }
        initOptimalServerListener()
    }

    private fun initOptimalServerListener() {
        // Only isChecked == true acts, so clearing the switch, as a row click does, never changes
        // the selection.
        selectOptimalServer.setOnCheckedChangeListener { _, isChecked -> showOptimalServer(isChecked) }
    }

    private fun showOptimalServer(isChecked: Boolean) {
        if (isChecked) {
            try {
                // On an empty list servers[0] throws, and the catch shows a warning toast instead.
                servers[0].apply {
                    prepareExitData(this)
                    showSelectedServer(this)
                }
            } catch (e: Exception) {
                Toast.makeText(this, R.string.empty_servers_warning, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupPingChecker() {
        // Handler() with no looper binds to the calling thread's looper, which is the main thread
        // here since onCreate calls this.
        serversPingChecker = PingChecker<AdapterServer.ServerViewHolder>(Handler()).apply {
            setPingListener(createPingCheckerListener())
        }
        serversPingChecker?.run {
            start()
            looper
        }
    }

    private fun createPingCheckerListener(): PingChecker.PingListener<AdapterServer.ServerViewHolder> {
        return object : PingChecker.PingListener<AdapterServer.ServerViewHolder> {
            override fun onPingChecked(target: AdapterServer.ServerViewHolder, ping: String) {
                // Each result is handed to the view holder it was queued for, which draws it.
                target.bindPing(ping)
            }
        }
    }

    private fun loadData() {
        // Non-premium users see the upgrade button and the free list; premium users get the
        // premium list and no button.
        if (intent.getBooleanExtra(EXTRA_NOT_PREMIUM, true)) {
            premium.visibility = View.VISIBLE
            adapterServer.vipStatus = false
            // On success the free list first shows the stored server and then replaces it with the
            // first one. It turns the optimal switch on with its listener detached, so the check
            // appears without calling prepareExitData and closing the screen.
            request().server?.subscribeBy(
                onError = {
                    hide(this@ActivitySelectServer)
                },
                onSuccess = {
                    adapterServer.allServer = it.servers
                    initSelectedServer(it.servers)
                    servers.firstOrNull()?.let { showSelectedServer(it) }
                    selectOptimalServer.setOnCheckedChangeListener(null)
                    selectOptimalServer.isChecked = true
                    initOptimalServerListener()
                    hide(this@ActivitySelectServer)
                })
        } else {
            adapterServer.vipStatus = true
            premium.visibility = View.GONE
            // The premium list only restores the stored server, and the optimal switch is left as
            // it was.
            request().serverPremium?.subscribeBy(
                onError = {
                    hide(this@ActivitySelectServer)
                },
                onSuccess = {
                    adapterServer.allServer = it.servers
                    initSelectedServer(it.servers)
                    hide(this@ActivitySelectServer)
                })
        }
    }

    private fun setupRecyclerView() {
        serversView.setHasFixedSize(true)
        serversView.layoutManager = LinearLayoutManager(this@ActivitySelectServer)
        serversView.adapter = adapterServer
        adapterServer.pingChecker = serversPingChecker
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back, so the screen closes with whatever result was already set.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops both checkers' threads and the ping loop and drops pending pings, so no
        // callback reaches a destroyed view holder.
        serversPingChecker?.run {
            clearQueue()
            quit()
        }
        pingChecker?.quit()
        handler.removeCallbacksAndMessages(null)
    }
}
