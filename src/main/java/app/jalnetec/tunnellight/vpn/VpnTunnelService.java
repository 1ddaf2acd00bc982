/*
 * Activities bind this service for the local binder and call startConnection and stopConnection;
 * the system binds it through the VpnService action. Each start runs on one worker thread. It
 * checks that the server accepts TCP connections, replaces any active tunnel, and establishes an
 * interface that routes all IPv4 traffic into Tun2SocksTunnel. It then stores the connection,
 * enters the foreground and broadcasts the result. A failed start is reported as a START broadcast
 * with an error code. A stop broadcasts STOP and then a DISCONNECTED status. An autostart intent
 * restarts the stored connection and stops the service if that connection did not become active.
 */
package app.jalnetec.tunnellight.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.json.JSONObject;

import app.jalnetec.tunnellight.OutlinePlugin;
import app.jalnetec.tunnellight.R;
import app.jalnetec.tunnellight.constants.ViewConstantsKt;
import app.jalnetec.tunnellight.shadowsocks.ShadowsocksConnectivity;
import tun2socks.Tun2SocksTunnel;

/** Sets up the VPN interface, runs the packet tunnel and reports connections by local broadcast. */

public class VpnTunnelService extends VpnService {
  private static final String HOST = "host";
  private static final String PORT = "port";
  private static final String PASSWORD = "password";
  private static final String METHOD = "method";
  private static final String VPN_ADDRESS = "10.111.222.1";
  private static final int VPN_PREFIX_LENGTH = 24;
  private static final String DNS_SERVER = "1.1.1.1";
  private static final String NOTIFICATION_CHANNEL_ID = "vpn";
  private static final int NOTIFICATION_ID = 1;

  /** Hands the service to activities that bind it. */
  public class LocalBinder extends Binder {
    public VpnTunnelService getService() {
      return VpnTunnelService.this;
    }
  }

  private final IBinder binder = new LocalBinder();
  private VpnConnectionStore connectionStore;
  private ParcelFileDescriptor tunInterface;
  private Tun2SocksTunnel tunnel;
  /**
   * The field is volatile because connect writes it on the worker thread, while isConnectionActive
   * reads it from other threads without the lock.
   */
  private volatile String activeConnectionId;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @Override
  public void onCreate() {
    super.onCreate();
    // The store is built here and not at field initialization, because the service context cannot
    // open preferences before onCreate.
    connectionStore = new VpnConnectionStore(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The system binds with the VpnService action; the app's activities get the local binder.
    if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
      return super.onBind(intent);
    }
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only an intent carrying the autostart extra does anything; a null or plain intent just
    // returns.
    if (intent != null && intent.getBooleanExtra(VpnServiceStarter.AUTOSTART_EXTRA, false)) {
      final String connectionId = connectionStore.getConnectionId();
      final JSONObject config = connectionStore.getConnectionConfig();
      // A service started with startForegroundService must enter the foreground at once.
      startForeground(NOTIFICATION_ID, buildNotification());
      try {
        startConnection(connectionId, config);
      } catch (IllegalArgumentException e) {
        ViewConstantsKt.getLOGGER().log(Level.SEVERE, "Failed to restart the connection.", e);
      }
      // This check is queued after the connect on the same single-thread worker, so it runs only
      // once that connect has finished. If startConnection threw, no connect ran, and the service
      // stops.
      worker.execute(() -> {
        if (!isConnectionActive(connectionId)) {
          stopSelf();
        }
      });
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  /**
   * Starts a connection to the server in config (host, port, password, method) on the worker
   * thread: callers may be on the main thread, where the reachability check can't use the network.
   */
  public void startConnection(String connectionId, JSONObject config) {
    // Only the keys are checked, and on the caller's thread, so a bad config throws to the caller
    // at once instead of on the worker.
    if (config == null || !config.has(HOST) || !config.has(PORT) || !config.has(PASSWORD)
        || !config.has(METHOD)) {
      throw new IllegalArgumentException("Missing server config.");
    }
    worker.execute(() -> connect(connectionId, config));
  }

  /**
   * Synchronized with stopConnection, so a stop cannot run between tearing down the old tunnel and
   * storing the new one.
   */
  private synchronized void connect(String connectionId, JSONObject config) {
    String host = config.optString(HOST);
    int port = config.optInt(PORT);
    String password = config.optString(PASSWORD);
    String method = config.optString(METHOD);

    // The check runs before the old tunnel is stopped, so an unreachable new server leaves the
    // current connection running.
    if (!ShadowsocksConnectivity.isServerReachable(host, port)) {
      broadcastAction(OutlinePlugin.Action.START, connectionId,
          OutlinePlugin.ErrorCode.SERVER_UNREACHABLE);
      return;
    }
    if (activeConnectionId != null) {
      // Replacing a connection sends no STOP broadcast for the old id, and the stored status and
      // id stay unchanged until they are written below.
      stopTunnel();
    }
    tunInterface = new Builder()
        .setSession(getString(R.string.app_name))
        .addAddress(VPN_ADDRESS, VPN_PREFIX_LENGTH)
        .addRoute("0.0.0.0", 0)
        .addDnsServer(DNS_SERVER)
        .establish();
    // A null interface means the user has not given VPN consent.
    if (tunInterface == null) {
      // Any previous tunnel is already stopped at this point, so no connection is left active.
      broadcastAction(OutlinePlugin.Action.START, connectionId,
          OutlinePlugin.ErrorCode.VPN_PERMISSION_NOT_GRANTED);
      return;
    }
    tunnel = new Tun2SocksTunnel();
    tunnel.start(tunInterface, host, port, password, method);

    connectionStore.setConnectionStatus(OutlinePlugin.ConnectionStatus.CONNECTED);
    connectionStore.setConnectionId(connectionId);
    connectionStore.setConnectionConfig(config);
    // Active only once stored, so a boot restart finds the whole config of an active connection.
    activeConnectionId = connectionId;
    // Using the same id as the autostart call replaces that notification instead of adding a
    // second one.
    startForeground(NOTIFICATION_ID, buildNotification());
    broadcastAction(OutlinePlugin.Action.START, connectionId, OutlinePlugin.ErrorCode.NO_ERROR);
    broadcastStatus(connectionId, OutlinePlugin.ConnectionStatus.CONNECTED);
  }

  /** Stops the active connection; any other id throws IllegalStateException. */
  public synchronized void stopConnection(String connectionId) {
    // A null id, a stale id, or any call while nothing is active all throw.
    if (connectionId == null || !connectionId.equals(activeConnectionId)) {
      throw new IllegalStateException("Connection " + connectionId + " is not active.");
    }
    stopTunnel();
    connectionStore.setConnectionStatus(OutlinePlugin.ConnectionStatus.DISCONNECTED);
    // Removes the notification and leaves the foreground, but does not stop the service.
    stopForeground(true);
    broadcastAction(OutlinePlugin.Action.STOP, connectionId, OutlinePlugin.ErrorCode.NO_ERROR);
    broadcastStatus(connectionId, OutlinePlugin.ConnectionStatus.DISCONNECTED);
  }

  public boolean isConnectionActive(String connectionId) {
    // Reads the volatile id without the lock, so this works even while connect holds the lock.
    return connectionId != null && connectionId.equals(activeConnectionId);
  }

  /** Stops the packet tunnel and closes the VPN interface. */
  private void stopTunnel() {
    if (tunnel != null) {
      tunnel.stop();
      tunnel = null;
    }
    if (tunInterface != null) {
      try {
        tunInterface.close();
      } catch (IOException e) {
        ViewConstantsKt.getLOGGER().log(Level.WARNING, "Failed to close the VPN interface.", e);
      }
      tunInterface = null;
    }
    activeConnectionId = null;
  }

  private Notification buildNotification() {
    // Notification channels exist from Android 8.0 on. Creating an existing channel again changes
    // nothing, so building the notification on every start needs no check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
          getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle(getString(R.string.app_name))
        .setOngoing(true)
        .build();
  }

  private void broadcastAction(OutlinePlugin.Action action, String connectionId,
      OutlinePlugin.ErrorCode errorCode) {
    // The Action value itself is the broadcast action, so receivers filter on those values.
    Intent intent = new Intent(action.value);
    intent.putExtra(OutlinePlugin.IntentExtra.CONNECTION_ID.value, connectionId);
    intent.putExtra(OutlinePlugin.IntentExtra.ERROR_CODE.value, errorCode.value);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void broadcastStatus(String connectionId, OutlinePlugin.ConnectionStatus status) {
    Intent intent = new Intent(OutlinePlugin.Action.ON_STATUS_CHANGE.value);
    intent.putExtra(OutlinePlugin.IntentExtra.CONNECTION_ID.value, connectionId);
    intent.putExtra(OutlinePlugin.IntentExtra.ERROR_CODE.value,
        OutlinePlugin.ErrorCode.NO_ERROR.value);
    // PAYLOAD carries the status as its int value: 0 means connected and 1 means disconnected.
    intent.putExtra(OutlinePlugin.IntentExtra.PAYLOAD.value, status.value);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
