/*
 * Wraps a server list under a "servers" key, matching that JSON object shape.
 */
package app.jalnetec.tunnellight.entity

data class ServersContainer(
    var servers: List<Server>
)
