/*
 * Receives the server of a tapped row in the server list.
 */
package app.jalnetec.tunnellight.adapter

import app.jalnetec.tunnellight.entity.Server

interface Callback {
    fun click(server: Server)
}
