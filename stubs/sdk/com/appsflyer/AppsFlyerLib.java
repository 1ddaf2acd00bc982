// Stand-in for AppsFlyer's AppsFlyerLib: logs the calls, tracks nothing; see README.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean enabled) {
        Log.d("AppsFlyer", "setDebugLog");
    }

    /**
     * Ignores the key and listener, unlike AppsFlyer, which keeps both.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d("AppsFlyer", "init");
        return this;
    }

    public void startTracking(Application application) {
        Log.d("AppsFlyer", "startTracking");
    }
}
