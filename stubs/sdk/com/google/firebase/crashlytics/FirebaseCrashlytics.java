// Stand-in for Firebase Crashlytics: logs recorded exceptions locally, nothing leaves the device; see README.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.d("Crashlytics", "recordException " + throwable);
    }
}
