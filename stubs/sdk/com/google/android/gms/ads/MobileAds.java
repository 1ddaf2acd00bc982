// Stand-in for Google Mobile Ads' MobileAds: initialisation talks to nobody; see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /** Logs at once; the listener is told later on the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d("Ads", "initialize");
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
