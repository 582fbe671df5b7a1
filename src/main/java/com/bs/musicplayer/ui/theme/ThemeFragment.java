/*
 * Shows a horizontal list of background themes loaded from PlayerPrefs and lets the user pick one
 * or add one from a gallery image. The fragment holds the list, the index of the entry flagged
 * select, and that entry; the inner adapter's row taps update all three. A tap moves the flag,
 * saves the list, repaints the background and posts a theme-changed message. refreshThemes reloads
 * from preferences unless a tap has just saved them. A picked image is resolved to a file path and
 * opened in ThemeEditFragment.
 */
package com.bs.musicplayer.ui.theme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.util.UriUtils;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;

public final class ThemeFragment extends BaseFragment {

    /**
     * Tags the gallery pick so onActivityResult ignores results from other requests.
     */
    private static final int REQUEST_CODE_PICK = 999;
    private RecyclerView themeRecycler;
    private ImageView hideButton;
    private View addThemeLayout;
    private ImageView themeImage;
    private ThemeAdapter adapter;
    private Theme selectedTheme;
    /**
     * Position of the row whose select flag is true; onClick clears that row's flag, so it must
     * stay in step with the list.
     */
    private int selectedIndex;
    private List<Theme> themes = new ArrayList<>();
    /**
     * A row tap clears it so that exactly one following refreshThemes call skips its reload and
     * sets it back to true.
     */
    private boolean reloadOnRefresh = true;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first flagged entry wins; with none flagged, selectedIndex stays 0 and selectedTheme
        // stays null, while applyThemeBackground needs it set.
        themes = PlayerPrefs.loadThemes(this.activity);
        for (int i = 0; i < themes.size(); i++) {
            if (themes.get(i).select) {
                selectedIndex = i;
                selectedTheme = themes.get(i);
                break;
            }
        }
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        bindClicks();
    }

    private void initViews(@NonNull View view) {
        FrameLayout adContainer = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(this.activity, adContainer);
        hideButton = view.findViewById(R.id.imgHideTheme);
        themeImage = view.findViewById(R.id.imgTheme);
        addThemeLayout = view.findViewById(R.id.layoutAddTheme);
        themeRecycler = view.findViewById(R.id.rvTheme);
        adapter = new ThemeAdapter();
        themeRecycler.setLayoutManager(new LinearLayoutManager(null, LinearLayoutManager.HORIZONTAL, false));
        themeRecycler.setAdapter(adapter);
        // onCreate has already set selectedIndex, so the chosen theme is scrolled into view when
        // the screen opens.
        themeRecycler.scrollToPosition(selectedIndex);
        applyThemeBackground();
    }

    private void bindClicks() {
        hideButton.setOnClickListener(this::onHideClick);
        addThemeLayout.setOnClickListener(this::onAddThemeClick);
    }

    private void onHideClick(View v) {
        activity.onBackPressed();
    }

    private void onAddThemeClick(View v) {
        // ACTION_PICK on the external images collection returns the chosen image's content Uri to
        // onActivityResult.
        Intent chooseImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(chooseImageIntent, REQUEST_CODE_PICK);
    }

    @Override
    public final void onDestroy() {
        if (themeImage != null) {
            // Releases the view's reference to its bitmap before the fragment is destroyed.
            themeImage.setImageBitmap(null);
        }
        super.onDestroy();
    }

    private void applyThemeBackground() {
        // No disk cache and no animation: each load decodes the source again and swaps the image
        // in at once, showing bg_theme_1 until then.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(com.bumptech.glide.Priority.HIGH);
        // A non-null title is the Glide load model, otherwise the id; the adapter rows use the
        // same rule.
        Object model = selectedTheme.title != null ? selectedTheme.title : selectedTheme.id;
        com.bumptech.glide.Glide.with(this.activity)
                .load(model)
                .apply(options)
                .into(themeImage);
    }

    public final void refreshThemes() {
        // A selection made in this fragment already updated the list; skip this one reload.
        if (!reloadOnRefresh) {
            reloadOnRefresh = true;
            return;
        }
        // Refills the list in place; the adapter reads this same field.
        themes.clear();
        themes.addAll(PlayerPrefs.loadThemes(this.activity));
        // With no flagged entry, selectedIndex and selectedTheme keep their previous values.
        for (int i = 0; i < themes.size(); i++) {
            if (themes.get(i).select) {
                selectedIndex = i;
                selectedTheme = themes.get(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
        themeRecycler.scrollToPosition(selectedIndex);
        applyThemeBackground();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || requestCode != REQUEST_CODE_PICK) return;

        Uri uri = data.getData();
        if (uri == null) {
            // No Uri means a generic error toast, and nothing is opened.
            Toast.makeText(this.activity,
                    this.activity.getString(R.string.error),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A null or empty path opens nothing and shows no message.
        String path = UriUtils.getPathFromUri(this.activity, uri);
        if (path != null && !path.isEmpty()) {
            // The cast requires the host activity to be MainActivity.
            MainActivity mainActivity = (MainActivity) this.activity;
            ThemeEditFragment editFragment = new ThemeEditFragment();
            Bundle arguments = new Bundle();
            arguments.putString("FILE_PATH", path);
            editFragment.setArguments(arguments);
            mainActivity.addFragment(editFragment);
        }
    }

    /* ================= RECYCLER ADAPTER ================= */

    final class ThemeAdapter extends RecyclerView.Adapter {

        @Override
        public final int getItemCount() {
            return themes.size();
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            return new ThemeViewHolder(
                    inflater.inflate(R.layout.adapter_theme, parent, false));
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ThemeViewHolder vh = (ThemeViewHolder) holder;
            Theme theme = themes.get(position);

            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.bg_theme_1)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .priority(com.bumptech.glide.Priority.HIGH);
            Object model = theme.title != null ? theme.title : theme.id;
            com.bumptech.glide.Glide.with(activity)
                    .load(model)
                    .apply(options)
                    .into(vh.thumbnail);
            // The GONE branch matters because a recycled row may still show the mark from an
            // earlier theme.
            vh.checkIcon.setVisibility(theme.select ? View.VISIBLE : View.GONE);
        }

        final class ThemeViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            private ImageView thumbnail;
            private ImageView checkIcon;

            ThemeViewHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.imgThemeAdapter);
                checkIcon = itemView.findViewById(R.id.imgCheckTheme);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                // getAdapterPosition is negative (NO_POSITION) when the row has no current
                // position, so such taps are dropped, as are taps on the row already selected.
                int position = getAdapterPosition();
                if (position < 0) return;
                if (position == selectedIndex) return;
                themes.get(selectedIndex).select = false;
                themes.get(position).select = true;

                // Both rows are rebound while selectedIndex still holds the old position, so it is
                // reassigned only afterwards: with row 2 selected and row 5 tapped, the flags
                // become 2 false and 5 true, rows 5 and 2 rebind, then selectedIndex is 5.
                ThemeAdapter.this.notifyItemChanged(position);
                ThemeAdapter.this.notifyItemChanged(selectedIndex);

                selectedIndex = position;
                selectedTheme = themes.get(position);
                PlayerPrefs.saveThemes(activity, themes);
                applyThemeBackground();
                // The in-memory list already matches the saved one, so the next refreshThemes call
                // may skip reloading.
                reloadOnRefresh = false;

                // The message is posted only while MainActivity's static handler exists; the saved
                // choice stands either way.
                if (MainActivity.handler != null) {
                    MainActivity.handler.sendEmptyMessage(MainActivity.MSG_THEME_CHANGED);
                }
            }
        }
    }
}
