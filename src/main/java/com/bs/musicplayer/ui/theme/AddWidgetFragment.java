/*
 * Shows the add-widget screen: a banner ad, a MiniBarFragment child, the selected theme's image as
 * the background, and buttons for a 4x1 and a 4x4 widget. Tapping a size asks the launcher to pin
 * StandardWidget or BigWidget when the platform supports pinning. Otherwise the size-choice layout
 * is swapped for a four-page guide pager, whose Next and Got it buttons are wired up at that
 * moment. One onClick serves every button by switching on the view id. The child-iteration helpers
 * forward refresh, stopped, playing and paused calls to any attached MiniBarFragment.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.util.AppUtils;
import com.bs.musicplayer.widgets.BigWidget;
import com.bs.musicplayer.widgets.StandardWidget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.musica.studio.music.player.mp3.R;
import com.viewpagerindicator.CirclePageIndicator;

public final class AddWidgetFragment extends BaseFragment implements View.OnClickListener {
    private ImageView     blurBackground;
    private ImageView     hideButton;
    private ImageView     smallWidgetButton;
    private ImageView     bigWidgetButton;
    private View          smallWidgetLayout;
    private View          pagerLayout;
    /**
     * widgetPager, nextButton and gotItButton stay null until requestWidget takes its fallback
     * branch. Their click listeners are set only there, so the onClick cases that use them cannot
     * run before that branch has run.
     */
    private ViewPager     widgetPager;
    private TextView      nextButton;
    private TextView      gotItButton;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_widget, viewGroup, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view,@Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must run first, because it assigns the three ImageViews that
        // setupClickListeners registers on.
        setupViews(view);
        setupClickListeners();
    }

    @SuppressLint("SetTextI18n")
    private void setupViews(View view) {
        FrameLayout adContainer = view.findViewById(R.id.admob);
        AppUtils.loadBannerAd(this.activity, adContainer);
        this.blurBackground = view.findViewById(R.id.imgBlurAddWidget);
        this.hideButton = view.findViewById(R.id.imgHideAddWidget);
        this.smallWidgetButton = view.findViewById(R.id.imgWidgetSmall);
        this.bigWidgetButton = view.findViewById(R.id.imgWidgetBig);
        this.smallWidgetLayout = view.findViewById(R.id.layoutAddWidget1);
        this.pagerLayout = view.findViewById(R.id.layoutAddWidget2);

        TextView smallWidgetTitle = view.findViewById(R.id.tvSizeWidgetSmall);
        TextView widgetTitle = view.findViewById(R.id.tvSizeWidgetBig);

        // The size-choice layout starts visible and the guide pager starts hidden. requestWidget
        // and the Got it button switch between the two.
        this.smallWidgetLayout.setVisibility(View.VISIBLE);
        this.pagerLayout.setVisibility(View.GONE);
        smallWidgetTitle.setText(this.activity.getString(R.string.app_name) + " 4x1");
        widgetTitle.setText(this.activity.getString(R.string.app_name) + " 4x4");

        // The minibar is added as a child fragment, which is how the iteration helpers below find
        // it through getChildFragmentManager.
        MiniBarFragment miniBarFragment = new MiniBarFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.minibarAddWidget, miniBarFragment)
                .commit();

        Theme mediaItem = PlayerPrefs.getSelectedTheme(this.activity);
        // Images are not written to Glide's disk cache. bg_theme_1 shows until the load completes,
        // and no fade animation is used.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        // The title field is loaded when it is non-null; otherwise the id field is used.
        Glide.with(this.activity).load((mediaItem.title != null) ? mediaItem.title : mediaItem.id)
                .apply(options).into(blurBackground);
    }

    private void setupClickListeners() {
        this.hideButton.setOnClickListener(this);
        this.smallWidgetButton.setOnClickListener(this);
        this.bigWidgetButton.setOnClickListener(this);
    }

    @Override
    public final void onDestroy() {
        // Clearing the bitmap drops the ImageView's reference to the loaded theme image when the
        // fragment is destroyed.
        if (this.blurBackground != null)
            this.blurBackground.setImageBitmap(null);
        super.onDestroy();
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgHideAddWidget:
                // Hide hands control to the host activity's back handling instead of removing the
                // fragment directly.
                this.activity.onBackPressed();
                break;
            case R.id.tvGotItWidget:
                // Got it rewinds the pager to page 0 and restores the size-choice layout with Next
                // visible again. A later fallback therefore starts from the first page.
                this.widgetPager.setCurrentItem(0);
                this.pagerLayout.setVisibility(View.GONE);
                this.smallWidgetLayout.setVisibility(View.VISIBLE);
                this.nextButton.setVisibility(View.VISIBLE);
                this.gotItButton.setVisibility(View.GONE);
                break;
            case R.id.imgWidgetBig:
                requestWidget(2);
                break;
            case R.id.imgWidgetSmall:
                requestWidget(1);
                break;
            case R.id.tvNextWidget:
                // Next advances one page. On reaching page 3, onPageSelected swaps Next for Got
                // it.
                this.widgetPager.setCurrentItem(this.widgetPager.getCurrentItem() + 1);
                break;
        }
    }

    private void requestWidget(int widgetSize) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.activity);
        // Pinning needs API 26 (O) and an AppWidgetManager that reports support. If either is
        // missing, the guide pages are shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            // Size 1 maps to StandardWidget and any other value to BigWidget. For example, the 4x4
            // button calls requestWidget(2), which pins BigWidget.
            ComponentName componentName = (widgetSize == 1) ?
                    new ComponentName(requireActivity(), StandardWidget.class) : new ComponentName(requireActivity(), BigWidget.class);
            // The empty Bundle and null callback mean no extras are passed and no success notice
            // comes back to this fragment.
            AppWidgetManager.getInstance(this.activity).requestPinAppWidget(componentName, new Bundle(), null);
        } else {
            // Pinning is not available: show the manual how-to pages instead
            this.pagerLayout.requestLayout();
            this.widgetPager = this.pagerLayout.findViewById(R.id.viewpagerWidget);
            CirclePageIndicator circlePageIndicator = this.pagerLayout.findViewById(R.id.circle_page_indicator_widget);
            // The adapter is built on the child fragment manager, so its pages are nested inside
            // this fragment.
            WidgetPagerAdapter pagerAdapter = new WidgetPagerAdapter(getChildFragmentManager());
            this.nextButton = this.pagerLayout.findViewById(R.id.tvNextWidget);
            this.gotItButton = this.pagerLayout.findViewById(R.id.tvGotItWidget);
            this.widgetPager.setAdapter(pagerAdapter);
            circlePageIndicator.setViewPager(this.widgetPager);
            this.pagerLayout.setVisibility(View.VISIBLE);
            this.smallWidgetLayout.setVisibility(View.GONE);

            this.nextButton.setOnClickListener(this);
            this.gotItButton.setOnClickListener(this);
            this.widgetPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrollStateChanged(int state) {}

                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public final void onPageSelected(int position) {
                    // Page 3 is the last of the adapter's four pages, so Got it replaces Next only
                    // there. Every other page shows Next.
                    if (position == 3) {
                        AddWidgetFragment.this.nextButton.setVisibility(View.GONE);
                        AddWidgetFragment.this.gotItButton.setVisibility(View.VISIBLE);
                    } else {
                        AddWidgetFragment.this.nextButton.setVisibility(View.VISIBLE);
                        AddWidgetFragment.this.gotItButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Reloads the theme background with the same options and the same title-or-id choice as
     * setupViews.
     */
    private void refreshBlurBackground() {
        Theme mediaItem = PlayerPrefs.getSelectedTheme(this.activity);
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .priority(Priority.HIGH);

        Glide.with(this.activity).load((mediaItem.title != null) ? mediaItem.title : mediaItem.id)
                .apply(options).into(blurBackground);
    }

    private void startChildren() {
        // Each helper walks the child fragments and acts only on non-null, added MiniBarFragment
        // instances; other children are skipped.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded() && fragment instanceof MiniBarFragment) {
                ((MiniBarFragment) fragment).refreshSongInfo();
            }
        }
    }

    private void stopChildren() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded() && fragment instanceof MiniBarFragment) {
                ((MiniBarFragment) fragment).showStopped();
            }
        }
    }

    private void resumeChildren() {
        for (Fragment mainFragment : getChildFragmentManager().getFragments()) {
            if (mainFragment != null && mainFragment.isAdded() && mainFragment instanceof MiniBarFragment)
                ((MiniBarFragment) mainFragment).showPlaying();
        }
    }

    private void pauseChildren() {
        for (Fragment mainFragment : getChildFragmentManager().getFragments()) {
            if (mainFragment != null && mainFragment.isAdded() && mainFragment instanceof MiniBarFragment)
                ((MiniBarFragment) mainFragment).showPaused();
        }
    }

    /**
     * Supplies the guide ViewPager with four PagerWidgetFragment pages, each created with its own
     * index.
     */
    final class WidgetPagerAdapter extends FragmentPagerAdapter {
        WidgetPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public final Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return PagerWidgetFragment.newInstance(0);
                case 1:
                    return PagerWidgetFragment.newInstance(1);
                case 2:
                    return PagerWidgetFragment.newInstance(2);
                case 3:
                    return PagerWidgetFragment.newInstance(3);
            }
            // Any index outside 0 to 3 gets null. The ViewPager asks only for indices below
            // getCount, which is 4.
            return null;
        }

        @Override
        public final int getCount() {
            return 4;
        }
    }
}
