package app.recorder.ui;

import android.app.Activity;
import android.util.Log;

import com.welletor.internalaudio.Utils.BaseApplication;

/**
 * Whether the ad is dismissed (a) or fails (b), the stored ad is cleared and a new load starts, so
 * the next show has a fresh ad.
 */
public class AdOpenCallback extends c.d.b.a.a.k {
    public final BaseApplication.AdState adState;
    public final BaseApplication.AdEventListener eventHandler;
    public final Activity activity;

    @Override
    public void a() {
        Log.d("AdOpenManager", "Ad dismissed fullscreen content.");
        // Reset before loadAd so the next load starts from an empty slot and a cleared flag.
        this.adState.interstitialAd = null;
        adState.isLoading = false;
        this.adState.loadAd(activity);
    }

    @Override
    public void b(c.d.b.a.a.a_2 error) {
        Log.d("AdOpenManager", error.b);
        this.adState.interstitialAd = null;
        adState.isLoading = false;
        this.adState.loadAd(activity);
    }

    @Override
    public void c() {
        Log.d("AdOpenManager", "Ad showed fullscreen content.");
    }


    public AdOpenCallback(BaseApplication.AdState adState, BaseApplication.AdEventListener eventHandler, Activity activity) {
        this.adState = adState;
        this.eventHandler = eventHandler;
        this.activity = activity;
    }
}
