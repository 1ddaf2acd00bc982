/*
 * Pairs a Status with a message that is either null or the text of a boolean or int, so true
 * becomes "true" and 3 becomes "3". Both fields are fixed when the object is built.
 */
package app.jalnetec.tunnellight.log;

/** Result of a plugin action: a status and an optional message. */

public class PluginResult {
  public enum Status {
    OK,
    ERROR
  }

  private final Status status;
  private final String message;

  public PluginResult(Status status) {
    this.status = status;
    this.message = null;
  }

  public PluginResult(Status status, boolean message) {
    this.status = status;
    this.message = String.valueOf(message);
  }

  public PluginResult(Status status, int message) {
    this.status = status;
    this.message = String.valueOf(message);
  }

  public String getMessage() {
    return message;
  }

  public Status getStatus() {
    return status;
  }
}
