/*
 * Shows an app open ad each time the process returns to the foreground, for as long as a stored
 * boolean preference is true, and loads the next ad after each one is dismissed. The constructor
 * registers the object for per-activity callbacks and for process lifecycle events, so it needs
 * the Application and should be built once. Activity start and resume store the current activity,
 * which is used both to read the ad unit id and to host the ad. The loaded ad, the current
 * activity and the static flags appHided and showSplashAd are the shared state that decides
 * whether a start shows an ad or only loads one.
 */
package app.jalnetec.tunnellight.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.jalnetec.tunnellight.R;
import app.jalnetec.tunnellight.sharedpreferences.SharedPreferencesHelper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Prepares and loads app open ads, and shows them when the app comes to the foreground.
 */
public class AppOpenAdTool implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private static final String TAG = "AppOpenManager";
    /**
     * Static, so every instance shares it: it is set on each process stop and cleared when a load
     * fails, a show fails or an ad is dismissed; showAppOpenAd reports it.
     */
    private static boolean appHided = false;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback appOpenAdLoadCallback;
    private final Application application;
    private boolean postLoading = false;
    private Activity thisContextActivity;
    /**
     * Static: it is set once an ad appears full screen and cleared on dismissal, and while it is
     * set showAd only loads instead of showing.
     */
    private static boolean showSplashAd = false;
    public boolean stoppedAppStateNow = false;

    public AppOpenAdTool (Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /** Request an ad; retries after a delay while no activity is available. */
    public void loadAd() {
        // While a delayed retry is pending, further calls return at once, so only one retry is
        // ever scheduled.
        if (!postLoading) {
            // A loaded ad is kept until it is shown or fails to show; no second request is made
            // while one is held.
            if (isAdAvailable()) {
                return;
            }
            // The ad unit id is read through the activity's resources, so a load needs a tracked
            // activity.
            if (thisContextActivity != null) {
                appOpenAdLoadCallback =
                        new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
                                // Holding the ad here makes isAdAvailable true, which stops
                                // further loads until it is shown or fails.
                                AppOpenAdTool.this.appOpenAd = appOpenAd;
                            }

                            @Override
                            public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                                Log.d(TAG, "error in loading");
                                appHided = false;
                            }
                        };
                AdRequest request = getAdRequest();
                AppOpenAd.load(
                        application, thisContextActivity.getResources().getString(R.string.ads_id_app_open), request,
                        AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, appOpenAdLoadCallback);
            } else {
                // Example: with no activity tracked, the flag is set and after 2000 ms it is
                // cleared and loadAd runs again, repeating every 2 s until an activity appears.
                // The no-argument Handler uses the calling thread's Looper.
                postLoading = true;
                new Handler().postDelayed(() -> {
                    postLoading = false;
                    loadAd();
                }, 2000);
            }
        }
    }

    /** Shows the ad if one isn't already showing, otherwise requests a new one. */
    public void showAd() {

        // With the flag still set from a previous ad that was not dismissed, showing is skipped.
        if (showSplashAd) {
            Log.d(TAG, "Can not show ad.");
            loadAd();
        } else {
            if (isAdAvailable()) {
                Log.d(TAG, "Will show ad.");

                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the reference to null so isAdAvailable() returns false.
                                appOpenAd = null;
                                // Both flags are reset so the next foreground start can show
                                // again, and the next ad is requested right away.
                                showSplashAd = false;
                                appHided = false;
                                loadAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // The ad can't be shown, so the next load fetches a new one.
                                appOpenAd = null;
                                appHided = false;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                showSplashAd = true;
                            }
                        };
                // The ad is shown over the most recently started or resumed activity.
                appOpenAd.show(thisContextActivity, fullScreenContentCallback);

            } else {
                Log.d(TAG, "Can not show ad.");
                loadAd();
            }
        }
    }

    public boolean showAppOpenAd(){
        return appHided;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        Log.d(TAG, "onStop");
        // This public flag is true from the process ON_STOP until the next ON_START.
        stoppedAppStateNow = true;
        appHided = true;
    }

    /** Creates and returns ad request. */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared when any activity is destroyed, not only the tracked one; the
        // next start or resume sets it again.
        thisContextActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.thisContextActivity = activity;
    }


    @Override
    public void onActivityStarted(Activity activity) {
        this.thisContextActivity = activity;
    }


    @Override
    public void onActivityStopped(Activity activity) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.d(TAG, "onStart");
        stoppedAppStateNow = false;
        // While this preference is false, a foreground start neither shows nor loads an ad.
        if (SharedPreferencesHelper.Companion.getBoolean("IS_NO_VIP_PREF_KEY")) {
            showAd();
        }
    }
}
