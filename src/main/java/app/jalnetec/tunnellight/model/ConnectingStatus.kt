/*
 * Enumerates three connection states: connected, disconnected, and connecting.
 */
package app.jalnetec.tunnellight.model

enum class ConnectingStatus {
    CONNECTED, DISCONNECTED, CONNECTING
}
