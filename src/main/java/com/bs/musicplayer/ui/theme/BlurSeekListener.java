package com.bs.musicplayer.ui.theme;

import android.widget.SeekBar;

import com.bumptech.glide.d_2;
import com.bumptech.glide.g.h;
import com.bumptech.glide.load.b.j;
import com.musica.studio.music.player.mp3.R;

final class BlurSeekListener implements SeekBar.OnSeekBarChangeListener {

    final ThemeEditFragment fragment;

    BlurSeekListener(ThemeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only records the radius while dragging; the blur is redrawn once, on release.
        fragment.blurRadius = progress;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // A radius of 0 skips blurring and loads the bitmap as it is.
        if (fragment.blurRadius > 0) {
            a.a.a.a_2.a(fragment.activity).a(fragment.blurRadius).a(fragment.bitmap).a(fragment.editImage);
        } else {
            // no blur: show the plain bitmap
            fragment.editImage.setImageBitmap(null);
            h options = new h().d().b(R.drawable.bg_theme_4).a(j.b).c();
            d_2.a(fragment.activity).b(fragment.bitmap).a(options).a(fragment.editImage);
        }
    }
}
