/*
 * Keeps a single interstitial ad for the whole process and reacts when any of the app's activities
 * starts. The Application registers itself for activity lifecycle callbacks, and only
 * onActivityStarted does any work. If an ad is held, it is shown over the starting activity with
 * an AdOpenCallback that is given adState, so that callback can act on the held ad. Otherwise
 * AdState starts one load. Its loading flag stops a second start from requesting another ad while
 * the first request is still pending.
 */
package com.welletor.internalaudio.Utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.recorder.ui.AdEventHandler;
import app.recorder.ui.AdOpenCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds one full-screen ad for the whole app. Whenever one of the app's activities starts, the held
 * ad is shown with an AdOpenCallback, or a new one is loaded when none is held.
 */
public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public interface AdEventListener {
    }

    /**
     * A non-null interstitialAd means a loaded ad is ready. isLoading is true from the load call
     * until either load callback runs.
     */
    public static class AdState {
        public InterstitialAd interstitialAd;
        public boolean isLoading = false;

        public void loadAd(Activity activity) {
            // At most one request is outstanding, and no request is made while an ad is already
            // waiting to be shown.
            if (interstitialAd != null || isLoading) return;
            isLoading = true;
            InterstitialAd.load(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            isLoading = false;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failure only clears the flag and leaves interstitialAd null, so
                            // the next activity start tries again.
                            isLoading = false;
                        }
                    });
        }
    }

    public final AdState adState = new AdState();

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration none of the callbacks below would run.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (adState.interstitialAd != null) {
            // The callback is attached before show so that it receives the full-screen events of
            // this showing.
            adState.interstitialAd.setFullScreenContentCallback(
                    new AdOpenCallback(adState, new AdEventHandler(this), activity));
            adState.interstitialAd.show(activity);
        } else {
            adState.loadAd(activity);
        }
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
