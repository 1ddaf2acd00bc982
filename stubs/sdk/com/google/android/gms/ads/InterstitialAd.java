// Stand-in for Google Mobile Ads' InterstitialAd: no network, no screen; see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Logs at once; later, on the main thread, marks the ad loaded and calls onAdLoaded. */
    public void loadAd(AdRequest request) {
        Log.d("Ads", "loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Does nothing unless loaded; else marks it not loaded, then posts onAdOpened and onAdClosed. */
    public void show() {
        if (!loaded) {
            return;
        }
        Log.d("Ads", "show " + adUnitId);
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdOpened();
                adListener.onAdClosed();
            }
        });
    }
}
