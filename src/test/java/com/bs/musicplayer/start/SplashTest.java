/*
 * Robolectric tests of SplashScreenActivity. With storage granted, it starts the equalizer refresh
 * service at once and opens MainActivity after about three seconds. With storage denied, it
 * requests both permissions and goes no further until the result arrives. It also sets the locale
 * from the saved language or, failing that, the device default. setUp grants storage and scans the
 * Music folder; tearDown restores the JVM-wide default locale, which one test changes.
 */
package com.bs.musicplayer.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bs.musicplayer.support.TestPhone;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.ui.activity.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Order matters: assertArrayEquals compares this array to the requested permissions element by
     * element.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestPhone.setUp(TestPhone.musicDir());
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    /**
     * Advances the main looper's clock by ms, running every delayed post that falls due in that
     * window.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The service must already have started when this is called; MainActivity follows only after
     * the 3000 ms idle.
     */
    private void assertStartedRightAway(SplashScreenActivity splash) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_REFRESH_EQUALIZER", service.getAction());
        idle(3000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedPermissionGoesOnAtOnce() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Nothing is requested when the permission is already held.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertStartedRightAway(splash);
    }

    @Test
    public void missingPermissionIsRequestedAndGrantingGoesOn() {
        shadowOf(app).denyPermissions(STORAGE);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Even 5000 ms later no service has started. The only started activity is the permission
        // request itself, and nothing follows it.
        idle(5000);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The user taps "allow".
        shadowOf(app).grantPermissions(STORAGE);
        // Delivers the result straight to the callback, as the system would after the user's
        // answer.
        splash.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertStartedRightAway(splash);
    }

    @Test
    public void savedLanguageOrTheDevicesBecomesTheLocale() {
        // The stored value is upper case, while the asserted language is lower case, as Locale
        // normalises language codes.
        app.getSharedPreferences("SHARE_PREFERENCES", 0).edit().putString("SHARE_LANGUAGE", "FR").commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", splash.getResources().getConfiguration().locale.getLanguage());

        // With the preference cleared, the activity falls back to the JVM default locale, set here
        // to German.
        app.getSharedPreferences("SHARE_PREFERENCES", 0).edit().clear().commit();
        Locale.setDefault(new Locale("de"));
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("de", splash.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void mainOpensOnceTheTimerHasEnded() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Nothing at 2900 ms but MainActivity by 3100 ms, so the timer ends between the two, and
        // the splash finishes itself.
        idle(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
