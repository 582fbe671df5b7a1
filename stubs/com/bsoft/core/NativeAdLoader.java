// Stand-in for the app maker's ad library class com.bsoft.core.NativeAdLoader (the library is not
// available here): it owns the app's exit dialog. The dialog would carry a native ad; with the
// "no ad" stand-in SDK it is a plain confirm dialog whose confirm button calls the exit listener.
package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;

public class NativeAdLoader {
    public interface ExitListener {
        void onExit();
    }

    private final Activity activity;
    private final String adUnitId;
    private final String dialogTitle;
    private final String dialogMessage;
    private final ExitListener exitListener;
    private final boolean showExitDialogOnBack;
    private final boolean enableAdaptiveHeight;

    public NativeAdLoader(Activity activity, String adUnitId, String dialogTitle, String dialogMessage,
                          ExitListener exitListener, boolean showExitDialogOnBack,
                          boolean enableAdaptiveHeight, byte unused) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
        this.exitListener = exitListener;
        this.showExitDialogOnBack = showExitDialogOnBack;
        this.enableAdaptiveHeight = enableAdaptiveHeight;
    }

    /**
     * Shows the exit dialog. Returns true when it was shown, false when the activity is finishing.
     */
    public boolean showExitDialog() {
        if (activity.isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (exitListener != null) {
                        exitListener.onExit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
        return true;
    }

    public static class Builder {
        public Activity activity;
        public String adUnitId;
        public String dialogTitle = "Exit";
        public String dialogMessage = "Do you want to exit the app?";
        public ExitListener exitListener;
        public boolean showExitDialogOnBack = true;
        public boolean enableAdaptiveHeight = true;

        public Builder(Activity activity, String adUnitId, ExitListener exitListener) {
            this.activity = activity;
            this.adUnitId = adUnitId;
            this.exitListener = exitListener;
        }
    }
}
