/*
 * Binds the servers to item_server rows, and a tapped server row goes to the Callback. When
 * vipStatus is false, one extra row after the servers calls onPremiumClick. Setting vipStatus or
 * allServer redraws the whole list. Each bound server row first shows the indicator for a ping of
 * "0". It then queues its holder and ip with pingChecker, if one is set, and the result comes back
 * through bindPing.
 */
package app.jalnetec.tunnellight.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.jalnetec.tunnellight.R
import app.jalnetec.tunnellight.constants.getPingIndicator
import app.jalnetec.tunnellight.entity.Server
import app.jalnetec.tunnellight.extensions.parseCountryNameToCode
import app.jalnetec.tunnellight.pinger.PingChecker

/**
 * The server list. A user who is not VIP gets one more row, last, that offers the premium servers.
 */
class AdapterServer(
    private val callback: Callback,
    private val onPremiumClick: () -> Unit
) : RecyclerView.Adapter<AdapterServer.ServerViewHolder>() {

    var vipStatus = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var allServer: List<Server> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var pingChecker: PingChecker<ServerViewHolder>? = null

    /**
     * With 3 servers there are 4 rows for a non-VIP user (positions 0 to 2 are servers, 3 is the
     * premium row) and 3 rows for a VIP.
     */
    override fun getItemCount() = allServer.size + if (vipStatus) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ServerViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
    )

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        // This can only match when vipStatus is false, because otherwise the last position is
        // allServer.size - 1.
        if (position == allServer.size) {
            holder.bindPremium()
        } else {
            holder.bind(allServer[position])
        }
    }

    inner class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val serverName = view.findViewById<TextView>(R.id.serverName)
        private val serverCountry = view.findViewById<TextView>(R.id.serverCountry)
        private val serverPing = view.findViewById<View>(R.id.serverPing)

        fun bind(server: Server) {
            // The title is split at its first space into the name and the country part
            val title = server.title.replaceFirst(" ", "____").split("____")
            serverName.text = title[0]
            // For the title "Alpha Germany", the name shows "Alpha" and "Germany" goes to
            // parseCountryNameToCode.
            serverCountry.text = parseCountryNameToCode(title[1])
            serverPing.visibility = View.VISIBLE
            serverPing.setBackgroundResource(getPingIndicator("0"))
            itemView.setOnClickListener { callback.click(server) }
            // bindPing sets the indicator on this holder's view, whichever server the holder shows
            // when the result arrives.
            pingChecker?.queuePing(this, server.ip)
        }

        fun bindPremium() {
            serverName.setText(R.string.premium_servers)
            serverCountry.text = ""
            // The premium row hides the indicator, and bind makes it visible again when the holder
            // is reused for a server.
            serverPing.visibility = View.GONE
            itemView.setOnClickListener { onPremiumClick() }
        }

        fun bindPing(ping: String) {
            serverPing.setBackgroundResource(getPingIndicator(ping))
        }
    }
}
