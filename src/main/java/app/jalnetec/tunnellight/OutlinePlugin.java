package app.jalnetec.tunnellight;

/** Actions, statuses, error codes and intent extras shared by the VPN service and the UI. */

public class OutlinePlugin {
  /** Plugin actions; the values are also the local broadcast intent actions. */
  public enum Action {
    START("app.jalnetec.tunnellight.START"),
    STOP("app.jalnetec.tunnellight.STOP"),
    ON_STATUS_CHANGE("app.jalnetec.tunnellight.ON_STATUS_CHANGE"),
    IS_RUNNING("app.jalnetec.tunnellight.IS_RUNNING"),
    IS_REACHABLE("app.jalnetec.tunnellight.IS_REACHABLE"),
    INIT_ERROR_REPORTING("app.jalnetec.tunnellight.INIT_ERROR_REPORTING"),
    REPORT_EVENTS("app.jalnetec.tunnellight.REPORT_EVENTS");

    public final String value;

    Action(String value) {
      this.value = value;
    }

    public boolean is(String action) {
      return value.equals(action);
    }
  }

  /** Connection states reported by the VPN service. INVALID marks a missing status. */
  public enum ConnectionStatus {
    CONNECTED(0),
    DISCONNECTED(1),
    INVALID(-1);

    public final int value;

    ConnectionStatus(int value) {
      this.value = value;
    }
  }

  /** Error codes carried by the service broadcasts and plugin results. */
  public enum ErrorCode {
    NO_ERROR(0),
    UNEXPECTED(1),
    VPN_PERMISSION_NOT_GRANTED(2),
    SERVER_UNREACHABLE(3);

    public final int value;

    ErrorCode(int value) {
      this.value = value;
    }
  }

  /** Names of the extras on the service broadcasts. */
  public enum IntentExtra {
    CONNECTION_ID("connectionId"),
    ERROR_CODE("errorCode"),
    PAYLOAD("payload");

    public final String value;

    IntentExtra(String value) {
      this.value = value;
    }
  }
}
