/*
 * Forwards the transparency seek bar's progress straight to the alpha of the fragment's overlay
 * background, so the tint over the preview changes live while dragging.
 */
package com.bs.musicplayer.ui.theme;

import android.widget.SeekBar;

final class AlphaSeekListener implements SeekBar.OnSeekBarChangeListener {

    final ThemeEditFragment fragment;

    AlphaSeekListener(ThemeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is used unchanged as the Drawable alpha; for example, progress 125 gives about
        // half opacity.
        fragment.alphaView.getBackground().setAlpha(progress);
    }
}
