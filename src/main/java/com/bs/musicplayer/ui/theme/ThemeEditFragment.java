/*
 * Lets the user turn an image file into a custom player theme. The image is loaded and scaled on a
 * background thread, then shown blurred under a tinted overlay, and two seek bars adjust the blur
 * radius and the overlay transparency. The listener classes share state with it through the
 * package-visible fields editImage, alphaView, bitmap and blurRadius. On accept, the whole capture
 * layout is written as a JPEG to the cache directory and added to the front of the theme list
 * saved in preferences, and the main activity is notified. Both accept and hide then close the
 * screen with back navigation.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.BitmapLoader;
import com.bs.musicplayer.util.Logger;
import com.musica.studio.music.player.mp3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class ThemeEditFragment extends BaseFragment {
    /**
     * Argument key under which the source image path is stored.
     */
    private static final String FILE_PATH_KEY = "FILE_PATH";
    private View captureLayout;
    private ProgressBar progressBar;
    private ImageView hideImage, acceptImage;
    ImageView editImage;
    View alphaView;
    private SeekBar blurSeekBar;
    private SeekBar transparencySeekBar;
    /**
     * A null value from the arguments makes the loader skip straight to the built-in background.
     */
    private String filePath = "";
    /**
     * Written by the loader's worker thread, then read on the UI thread by the preview and by the
     * blur listener.
     */
    Bitmap bitmap = null;
    /**
     * Starting blur radius and the blur bar's initial position; 0 means no blur.
     */
    int blurRadius = 50;

    /**
     * Puts the path in the arguments so it survives when the framework re-creates the fragment.
     */
    private static ThemeEditFragment newInstance(String filePath) {
        ThemeEditFragment fragment = new ThemeEditFragment();
        Bundle args = new Bundle();
        args.putString(FILE_PATH_KEY, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            filePath = getArguments().getString(FILE_PATH_KEY);
        }
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_edit_theme, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be looked up before bindListeners, which dereferences them.
        initViews(view);

        bindListeners();
    }

    /**
     * Looks up views, sets the seek bar ranges and starting values, then starts the image load on
     * the thread pool so that decoding stays off the UI thread.
     */
    private void initViews(View rootView) {
        captureLayout = rootView.findViewById(R.id.layoutCapture);
        progressBar = rootView.findViewById(R.id.progressBar);
        hideImage = rootView.findViewById(R.id.imgHideEditTheme);
        acceptImage = rootView.findViewById(R.id.imgAcceptEditTheme);
        editImage = rootView.findViewById(R.id.imgEditTheme);
        alphaView = rootView.findViewById(R.id.viewAlphaEditTheme);
        blurSeekBar = rootView.findViewById(R.id.seekbarBlur);
        transparencySeekBar = rootView.findViewById(R.id.seekbarTransparency);

        // A range of 0..255 matches Drawable alpha, so the listener can apply progress directly;
        // 125 is set on both the bar and the overlay so they agree from the start.
        transparencySeekBar.setMax(255);
        transparencySeekBar.setProgress(125);
        alphaView.getBackground().setAlpha(125);
        blurSeekBar.setMax(100);
        blurSeekBar.setProgress(blurRadius);

        (new BackgroundLoader()).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void bindListeners() {
        hideImage.setOnClickListener(this::onHideClicked);
        // Each listener receives this fragment so it can read and write the shared preview fields.
        blurSeekBar.setOnSeekBarChangeListener(new BlurSeekListener(this));
        transparencySeekBar.setOnSeekBarChangeListener(new AlphaSeekListener(this));
        acceptImage.setOnClickListener(this::saveCapturedTheme);
    }

    private void onHideClicked(View v) {
        activity.onBackPressed();
    }

    /**
     * Captures what is on screen, including blur and overlay, rather than processing the source
     * bitmap again.
     */
    private void saveCapturedTheme(View v) {
        captureLayout.setDrawingCacheEnabled(true);
        captureLayout.buildDrawingCache(true);
        Bitmap cache = captureLayout.getDrawingCache();
        // The cached bitmap is copied before the drawing cache is disabled, because disabling it
        // destroys the cache.
        Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
        captureLayout.setDrawingCacheEnabled(false);

        // If the capture fails, an error is shown and the screen closes without touching the saved
        // themes.
        if (bitmap == null) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
            return;
        }

        final File pictureFile = activity.getCacheDir();
        pictureFile.mkdirs();

        try {
            // Because the file name is fixed, each new custom theme replaces the previous image
            // file.
            File mediaFile = new File(pictureFile, "FILE_NAME_THEME_PHOTO.jpg");

            if (mediaFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                mediaFile.delete();
            }

            final FileOutputStream fos = new FileOutputStream(mediaFile);
            // 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            final String mediaFilePath = mediaFile.getAbsolutePath();
            final Theme newThemeItem = new Theme(-1, mediaFilePath, R.color.color_theme_0, true);
            // The new theme is inserted at index 0 of the list returned by
            // PlayerPrefs.defaultThemes(), and that list is what gets saved.
            final List<Theme> themes = PlayerPrefs.defaultThemes();
            themes.add(0, newThemeItem);
            PlayerPrefs.saveThemes(activity, themes);
            Toast.makeText(activity, activity.getString(R.string.change_theme_sucsess), Toast.LENGTH_SHORT).show();

            // The static handler is checked for null, so the refresh message is sent only when it
            // exists.
            if (MainActivity.handler != null) {
                MainActivity.handler.sendEmptyMessage(MainActivity.MSG_THEME_CHANGED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        activity.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        // Drops the fragment's reference to the loaded bitmap and clears the preview so the image
        // view no longer holds it.
        if (bitmap != null) {
            bitmap = null;
        }

        editImage.setImageBitmap(null);
        super.onDestroy();
    }

    /**
     * Reads the fragment's fields directly. Before the work starts, the preview and accept button
     * are hidden behind the spinner; the worker thread then decodes the bitmap, and afterwards the
     * blurred result is shown.
     */
    @SuppressLint("StaticFieldLeak")
    final class BackgroundLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected final void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            editImage.setVisibility(View.GONE);
            acceptImage.setVisibility(View.GONE);
        }

        @Override
        protected final Void doInBackground(final Void... params) {
            // The image is scaled to the screen width in pixels; on a display 1080 pixels wide,
            // the loader is asked for width 1080.
            if (filePath != null) {
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                bitmap = (new BitmapLoader(activity)).loadScaledBitmap(filePath, displayMetrics.widthPixels);
            }

            // Falls back to the bundled background drawable when there is no path or loading
            // returned nothing, so the preview still has an image.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_theme_4);
            }

            Logger.debug("fkafhaf===" + bitmap.getWidth() + "..." + bitmap.getHeight());

            return null;
        }

        /**
         * Rendering is posted 50 ms later as a separate UI-thread message instead of running
         * inside onPostExecute.
         */
        @Override
        protected final void onPostExecute(final Void result) {
            (new Handler()).postDelayed(this::showResult, 50L);
        }

        /**
         * Blurs with the current blurRadius. The spinner, preview and accept button switch only if
         * Blurry succeeds; otherwise the exception is printed and the spinner stays visible.
         */
        private void showResult() {
            try {
                jp.wasabeef.blurry.Blurry.with(activity).radius(blurRadius).from(bitmap).into(editImage);
                progressBar.setVisibility(View.GONE);
                editImage.setVisibility(View.VISIBLE);
                acceptImage.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
