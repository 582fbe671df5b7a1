/*
 * Handles the Cancel button of the delete confirmation dialog. It only dismisses the dialog it was
 * given and leaves the selected songs unchanged.
 */
package com.bs.musicplayer.ui.theme;

import android.app.Dialog;
import android.view.View;

final class DeleteCancelListener implements View.OnClickListener {
    DeleteCancelListener(MultiSelectionFragment multiSelectionFragment, Dialog dialog) {
        this.fragment = multiSelectionFragment;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        this.dialog.dismiss();
    }

    final Dialog dialog;
    final MultiSelectionFragment fragment;
}
