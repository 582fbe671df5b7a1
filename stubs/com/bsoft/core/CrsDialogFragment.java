// Stand-in for the app maker's ad library class com.bsoft.core.CrsDialogFragment (the library is
// not available here): its "other apps" cross-promotion dialog. Nothing is promoted here, so it
// is a plain dialog saying so.
package com.bsoft.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class CrsDialogFragment extends DialogFragment {
    public CrsDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Other apps")
                .setMessage("No other apps to show.")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismiss())
                .create();
    }
}
