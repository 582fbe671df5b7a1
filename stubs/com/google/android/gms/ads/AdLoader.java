// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.AdLoader (the SDK is not
// available here). It answers "no ad": loadAd posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the
// listener on the main looper, and the native-ad listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public static final class Builder {
        private AdListener adListener;

        /**
         * Context and ad unit ID are ignored here, while the real builder binds the loader to
         * both.
         */
        public Builder(Context context, String adUnitId) {
        }

        /**
         * The listener is dropped, whereas the real SDK registers it for loaded native ads.
         */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
