/*
 * Starts VpnTunnelService again when the broadcast arrives, but only if the stored connection
 * status equals CONNECTED.
 */
package app.jalnetec.tunnellight.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.jalnetec.tunnellight.OutlinePlugin;

/** Restarts the VPN service if the last stored connection status was connected. */

public class VpnServiceStarter extends BroadcastReceiver {
  public static final String AUTOSTART_EXTRA = "autostart";

  @Override
  public void onReceive(Context context, Intent intent) {
    VpnConnectionStore connectionStore = new VpnConnectionStore(context);

    // A missing or other status returns without starting anything.
    if (!OutlinePlugin.ConnectionStatus.CONNECTED.equals(connectionStore.getConnectionStatus())) {
      return;
    }
    Intent vpnServiceIntent = new Intent(context, VpnTunnelService.class);
    // The extra marks the start as an automatic restart.
    vpnServiceIntent.putExtra(AUTOSTART_EXTRA, true);
    // On Android 8.0 and later, a service started in the background must use
    // startForegroundService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(vpnServiceIntent);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(vpnServiceIntent);
    } else {
      context.startService(vpnServiceIntent);
    }
  }
}
