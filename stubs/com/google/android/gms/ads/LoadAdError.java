// Stand-in for Google's Mobile Ads SDK (not served by any registry here): the error of a failed load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
