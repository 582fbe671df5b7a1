// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.AdListener (the SDK is not
// available here); the stand-in SDK never loads an ad, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

/**
 * Only the deprecated int-code failure callback exists here; the real class also has onAdLoaded
 * and other events.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
