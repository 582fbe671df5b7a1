/*
 * Drives the storage permission flow. A caller asks through checkStoragePermissions, and the
 * activity then forwards the system's answer to onRequestPermissionsResult. That call either runs
 * the caller's callback or opens the app's settings page. Between the two calls the callback waits
 * in one static slot, so the helper serves one outstanding request at a time across the whole app.
 */
package com.bs.musicplayer.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the storage permissions. A request that is refused sends the user to the app's
 * settings page (request code OPEN_SETTINGS_REQUEST_CODE); the caller checks again on return.
 */
public final class PermissionHelper {

    public static final int OPEN_SETTINGS_REQUEST_CODE = 1000;
    public static final int STORAGE_REQUEST_CODE = 1001;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * There is only one slot. A second request made before the answer replaces the first callback,
     * and a refusal leaves the callback in place until a later grant.
     */
    private static Callback pendingCallback;

    public interface Callback {
        void onPermissionGranted(int requestCode);
    }

    private PermissionHelper() {
    }

    /**
     * Returns true for an empty array, and false as soon as one permission is missing.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the storage permissions are already granted. Otherwise requests them and
     * returns false; the callback runs once they are granted.
     */
    public static boolean checkStoragePermissions(Activity activity, Callback callback) {
        if (hasPermissions(activity, STORAGE_PERMISSIONS)) {
            return true;
        }
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, STORAGE_REQUEST_CODE);
        return false;
    }

    /**
     * Called from the activity's onRequestPermissionsResult.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // Results for other request codes pass through untouched, so an activity can forward every
        // result here.
        if (requestCode != STORAGE_REQUEST_CODE) {
            return;
        }
        // An empty result array counts as a refusal, so it also leads to the settings page.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            // The slot is emptied before the callback runs, so a callback that asks again does not
            // have its new callback wiped out afterwards.
            Callback callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) {
                callback.onPermissionGranted(requestCode);
            }
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, OPEN_SETTINGS_REQUEST_CODE);
        }
    }
}
