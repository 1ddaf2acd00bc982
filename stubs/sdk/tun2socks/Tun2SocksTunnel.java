// Stand-in for the native packet tunnel (tun2socks + shadowsocks) that lets the service run; it
// moves no packets.
package tun2socks;

import android.os.ParcelFileDescriptor;

public class Tun2SocksTunnel {
  public void start(ParcelFileDescriptor tun, String host, int port, String password,
      String method) {}

  public void stop() {}
}
