package app.jalnetec.tunnellight.log;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import app.jalnetec.tunnellight.constants.ViewConstantsKt;

/** Collects the records of LOGGER and writes them to the Android log on request. */

public class OutlineLogger {
  private static final String TAG = "OutlineLogger";
  private static final List<LogRecord> records = new ArrayList<>();
  private static String apiKey;
  private static boolean handlerAttached = false;

  /** Keeps the key and starts collecting the records of LOGGER. */
  public static synchronized void initializeErrorReporting(Context context, String apiKey) {
    OutlineLogger.apiKey = apiKey;
    if (handlerAttached) {
      return;
    }
    ViewConstantsKt.getLOGGER().addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        synchronized (records) {
          records.add(record);
        }
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    });
    handlerAttached = true;
  }

  /** Writes the collected records, tagged with the id, to the Android log and clears them. */
  public static void sendLogs(String id) {
    List<LogRecord> collected;
    synchronized (records) {
      collected = new ArrayList<>(records);
      records.clear();
    }
    for (LogRecord record : collected) {
      Log.i(TAG, "[" + id + "] " + record.getLevel() + ": " + record.getMessage(),
          record.getThrown());
    }
  }
}
