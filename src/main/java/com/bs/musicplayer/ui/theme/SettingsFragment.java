/*
 * Builds the settings screen: a banner ad, a mini player bar hosted as a child fragment, a
 * background image for the selected theme, and rows for widget, headset, language, share, other
 * apps and feedback. onViewCreated first runs initViews to bind views and fill in current values,
 * then setClickListeners routes the rows and the hide button to the one onClick switch. The
 * headset and language choices are written directly to the "SHARE_PREFERENCES" preferences file. A
 * language choice only updates the label and shows a restart notice. loadLanguages builds one
 * Language entry per code in entries_list_language and marks the current one; LanguageAdapter
 * lists those entries and saves the one the user taps. The remaining helpers forward playback
 * state to attached MiniBarFragment children or reload the theme background.
 */
package com.bs.musicplayer.ui.theme;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.Language;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.ui.activity.MainActivity;
import com.bs.musicplayer.util.AppPrefs;
import com.bs.musicplayer.util.AppUtils;
import com.bsoft.core.CrsDialogFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SettingsFragment extends BaseFragment implements View.OnClickListener {
    private ImageView blurImage;
    private ImageView hideButton;
    private TextView languageText;
    private SwitchCompat headsetSwitch;
    /**
     * Index into entries_list_language of the current language, set by loadLanguages and used to
     * scroll the dialog list to that row.
     */
    private int selectedLanguage = 0;
    /**
     * Clickable rows; setClickListeners gives each one this fragment as its listener, and onClick
     * tells them apart by view id.
     */
    private View addWidgetLayout, headsetLayout, languageLayout, shareLayout, otherAppLayout, feedbackLayout;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setClickListeners();
    }

    private void initViews(View view) {
      // The banner ad is loaded into the admob container before the other views are bound.
      FrameLayout adContainer = view.findViewById(R.id.admob);
      AppUtils.loadBannerAd(activity, adContainer);
        blurImage = view.findViewById(R.id.imgBlurSetting);
        addWidgetLayout = view.findViewById(R.id.layoutAddWidgetSetting);
        headsetLayout = view.findViewById(R.id.layoutHeadsetSetting);
        languageLayout = view.findViewById(R.id.layoutLanguageSetting);
        hideButton = view.findViewById(R.id.imgHideSetting);
        headsetSwitch = view.findViewById(R.id.swHeadsetSetting);
        languageText = view.findViewById(R.id.tvLanguage);
        shareLayout = view.findViewById(R.id.layoutShareSetting);
        otherAppLayout = view.findViewById(R.id.layoutOtherAppSetting);
        feedbackLayout = view.findViewById(R.id.layoutFeedbackSetting);
        // The switch starts from the stored headset preference; onClick keeps the switch and the
        // preference in step.
        headsetSwitch.setChecked(AppPrefs.getHeadset(activity));
        MiniBarFragment miniBarFragment = new MiniBarFragment();
        // The mini player bar is placed in minibarSetting through the child fragment manager,
        // which is where the child-player helpers below look for it.
        getChildFragmentManager().beginTransaction().replace(R.id.minibarSetting, miniBarFragment).commit();
        String language = AppPrefs.getLanguage(activity);
        Locale locale;
        // With no stored language, the label falls back to the device default's language code.
        // getDisplayLanguage localizes the name, so a stored "fr" shows "French" on an English
        // device.
        if (language != null) {
            locale = new Locale(AppPrefs.getLanguage(activity));
        } else {
            locale = new Locale(Locale.getDefault().getLanguage());
        }
        languageText.setText(locale.getDisplayLanguage());
        // The theme image is loaded by title when that is non-null and by id otherwise. Disk
        // caching is off, so each load reads the source again, and bg_theme_1 shows while it
        // loads.
        Theme item = PlayerPrefs.getSelectedTheme(activity);
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        Object itemObject;
        if (item.title != null) {
            itemObject = item.title;
        } else {
            itemObject = item.id;
        }
        Glide.with(activity).load(itemObject).apply(options).into(blurImage);
    }

    private void setClickListeners() {
        addWidgetLayout.setOnClickListener(this);
        headsetLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        otherAppLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        hideButton.setOnClickListener(this);
    }

    @Override
    public final void onDestroy() {
        // Clearing the bitmap when the fragment is destroyed drops the view's reference to the
        // loaded background.
        if (blurImage != null) {
            blurImage.setImageBitmap(null);
        }
        super.onDestroy();
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgHideSetting:
                activity.onBackPressed();
                break;
            case R.id.layoutAddWidgetSetting:
                ((MainActivity) activity).showSlideUp(new AddWidgetFragment());
                break;
            case R.id.layoutFeedbackSetting:
                AppUtils.sendFeedbackEmail(activity, activity.getPackageName(), "support@app.example");
                break;
            case R.id.layoutHeadsetSetting:
                // Toggles the setting by writing the inverse of the stored value to PREF_HEADSET
                // and mirroring it on the switch; for example, stored true becomes false and the
                // switch unchecks.
                boolean isHeadsetOn = AppPrefs.getHeadset(activity);
                activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("PREF_HEADSET", !isHeadsetOn).apply();
                headsetSwitch.setChecked(!isHeadsetOn);
                break;
            case R.id.layoutLanguageSetting:
                // Builds and shows the language dialog with the same steps as showLanguageDialog.
                final List<Language> pathEntries = new ArrayList<>();
                loadLanguages(pathEntries);
                final Dialog dialogLanguage = new Dialog(activity);
                dialogLanguage.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogLanguage.setContentView(R.layout.dialog_language);
                TextView tvCancel = dialogLanguage.findViewById(R.id.tvCancelLanguage);
                RecyclerView rvLanguage = dialogLanguage.findViewById(R.id.rvLanguage);
                LanguageAdapter languageAdapter = new LanguageAdapter(pathEntries, dialogLanguage);
                rvLanguage.setLayoutManager(new LinearLayoutManager(activity));
                rvLanguage.setAdapter(languageAdapter);
                // The bounds check covers an empty language array: selectedLanguage is then 0, and
                // 0 < 0 fails, so no scroll happens.
                if (selectedLanguage < pathEntries.size()) {
                    rvLanguage.scrollToPosition(selectedLanguage);
                }
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialogLanguage.dismiss();
                    }
                });
                Window window = dialogLanguage.getWindow();
                if (window != null) {
                    // The window animation is set on the attributes before show(), so the dialog
                    // opens with PauseDialogAnimation.
                    window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                }
                dialogLanguage.show();
                break;
            case R.id.layoutOtherAppSetting:
                androidx.fragment.app.DialogFragment dialogFragment = new CrsDialogFragment();
                // Shown through the child fragment manager under the tag "CrsDialogFragment".
                dialogFragment.show(getChildFragmentManager(), "CrsDialogFragment");
                break;
            case R.id.layoutShareSetting:
                AppUtils.shareApp(activity);
                break;
        }
    }

    /**
     * Sets the label from the first array code that matches either the stored code (ignoring case)
     * or the device language. Both are checked at each index, so with codes ["en","fr"], stored
     * "fr" and an English device, index 0 already matches and the label reads "English". If
     * nothing matches, the label is set to an empty string. On an exception, the stack trace is
     * printed and the label is left unchanged.
     */
    private void updateLanguageLabel() {
        try {
            String[] languages = getResources().getStringArray(R.array.entries_list_language);
            String name = "";
            for (int i = 0; i < languages.length; i++) {
                String displayName;
                if (AppPrefs.getLanguage(activity) != null && AppPrefs.getLanguage(activity).equalsIgnoreCase(languages[i])) {
                    displayName = new Locale(languages[i]).getDisplayLanguage();
                    name = displayName;
                    break;
                } else if (Locale.getDefault().getLanguage().equals(languages[i])) {
                    displayName = new Locale(languages[i]).getDisplayLanguage();
                    name = displayName;
                    break;
                }
            }
            languageText.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a fresh list through loadLanguages, shows it in a title-less dialog with a cancel
     * button, and scrolls to the current language.
     */
    private void showLanguageDialog() {

        final List<Language> pathEntries = new ArrayList<>();
        loadLanguages(pathEntries);

        final Dialog dialogLanguage = new Dialog(activity);
        dialogLanguage.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLanguage.setContentView(R.layout.dialog_language);
        TextView tvCancel = dialogLanguage.findViewById(R.id.tvCancelLanguage);
        RecyclerView rvLanguage = dialogLanguage.findViewById(R.id.rvLanguage);
        LanguageAdapter languageAdapter = new LanguageAdapter(pathEntries, dialogLanguage);
        rvLanguage.setLayoutManager(new LinearLayoutManager(activity));
        rvLanguage.setAdapter(languageAdapter);
        if (selectedLanguage < pathEntries.size()) {
            rvLanguage.scrollToPosition(selectedLanguage);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialogLanguage.dismiss();
            }
        });
        Window window = dialogLanguage.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        }
        dialogLanguage.show();
    }

    /**
     * Appends one entry per code to the caller's list, so callers pass an empty list. With a
     * stored code, a case-insensitive match against it counts; without one, an exact match with
     * the device language counts. The last match wins, and selected stays 0 when nothing matches,
     * so the first entry is marked by default.
     */
    private void loadLanguages(List<Language> pathEntries) {
        String[] languages = activity.getResources().getStringArray(R.array.entries_list_language);
        int selected = 0;
        for (int i = 0; i < languages.length; i++) {
            Locale locale = new Locale(languages[i]);
            String displayName = locale.getDisplayLanguage();
            Language languageEntry = new Language(languages[i], displayName);
            pathEntries.add(languageEntry);
            if (AppPrefs.getLanguage(activity) != null ? AppPrefs.getLanguage(activity).equalsIgnoreCase(languages[i]) : Locale.getDefault().getLanguage().equals(languages[i])) {
                selected = i;
            }
        }
        // With an empty array, selected is 0 and the list is empty, so no entry is marked.
        if (selected < pathEntries.size()) {
            pathEntries.get(selected).checked = true;
        }
        // Stored so the dialog code can scroll the list to the marked row.
        this.selectedLanguage = selected;
    }

    /**
     * Dialog list of languages where each row's radio button reflects the entry's checked flag; it
     * keeps the dialog so that a tap can dismiss it.
     */
    final class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
        List<Language> items;
        Dialog dialog;

        @Override
        public final void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
            Language pathEntry = this.items.get(position);
            holder.languageName.setText(pathEntry.displayName);
            holder.radioButton.setChecked(pathEntry.checked);
        }

        LanguageAdapter(List<Language> items, Dialog dialog) {
            this.items = items;
            this.dialog = dialog;
        }

        @NonNull
        private LanguageViewHolder createViewHolder(@NonNull ViewGroup parent) {
            return new LanguageViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_language, parent, false));
        }

        private void bindLanguageRow(@NonNull LanguageViewHolder holder, int position) {
            // Binds a row the same way onBindViewHolder does.
            Language pathEntry = this.items.get(position);
            holder.languageName.setText(pathEntry.displayName);
            holder.radioButton.setChecked(pathEntry.checked);
        }

        @Override
        public final int getItemCount() {
            return this.items.size();
        }

        @Override
        @NonNull
        public final LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The row is inflated against the parent for layout params but not attached, because
            // RecyclerView attaches it itself.
            return new LanguageViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_language, viewGroup, false));
        }

        final class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            RadioButton radioButton;
            TextView languageName;

            LanguageViewHolder(@NonNull View itemView) {
                super(itemView);
                this.radioButton = itemView.findViewById(R.id.rbLanguage);
                this.languageName = itemView.findViewById(R.id.tvLanguage);
                // The whole row is clickable, not just the radio button.
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v) {
                int position = getAdapterPosition();
                Language selectedItem = LanguageAdapter.this.items.get(position);
                // The chosen language is only stored; it applies after a restart
                activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putString("SHARE_LANGUAGE", selectedItem.code).apply();
                Toast.makeText(activity, R.string.you_need_restart_app_change_language, Toast.LENGTH_SHORT).show();
                // The settings label updates right away, even though the locale itself changes
                // only after a restart.
                languageText.setText(selectedItem.displayName);
                // Dismisses only while the dialog is still showing.
                if (LanguageAdapter.this.dialog != null && LanguageAdapter.this.dialog.isShowing()) {
                    LanguageAdapter.this.dialog.dismiss();
                }
            }
        }
    }

    /**
     * Goes through every attached child fragment and asks each MiniBarFragment to reload its song
     * info; fragments that are null or not added are skipped.
     */
    private void refreshChildPlayers() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).refreshSongInfo();
                }
            }
        }
    }

    /**
     * Switches every attached MiniBarFragment child to its paused state.
     */
    private void pauseChildPlayers() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).showPaused();
                }
            }
        }
    }

    /**
     * Switches every attached MiniBarFragment child to its playing state.
     */
    private void resumeChildPlayers() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).showPlaying();
                }
            }
        }
    }

    /**
     * Switches every attached MiniBarFragment child to its stopped state.
     */
    private void stopChildPlayers() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                if (fragment instanceof MiniBarFragment) {
                    ((MiniBarFragment) fragment).showStopped();
                }
            }
        }
    }

    /**
     * Reloads the background for the currently selected theme with the same options and
     * title-or-id choice as initViews; blurImage must already be bound.
     */
    private void updateBlurBackground() {
        Theme bg = PlayerPrefs.getSelectedTheme(activity);
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        Object bgObject;
        if (bg.title != null) {
            bgObject = bg.title;
        } else {
            bgObject = bg.id;
        }
        Glide.with(activity).load(bgObject).apply(options).into(blurImage);
    }
}
