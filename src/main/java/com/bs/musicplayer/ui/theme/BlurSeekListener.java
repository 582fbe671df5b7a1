/*
 * Tracks the blur seek bar for the theme editor. Each progress change only records the radius on
 * the fragment. The preview is re-rendered once, when the user lifts their finger: Blurry draws it
 * at the chosen radius, or Glide loads the bitmap unblurred when the radius is zero.
 */
package com.bs.musicplayer.ui.theme;

import android.widget.SeekBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.musica.studio.music.player.mp3.R;

final class BlurSeekListener implements SeekBar.OnSeekBarChangeListener {

    final ThemeEditFragment fragment;

    BlurSeekListener(ThemeEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only stored here, so dragging does not re-blur the bitmap on every step.
        fragment.blurRadius = progress;
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // A radius of 0 takes a separate path that shows the source bitmap without Blurry.
        if (fragment.blurRadius > 0) {
            jp.wasabeef.blurry.Blurry.with(fragment.activity).radius(fragment.blurRadius).from(fragment.bitmap).into(fragment.editImage);
        } else {
            // no blur: show the plain bitmap
            fragment.editImage.setImageBitmap(null);
            // Nothing from this bitmap is written to the disk cache, and the placeholder drawable
            // shows until Glide delivers the image.
            RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_4).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate();
            Glide.with(fragment.activity).load(fragment.bitmap).apply(options).into(fragment.editImage);
        }
    }
}
