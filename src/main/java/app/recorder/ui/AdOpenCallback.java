package app.recorder.ui;

import android.app.Activity;
import android.util.Log;

import com.welletor.internalaudio.Utils.BaseApplication;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Whether the ad is dismissed or fails to show, the stored ad is cleared and a new load starts, so
 * the next show has a fresh ad.
 */
public class AdOpenCallback extends FullScreenContentCallback {
    public final BaseApplication.AdState adState;
    public final BaseApplication.AdEventListener eventHandler;
    public final Activity activity;

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("AdOpenManager", "Ad dismissed fullscreen content.");
        // Reset before loadAd so the next load starts from an empty slot and a cleared flag.
        this.adState.interstitialAd = null;
        adState.isLoading = false;
        this.adState.loadAd(activity);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        Log.d("AdOpenManager", error.getMessage());
        this.adState.interstitialAd = null;
        adState.isLoading = false;
        this.adState.loadAd(activity);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("AdOpenManager", "Ad showed fullscreen content.");
    }


    public AdOpenCallback(BaseApplication.AdState adState, BaseApplication.AdEventListener eventHandler, Activity activity) {
        this.adState = adState;
        this.eventHandler = eventHandler;
        this.activity = activity;
    }
}
