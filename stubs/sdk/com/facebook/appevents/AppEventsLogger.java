// Stand-in for the Facebook SDK's AppEventsLogger: logs the call, sends no events; see README.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.d("Facebook", "activateApp");
    }
}
