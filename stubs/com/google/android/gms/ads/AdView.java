// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.AdView (the SDK is not
// available here): a banner that never gets an ad, so it stays an empty FrameLayout.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * A second call just overwrites the ID here; the SDK's AdView throws instead.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad is served, so nothing is added to the view. */
    public void loadAd(AdRequest request) {
    }
}
