// Stand-in for Firebase Analytics: logs events locally, nothing leaves the device; see README.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        Log.d("FirebaseAnalytics", "getInstance");
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name);
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
    }
}
