/*
 * Opens and closes a TCP socket to the host and port, waiting up to two seconds. Any failure,
 * including a host that does not resolve, reports the server as unreachable.
 */
package app.jalnetec.tunnellight.shadowsocks;

import java.net.InetSocketAddress;
import java.net.Socket;

/** Checks whether a Shadowsocks server accepts TCP connections. */

public class ShadowsocksConnectivity {
  private static final int TIMEOUT_MS = 2000;

  public static boolean isServerReachable(String host, int port) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
