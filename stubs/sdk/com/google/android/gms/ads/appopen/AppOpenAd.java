// Stand-in for Google Mobile Ads' AppOpenAd: no network, no screen; see README.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private final String adUnitId;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Logs at once; later, on the main thread, hands a new loaded ad to the callback. */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        Log.d("Ads", "loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onAppOpenAdLoaded(new AppOpenAd(adUnitId)));
    }

    /** Logs at once; later, on the main thread, reports the ad shown and then dismissed. */
    public void show(Activity activity, FullScreenContentCallback callback) {
        Log.d("Ads", "show " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError error) {
        }
    }
}
