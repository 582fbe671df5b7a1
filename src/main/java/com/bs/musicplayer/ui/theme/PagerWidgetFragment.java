/*
 * Shows one page of a four-step widget tutorial. The page index given to newInstance selects a
 * tutorial image and a step caption. The index is carried in the arguments bundle, read in
 * onCreate, and applied in onViewCreated once the views exist.
 */
package com.bs.musicplayer.ui.theme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bs.musicplayer.base.BaseFragment;
import com.musica.studio.music.player.mp3.R;

public final class PagerWidgetFragment extends BaseFragment {

    /**
     * The page index. It stays 0 when no arguments were set, which shows step 1.
     */
    private int position = 0;
    private static final String KEY_POSITION = "POSITION_PAGER_WIDGET";

    public static PagerWidgetFragment newInstance(int position) {
        PagerWidgetFragment fragment = new PagerWidgetFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(KEY_POSITION);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pager_widget, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView image = view.findViewById(R.id.ivPagerWidget);
        TextView textStep = view.findViewById(R.id.tvStep);
        String visibleStep;
        // Indices 0 to 3 map to tuto_widget_1 through tuto_widget_4 and the step1 through step4
        // strings. For example, position 2 shows tuto_widget_3 with the step3 text.
        switch (position) {
            case 0:
                image.setImageResource(R.drawable.tuto_widget_1);
                visibleStep = activity.getString(R.string.step1);
                textStep.setText(visibleStep);
                break;
            case 1:
                image.setImageResource(R.drawable.tuto_widget_2);
                visibleStep = activity.getString(R.string.step2);
                textStep.setText(visibleStep);
                break;
            case 2:
                image.setImageResource(R.drawable.tuto_widget_3);
                visibleStep = activity.getString(R.string.step3);
                textStep.setText(visibleStep);
                break;
            case 3:
                image.setImageResource(R.drawable.tuto_widget_4);
                visibleStep = activity.getString(R.string.step4);
                textStep.setText(visibleStep);
                break;
            // Any other index, such as a negative value or 4, falls back to the first step's image
            // and text.
            default:
                image.setImageResource(R.drawable.tuto_widget_1);
                visibleStep = activity.getString(R.string.step1);
                textStep.setText(visibleStep);
                break;
        }
    }
}
