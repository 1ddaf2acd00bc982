package app.jalnetec.tunnellight

import app.jalnetec.tunnellight.entity.Server
import java.net.InetAddress

/**
 * Round-trip times, measured on the caller's (background) thread.
 */
object Ping {

    private const val TIMEOUT_MS = 1000

    /**
     * The round-trip time to the host in whole milliseconds, at least 1 for a host that answers;
     * 0 for a host that does not answer.
     */
    @JvmStatic
    fun getPing(host: String): Double {
        return try {
            val address = InetAddress.getByName(host)
            val start = System.nanoTime()
            if (address.isReachable(TIMEOUT_MS)) {
                Math.ceil((System.nanoTime() - start) / 1_000_000.0).coerceAtLeast(1.0)
            } else {
                0.0
            }
        } catch (e: Exception) {
            0.0
        }
    }

    @JvmStatic
    fun getPing(server: Server): Double = getPing(server.ip)
}
