/*
 * Keeps three string entries in a private preferences file of its own: the status by enum name,
 * the id, and the config as JSON text. VpnTunnelService writes all three when a connection starts
 * and only the status when it stops. It reads the id and config back to restart a connection on
 * autostart. Writes use apply, so they are saved in the background.
 */
package app.jalnetec.tunnellight.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.jalnetec.tunnellight.OutlinePlugin;

/** Keeps the last connection's status, id and config in the app's preferences. */

public class VpnConnectionStore {
  private static final String PREFS_NAME = "app.jalnetec.tunnellight.vpn.connection";
  private static final String STATUS_KEY = "connectionStatus";
  private static final String ID_KEY = "connectionId";
  private static final String CONFIG_KEY = "connectionConfig";

  private final SharedPreferences preferences;

  public VpnConnectionStore(Context context) {
    preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** Returns the stored status, or null when none is stored. */
  public OutlinePlugin.ConnectionStatus getConnectionStatus() {
    String status = preferences.getString(STATUS_KEY, null);
    if (status == null) {
      return null;
    }
    // The status is stored by name, so "DISCONNECTED" reads back as DISCONNECTED.
    return OutlinePlugin.ConnectionStatus.valueOf(status);
  }

  public void setConnectionStatus(OutlinePlugin.ConnectionStatus status) {
    preferences.edit().putString(STATUS_KEY, status.name()).apply();
  }

  public String getConnectionId() {
    return preferences.getString(ID_KEY, null);
  }

  public void setConnectionId(String connectionId) {
    preferences.edit().putString(ID_KEY, connectionId).apply();
  }

  /** Returns the stored config, or null when none is stored. */
  public JSONObject getConnectionConfig() {
    String config = preferences.getString(CONFIG_KEY, null);
    if (config == null) {
      return null;
    }
    try {
      return new JSONObject(config);
    } catch (JSONException e) {
      // Text that does not parse as JSON reads as no config, and startConnection rejects a null
      // config.
      return null;
    }
  }

  public void setConnectionConfig(JSONObject config) {
    preferences.edit().putString(CONFIG_KEY, config.toString()).apply();
  }
}
