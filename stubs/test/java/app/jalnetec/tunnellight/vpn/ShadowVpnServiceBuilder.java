// Stands in for the phone's VPN interface under Robolectric: the Builder calls of VpnTunnelService
// return the builder, and establish() hands back a file descriptor on a temporary file.
package app.jalnetec.tunnellight.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected VpnService.Builder setSession(String session) {
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return realBuilder;
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    File tun = File.createTempFile("vpn-tun", null);
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
