// Stand-in for the app maker's ad library class com.bsoft.core.InterstitialAdHelper (the library
// is not available here): wraps one InterstitialAd. With the "no ad" stand-in SDK the ad never
// loads, so show() shows nothing.
package com.bsoft.core;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdHelper {
    public boolean enabled;
    public InterstitialAd ad;

    public InterstitialAdHelper(Activity activity) {
        ad = new InterstitialAd(activity);
    }

    public void load() {
        if (enabled) {
            ad.loadAd(new AdRequest.Builder().build());
        }
    }

    public void show() {
        if (enabled && ad.isLoaded()) {
            ad.show();
        }
    }
}
