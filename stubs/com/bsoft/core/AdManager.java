// Stand-in for the app maker's ad library class com.bsoft.core.AdManager (the library is not
// available here): the one shared list of loaded native ads. With the "no ad" stand-in SDK it
// stays empty.
package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public final class AdManager {
    private static AdManager instance;

    public final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }
}
