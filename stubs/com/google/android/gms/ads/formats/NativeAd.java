// Stand-in for Google Mobile Ads 19.x com.google.android.gms.ads.formats.NativeAd (the SDK is not
// available here): only its nested Image type is used.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public interface NativeAd {
    abstract class Image {
        public abstract Drawable getDrawable();
    }
}
