/*
 * Runs the splash sequence once storage permission is confirmed, either at once or later through a
 * permission or settings callback. initialize then starts loading, requests one native ad, applies
 * the saved language and asks SongService to rebuild missing audio effects. openMainIfReady is
 * reached from two independent paths. onTimeout sets timeoutReached, and the ad callbacks raise
 * adLoadedCount. Each path re-checks both values, so neither the timer nor the ad needs to finish
 * first.
 */
package com.bs.musicplayer.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.bs.musicplayer.base.PermissionHelper;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.Logger;
import com.bsoft.core.AdManager;
import com.bsoft.core.StartActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.musica.studio.music.player.mp3.R;

import java.util.Locale;

/**
 * Opens MainActivity only once the timeout has passed and the native ad request has answered (an
 * ad loaded, or the load failed). Whichever of the two comes last triggers the switch.
 */
public class SplashScreenActivity extends StartActivity {

    private static final int                    REQUIRED_AD_COUNT = 3;
    int        adLoadedCount  = 0;
    private boolean    timeoutReached;

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final void onSplashStart() {
        // When checkStoragePermissions returns true, setup runs now. When it returns false, setup
        // waits until the passed callback is invoked, and onStorageResult ignores the request code
        // it receives.
        if (PermissionHelper.checkStoragePermissions(this, requestCode -> SplashScreenActivity.this.onStorageResult(requestCode)))
            SplashScreenActivity.this.initialize();
    }

    private void onStorageResult(int requestCode) {
        SplashScreenActivity.this.initialize();
    }

    @Override
    public final int getLayoutId(){
        return R.layout.activity_splash_screen;
    }

    @Override
    public final String getFullAdId() {
        return getString(R.string.full_admob_id);
    }

    @Override
    public void onTimeout() {
        // The flag is set before the check, so the order of events does not matter. If the ad has
        // already answered (count 1 or 3), this call opens MainActivity. If it has not, the later
        // ad callback will find the flag already set.
        this.timeoutReached = true;
        openMainIfReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request code is handled here. Permissions are checked again after the
        // user returns from system settings, and setup either starts at once or is deferred to
        // onSettingsStorageResult.
        if (requestCode == PermissionHelper.OPEN_SETTINGS_REQUEST_CODE && PermissionHelper.checkStoragePermissions(this, permissionRequestCode -> SplashScreenActivity.this.onSettingsStorageResult(permissionRequestCode)))
            initialize();
    }

    private void onSettingsStorageResult(int requestCode) {
        SplashScreenActivity.this.initialize();
    }

    private void initialize() {
        startLoading();

        (new AdLoader.Builder(this, getString(R.string.native_admob_id)))
                .forUnifiedNativeAd(nativeAd -> SplashScreenActivity.this.onNativeAdLoaded(nativeAd))
                .withAdListener(new AdListener() {
                    // A failed load counts as done so the splash can move on
                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        if (adLoadedCount < 3) {
                            // Jumping straight to 3 satisfies the >= 1 test in openMainIfReady.
                            // For example, if the timeout has already been reached, a failed load
                            // opens MainActivity immediately.
                            adLoadedCount = 3;
                            openMainIfReady();
                        }
                    }
                }).build().loadAd(new AdRequest.Builder().build());


        applyLocale();

        // The refresh action is sent only when at least one of SongService's three static effect
        // objects is null. If all three exist, no service is started.
        if (SongService.equalizer == null || SongService.bassBoost == null || SongService.presetReverb == null) {
            startService(new Intent(this, SongService.class).setAction("ACTION_REFRESH_EQUALIZER"));
        }
    }

    private void applyLocale() {
        Resources res = getResources();
        res.getStringArray(R.array.entries_list_language);

        String language = AppPrefs.getLanguage(getApplicationContext());
        Logger.debug("fafafafaff111==" + language);
        // With no saved language, the device's current default language is used. The value is
        // lower-cased, so a stored "EN" becomes locale "en". It is installed both as the JVM
        // default and in the resources configuration.
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }

        Locale locale = new Locale(language.toLowerCase());
        Locale.setDefault(locale);
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private void loadNativeAd() {
        (new AdLoader.Builder(this, getString(R.string.native_admob_id)))
                .forUnifiedNativeAd(nativeAd -> SplashScreenActivity.this.onNativeAdLoaded(nativeAd))
                .withAdListener(new AdListener() {
                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        if (adLoadedCount < 3) {
                            adLoadedCount = 3;
                            openMainIfReady();
                        }
                    }
                }).build().loadAd(new AdRequest.Builder().build());
    }

    private void onNativeAdLoaded(UnifiedNativeAd nativeAd) {
        // The loaded ad is kept in AdManager's shared nativeAds list before the count goes up. One
        // success takes the count from 0 to 1, which meets the threshold in openMainIfReady.
        AdManager.getInstance().nativeAds.add(nativeAd);
        this.adLoadedCount++;
        openMainIfReady();
    }

    final void openMainIfReady() {
        // initialize makes one request: a loaded ad counts 1, a failed load sets 3.
        if (this.timeoutReached && this.adLoadedCount >= 1) {
            startActivity(new Intent(this, MainActivity.class));
            // finish() takes the splash off the back stack, so pressing Back from MainActivity
            // does not return here.
            finish();
            onMainOpened();
        }
    }
}
