// Stand-in for the app maker's ad library class com.bsoft.core.StartActivity (the library is not
// available here): the splash base class. onCreate shows getLayoutId() and calls onSplashStart();
// startLoading() runs the splash timer that ends in onTimeout(), loading the splash interstitial
// (getFullAdId()) meanwhile when isEnabled(); onMainOpened() shows that interstitial if it loaded
// (with the "no ad" stand-in SDK it never does). Permission results are handed to PermissionHelper.
package com.bsoft.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bs.musicplayer.base.PermissionHelper;

public abstract class StartActivity extends AppCompatActivity {
    private static final long SPLASH_TIME_MS = 3000;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = this::onTimeout;
    private InterstitialAdHelper fullAd;

    public abstract int getLayoutId();

    public abstract void onSplashStart();

    public abstract boolean isEnabled();

    public abstract String getFullAdId();

    public abstract void onTimeout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        onSplashStart();
    }

    public void startLoading() {
        if (isEnabled()) {
            fullAd = new InterstitialAdHelper(this);
            fullAd.enabled = true;
            fullAd.ad.setAdUnitId(getFullAdId());
            fullAd.load();
        }
        timerHandler.removeCallbacks(timeoutRunnable);
        timerHandler.postDelayed(timeoutRunnable, SPLASH_TIME_MS);
    }

    public void onMainOpened() {
        if (fullAd != null) {
            fullAd.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        timerHandler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }
}
