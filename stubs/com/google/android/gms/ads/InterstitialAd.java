// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.InterstitialAd (the SDK is not
// available here): it never loads, so isLoaded() stays false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    /**
     * A second call just overwrites the ID here; the SDK throws instead.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad is served, so the ad stays unloaded. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
