/*
 * Drives a five-band equalizer screen backed by the static equalizer, bassBoost and presetReverb
 * effects held on SongService. onViewCreated loads the theme background, wires the back button and
 * the on/off switch, then calls initControls. initControls reads the band range and current levels
 * into bandLevels, shows them on five seek bars and a line chart, and restores the two rotary
 * controls from PlayerPrefs. Moving a seek bar writes the level straight to the effect and redraws
 * the chart, and touching one moves the preset list to its last entry. Tapping another entry
 * applies that effect preset and moves the bars to match; the switch state, preset index and knob
 * levels are saved as they change, and the band levels are saved in onDestroy.
 */
package com.bs.musicplayer.ui.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bs.musicplayer.base.BaseFragment;
import com.bs.musicplayer.bean.Theme;
import com.bs.musicplayer.bean.SelectableItem;
import com.bs.musicplayer.equalizer.AnalogController;
import com.bs.musicplayer.prefs.PlayerPrefs;
import com.bs.musicplayer.service.SongService;
import com.bs.musicplayer.util.AppPrefs;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.musica.studio.music.player.mp3.R;

import java.util.ArrayList;

/**
 * Expects SongService.equalizer to exist by the time the view is created, because initControls
 * calls it without a null check; bassBoost and presetReverb are checked there before their
 * preferences are read.
 */
public final class EqualizerFragment extends BaseFragment {
    // Widgets
    private ImageView blurBackground;
    private SwitchCompat equalizerSwitch;
    private SeekBar bandSeekBar1;
    private SeekBar bandSeekBar2;
    private SeekBar bandSeekBar3;
    private SeekBar bandSeekBar4;
    private SeekBar bandSeekBar5;
    private TextView bandLabel1;
    private TextView bandLabel2;
    private TextView bandLabel3;
    private TextView bandLabel4;
    private TextView bandLabel5;
    LineChartView lineChart;
    /**
     * The screen always works with five bands; the five index constants below, the five chart
     * points and the five seek bars all assume this size.
     */
    short bandCount = 5;
    /**
     * Band levels shifted up by the range minimum, so each entry equals its seek bar's progress
     * and its chart y value; for example, with a range of -1500..1500 a level of 0 is stored as
     * 1500.
     */
    float[] bandLevels = new float[bandCount];
    /**
     * Entries shown by the adapter, filled by loadPresetNames. Index 8, the last one added, is the
     * entry chosen whenever a seek bar is touched. The selected flag is kept on the entry at
     * selectedPreset.
     */
    ArrayList<SelectableItem> presets = new ArrayList<>();
    private View blocker;
    private AnalogController bassController;
    private AnalogController surroundController;
    private ImageView backButton;
    /**
     * Last values sent to the reverb and bass boost effects; they stay -1 until the first knob
     * change.
     */
    private short reverbPreset = -1;
    private short bassStrength = -1;
    /**
     * Multiplier for the chart grid's stroke width; with 1.0 the width is 1.1.
     */
    private double strokeScale = 1.0;
    private Paint paint;
    com.db.chart.model.LineSet chartData;
    /**
     * Each slot index is also the band number passed to the equalizer, so slot i always holds band
     * i.
     */
    private final short band60Index = 0;
    private final short band230Index = 1;
    private final short band910Index = 2;
    private final short band3600Index = 3;
    private final short band14000Index = 4;
    RecyclerView presetList;
    EqualizerAdapter presetAdapter;
    /**
     * Index into presets of the highlighted entry; loaded from PlayerPrefs, capped at 8, then
     * changed by taps and by selectCustomPreset.
     */
    int selectedPreset = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_equalizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once, before any view is bound, so the blocker and the switch start from the same
        // saved state.
        boolean switchState = AppPrefs.getEqualizerSwitch(activity);

        blurBackground = view.findViewById(R.id.imgBlurEqualizer);

        Theme mediaItem = PlayerPrefs.getSelectedTheme(activity);
        // Disk caching is off and the placeholder shows until loading ends; the model is the
        // theme's title string when it is non-null, otherwise its id boxed as an Integer, which
        // Glide loads as a resource id.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        com.bumptech.glide.Glide.with(activity)
                .load(mediaItem.title != null ? mediaItem.title : Integer.valueOf(mediaItem.id))
                .apply(options).into(blurBackground);

        backButton = view.findViewById(R.id.equalizer_back_btn);
        backButton.setOnClickListener(this::onBackButtonClick);

        blocker = view.findViewById(R.id.equalizerBlocker);
        // The blocker is visible only while the equalizer is off.
        blocker.setVisibility(switchState ? View.GONE : View.VISIBLE);

        equalizerSwitch = view.findViewById(R.id.equalizer_switch);
        // The state is set before the listener is attached, so restoring it does not call
        // onEqualizerSwitchChanged or touch the effects.
        equalizerSwitch.setChecked(switchState);
        equalizerSwitch.setOnCheckedChangeListener(this::onEqualizerSwitchChanged);

        initControls(view);
    }

    private void onBackButtonClick(View v) {
        activity.onBackPressed();
    }

    /**
     * Applies one flag to all three effects together, saves it so the next onViewCreated restores
     * it, and shows or hides the blocker to match.
     */
    private void onEqualizerSwitchChanged(CompoundButton compoundButton, boolean enabled) {
        SongService.equalizer.setEnabled(enabled);
        SongService.bassBoost.setEnabled(enabled);
        SongService.presetReverb.setEnabled(enabled);
        AppPrefs.setEqualizerSwitch(activity, enabled);
        blocker.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Runs only when all three effects exist. Each band is saved as a string in the
        // equalizer's own units, not the shifted seek bar value, with one key per band.
        if (SongService.equalizer != null && SongService.bassBoost != null && SongService.presetReverb != null) {
            activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_60HZ", String.valueOf(SongService.equalizer.getBandLevel((short) 0))).apply(); // Saving Equalizer SeekBars Level
            activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_230HZ", String.valueOf(SongService.equalizer.getBandLevel((short) 1))).apply(); // Saving Equalizer SeekBars Level
            activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_910HZ", String.valueOf(SongService.equalizer.getBandLevel((short) 2))).apply(); // Saving Equalizer SeekBars Level
            activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_3600HZ", String.valueOf(SongService.equalizer.getBandLevel((short) 3))).apply(); // Saving Equalizer SeekBars Level
            activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putString("SONG_PREFERENCES_EQUALIZER_SEEKBAR_14000HZ", String.valueOf(SongService.equalizer.getBandLevel((short) 4))).apply(); // Saving Equalizer SeekBars Level
        }
        // Clears the image so the view no longer holds the loaded background once the fragment is
        // destroyed.
        if (blurBackground != null) {
            blurBackground.setImageBitmap(null);
        }
        super.onDestroy();
    }

    /**
     * Binds the band seek bars and labels, the bass and 3D controls,
     * the line chart and the preset list.
     */
    @SuppressLint("SetTextI18n")
    private void initControls(View view) {
        bandSeekBar1 = view.findViewById(R.id.seekBar1);
        bandSeekBar2 = view.findViewById(R.id.seekBar2);
        bandSeekBar3 = view.findViewById(R.id.seekBar3);
        bandSeekBar4 = view.findViewById(R.id.seekBar4);
        bandSeekBar5 = view.findViewById(R.id.seekBar5);
        bandLabel1 = view.findViewById(R.id.textView1);
        bandLabel2 = view.findViewById(R.id.textView2);
        bandLabel3 = view.findViewById(R.id.textView3);
        bandLabel4 = view.findViewById(R.id.textView4);
        bandLabel5 = view.findViewById(R.id.textView5);

        // getCenterFreq returns milliHertz, so integer division by 1000 gives whole Hz, for
        // example 60000 becomes "60Hz". These label texts are reused as the chart's x labels
        // further down.
        bandLabel1.setText(SongService.equalizer.getCenterFreq((short) 0) / 1000 + "Hz");

        bandLabel2.setText(SongService.equalizer.getCenterFreq((short) 1) / 1000 + "Hz");

        bandLabel3.setText(SongService.equalizer.getCenterFreq((short) 2) / 1000 + "Hz");

        bandLabel4.setText(SongService.equalizer.getCenterFreq((short) 3) / 1000 + "Hz");

        bandLabel5.setText(SongService.equalizer.getCenterFreq((short) 4) / 1000 + "Hz");

        bandLabel1.setTextColor(Color.parseColor("#FFFFFF"));
        bandLabel2.setTextColor(Color.parseColor("#FFFFFF"));
        bandLabel3.setTextColor(Color.parseColor("#FFFFFF"));
        bandLabel4.setTextColor(Color.parseColor("#FFFFFF"));
        bandLabel5.setTextColor(Color.parseColor("#FFFFFF"));

        lineChart = view.findViewById(R.id.lineChart);
        paint = new Paint();
        chartData = new com.db.chart.model.LineSet();

        bassController = view.findViewById(R.id.controllerBass);
        surroundController = view.findViewById(R.id.controller3D);
        bassController.setLabel("BASS");
        surroundController.setLabel("3D");

        // Both paints of both knobs take the accent color.
        bassController.primaryPaint.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
        bassController.secondaryPaint.setColor(ContextCompat.getColor(activity, R.color.colorAccent));

        surroundController.primaryPaint.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
        surroundController.secondaryPaint.setColor(ContextCompat.getColor(activity, R.color.colorAccent));

        // Forces a redraw so the new paint colors show at once.
        bassController.invalidate();
        surroundController.invalidate();

        // Both stay 0 when the matching effect is missing or the preference read throws.
        int bassStrength = 0;
        int presetReverb = 0;

        if (SongService.bassBoost != null) {
            try {
                bassStrength = PlayerPrefs.getBassStrength(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (SongService.presetReverb != null) {
            try {
                presetReverb = PlayerPrefs.getReverbPresetIndex(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A stored 0 starts the knob at 1; any other value is shown as stored. The reverb knob
        // below follows the same rule.
        if (bassStrength == 0) {
            bassController.setProgress(1);
        } else {
            bassController.setProgress(bassStrength);
        }

        if (presetReverb == 0) {
            surroundController.setProgress(1);
        } else {
            surroundController.setProgress(presetReverb);
        }

        // Listeners are attached only after the initial progress is set, so restoring the knobs
        // never calls setBassStrength or setReverbPreset.
        bassController.setOnProgressChangedListener(this::setBassStrength);

        surroundController.setOnProgressChangedListener(this::setReverbPreset);

        // The range is read once and captured by the listeners below. Progress runs from 0 to max
        // minus min, and a level is recovered by adding minLevel back.
        final short minLevel = SongService.equalizer.getBandLevelRange()[0];
        final short maxLevel = SongService.equalizer.getBandLevelRange()[1];

        // With a range of -1500..1500 each bar gets a max of 3000.
        bandSeekBar1.setMax(maxLevel - minLevel);
        bandSeekBar2.setMax(maxLevel - minLevel);
        bandSeekBar3.setMax(maxLevel - minLevel);
        bandSeekBar4.setMax(maxLevel - minLevel);
        bandSeekBar5.setMax(maxLevel - minLevel);

        // Stored as level minus min; for example, a level of -300 with a min of -1500 gives 1200.
        bandLevels[band60Index] = SongService.equalizer.getBandLevel((short) 0) - minLevel;
        bandLevels[band230Index] = SongService.equalizer.getBandLevel((short) 1) - minLevel;
        bandLevels[band910Index] = SongService.equalizer.getBandLevel((short) 2) - minLevel;
        bandLevels[band3600Index] = SongService.equalizer.getBandLevel((short) 3) - minLevel;
        bandLevels[band14000Index] = SongService.equalizer.getBandLevel((short) 4) - minLevel;

        // Adds the chart's five points once. Later changes go through updateValues, which takes
        // the whole five-slot array, so its length must match these points.
        chartData.addPoint(bandLabel1.getText().toString(), bandLevels[band60Index]);
        chartData.addPoint(bandLabel2.getText().toString(), bandLevels[band230Index]);
        chartData.addPoint(bandLabel3.getText().toString(), bandLevels[band910Index]);
        chartData.addPoint(bandLabel4.getText().toString(), bandLevels[band3600Index]);
        chartData.addPoint(bandLabel5.getText().toString(), bandLevels[band14000Index]);

        // Progress is set before any listener exists, so these calls do not write levels back to
        // the equalizer.
        bandSeekBar1.setProgress((int) bandLevels[band60Index]);
        bandSeekBar2.setProgress((int) bandLevels[band230Index]);
        bandSeekBar3.setProgress((int) bandLevels[band910Index]);
        bandSeekBar4.setProgress((int) bandLevels[band3600Index]);
        bandSeekBar5.setProgress((int) bandLevels[band14000Index]);

        // Any change, including ones from setProgress when a preset is tapped, sets the level,
        // then reads it back so bandLevels and the chart show the value the effect accepted.
        bandSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band60Index, (short) (progress + minLevel));
                bandLevels[band60Index] = SongService.equalizer.getBandLevel(band60Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Only a touch start switches the list to entry 8, so progress set from code
                // leaves the tapped preset highlighted.
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same handling as the first bar, for band 1.
        bandSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band230Index, (short) (progress + minLevel));
                bandLevels[band230Index] = SongService.equalizer.getBandLevel(band230Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same handling, for band 2.
        bandSeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band910Index, (short) (progress + minLevel));
                bandLevels[band910Index] = SongService.equalizer.getBandLevel(band910Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same handling, for band 3.
        bandSeekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band3600Index, (short) (progress + minLevel));
                bandLevels[band3600Index] = SongService.equalizer.getBandLevel(band3600Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Same handling, for band 4.
        bandSeekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band14000Index, (short) (progress + minLevel));
                bandLevels[band14000Index] = SongService.equalizer.getBandLevel(band14000Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Line Chart Setup
        paint.setColor(Color.parseColor("#F7797A"));
        // Width is 1.1 scaled by strokeScale.
        paint.setStrokeWidth((float) (1.1 * strokeScale));

        chartData.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
        // Smooth mode draws a curve through the five points instead of straight segments.
        chartData.setSmooth(true);
        chartData.setThickness(10);

        // Axes and both label rows are hidden, so only the curve is drawn.
        lineChart.setXAxis(false);
        lineChart.setYAxis(false);

        lineChart.setYLabels(com.db.chart.view.AxisController.LabelPosition.NONE);
        lineChart.setXLabels(com.db.chart.view.AxisController.LabelPosition.NONE);

        lineChart.setGrid(ChartView.GridType.NONE, 7, 10, paint);

        // The chart's value axis spans the seek bar range, which is what bandLevels holds.
        lineChart.setAxisBorderValues(0, maxLevel - minLevel);

        com.db.chart.model.ChartSet data = chartData;
        if (!lineChart.getData().isEmpty() && data.size() != lineChart.getData().get(0).size()) {
            Log.e("chart.view.ChartView", "The number of entries between sets doesn't match.", new IllegalArgumentException());
        }

        if (data == null) {
            Log.e("chart.view.ChartView", "Chart data set can't be null", new IllegalArgumentException());
        }
        // The set is added only after its five points exist; show then draws the chart.
        lineChart.getData().add(data);
        lineChart.show();


        Button button = new Button(activity);
        button.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
        button.setTextColor(Color.WHITE);

        // Fills presets before the saved index is used to flag an entry in it.
        loadPresetNames();

        // Values above 8 are capped to the last of the nine entries before being flagged.
        selectedPreset = PlayerPrefs.getEqualizerPreset(activity);
        if (selectedPreset > 8) selectedPreset = 8;
        presets.get(selectedPreset).selected = true;
        // Recycler view
        presetList = view.findViewById(R.id.rvEqualizer);
        presetAdapter = new EqualizerAdapter();
        // Horizontal list; scrolling to the saved index keeps the highlighted entry in view.
        presetList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        presetList.setAdapter(presetAdapter);
        presetList.scrollToPosition(selectedPreset);

    }

    /**
     * Scales the knob level by 52.63158 and truncates to short; for example, level 10 gives
     * 526.3158, which is sent as 526. The raw knob level is saved, not the scaled strength. Any
     * exception from the effect, including a missing bassBoost, is printed and ignored.
     */
    private void setBassStrength(int level) {
        bassStrength = (short) (level * 52.63158f);
        activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("SONG_PREFERENCES_EQUALIZER_BASS_STRENGTH", level).apply();
        try {
            SongService.bassBoost.setStrength(bassStrength);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setReverbPreset(int level) {
        // Integer arithmetic: level 10 gives 60 / 19 = 3, and level 3 gives 18 / 19 = 0.
        reverbPreset = (short) (level * 6 / 19);
        // The raw knob level is saved, and errors from the effect are printed and ignored, as in
        // setBassStrength.
        activity.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("SONG_PREFERENCES_EQUALIZER_REVERB_PRESET", level).apply();
        try {
            SongService.presetReverb.setPreset(reverbPreset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order here defines the indices. On a tap, positions 0 to 7 are passed to usePreset as
     * effect preset numbers, while 8 is the entry chosen when a seek bar is touched and is never
     * sent to usePreset.
     */
    private void loadPresetNames() {
        presets.add(new SelectableItem(getString(R.string.equalizer_normal)));
        presets.add(new SelectableItem(getString(R.string.equalizer_classical)));
        presets.add(new SelectableItem(getString(R.string.equalizer_dance)));
        presets.add(new SelectableItem(getString(R.string.equalizer_flat)));
        presets.add(new SelectableItem(getString(R.string.equalizer_folk)));
        presets.add(new SelectableItem(getString(R.string.equalizer_heavy_metal)));
        presets.add(new SelectableItem(getString(R.string.equalizer_hiphop)));
        presets.add(new SelectableItem(getString(R.string.equalizer_jazz)));
        presets.add(new SelectableItem(getString(R.string.equalizer_custom)));
    }

    @SuppressLint("SetTextI18n")
    private void syncBandLevels() {
        final short minLevel = SongService.equalizer.getBandLevelRange()[0];
        final short maxLevel = SongService.equalizer.getBandLevelRange()[1];

        bandSeekBar1.setMax(maxLevel - minLevel);
        bandSeekBar2.setMax(maxLevel - minLevel);
        bandSeekBar3.setMax(maxLevel - minLevel);
        bandSeekBar4.setMax(maxLevel - minLevel);
        bandSeekBar5.setMax(maxLevel - minLevel);

        bandLevels[band60Index] = SongService.equalizer.getBandLevel((short) 0) - minLevel;
        bandLevels[band230Index] = SongService.equalizer.getBandLevel((short) 1) - minLevel;
        bandLevels[band910Index] = SongService.equalizer.getBandLevel((short) 2) - minLevel;
        bandLevels[band3600Index] = SongService.equalizer.getBandLevel((short) 3) - minLevel;
        bandLevels[band14000Index] = SongService.equalizer.getBandLevel((short) 4) - minLevel;

        chartData.addPoint(bandLabel1.getText().toString(), bandLevels[band60Index]);
        chartData.addPoint(bandLabel2.getText().toString(), bandLevels[band230Index]);
        chartData.addPoint(bandLabel3.getText().toString(), bandLevels[band910Index]);
        chartData.addPoint(bandLabel4.getText().toString(), bandLevels[band3600Index]);
        chartData.addPoint(bandLabel5.getText().toString(), bandLevels[band14000Index]);

        bandSeekBar1.setProgress((int) bandLevels[band60Index]);
        bandSeekBar2.setProgress((int) bandLevels[band230Index]);
        bandSeekBar3.setProgress((int) bandLevels[band910Index]);
        bandSeekBar4.setProgress((int) bandLevels[band3600Index]);
        bandSeekBar5.setProgress((int) bandLevels[band14000Index]);

        bandSeekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band60Index, (short) (progress + minLevel));
                bandLevels[band60Index] = SongService.equalizer.getBandLevel(band60Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bandSeekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band230Index, (short) (progress + minLevel));
                bandLevels[band230Index] = SongService.equalizer.getBandLevel(band230Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bandSeekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band910Index, (short) (progress + minLevel));
                bandLevels[band910Index] = SongService.equalizer.getBandLevel(band910Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bandSeekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band3600Index, (short) (progress + minLevel));
                bandLevels[band3600Index] = SongService.equalizer.getBandLevel(band3600Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        bandSeekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SongService.equalizer.setBandLevel(band14000Index, (short) (progress + minLevel));
                bandLevels[band14000Index] = SongService.equalizer.getBandLevel(band14000Index) - minLevel;
                chartData.updateValues(bandLevels);
                lineChart.notifyDataUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                selectCustomPreset();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Does nothing when entry 8 is already selected. Otherwise it moves the flag, saves 8, scrolls
     * to it and rebinds the list. Band levels are left as they are.
     */
    private void selectCustomPreset() {
        if (selectedPreset != 8) {
            presets.get(selectedPreset).selected = false;
            presets.get(8).selected = true;
            PlayerPrefs.saveEqualizerPreset(activity, 8);
            selectedPreset = 8;
            presetList.scrollToPosition(8);
            presetAdapter.notifyDataSetChanged();
        }
    }

    private void loadBackground() {
        Theme mediaItem = PlayerPrefs.getSelectedTheme(activity);
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().placeholder(R.drawable.bg_theme_1)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).dontAnimate().priority(com.bumptech.glide.Priority.HIGH);
        com.bumptech.glide.Glide.with(activity)
                .load(mediaItem.title != null ? mediaItem.title : Integer.valueOf(mediaItem.id))
                .apply(options).into(blurBackground);
    }

    /**
     * Shows presets as a horizontal row. It reads and writes the fragment's presets and
     * selectedPreset directly, so taps here and selectCustomPreset share one selection state.
     */
    final class EqualizerAdapter extends RecyclerView.Adapter {

        public final class EqualizerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView presetLabel;

            EqualizerViewHolder(@NonNull View itemView) {
                super(itemView);
                presetLabel = itemView.findViewById(R.id.tvItemEqualizer);
                itemView.setOnClickListener(this);
            }

            /**
             * Tapping the current entry does nothing. Otherwise the flags move, the list rebinds
             * and the index is saved. Only then, for entries 0 to 7, is the effect's preset
             * applied and its levels read back.
             */
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // -1 means the holder has no adapter position
                if (position != -1) {
                    if (position == selectedPreset) return;
                    // The new flag is set before the old one is cleared. The early return above
                    // ensures the two positions differ.
                    presets.get(position).selected = true;
                    presets.get(selectedPreset).selected = false;
                    selectedPreset = position;
                    presetAdapter.notifyDataSetChanged();
                    PlayerPrefs.saveEqualizerPreset(activity, position);
                    // Entry 8 keeps whatever levels the bars already hold.
                    if (position != 8) {
                        try {
                            SongService.equalizer.usePreset((short) position);
                            // The range minimum is read again here because the one captured by the
                            // seek bar listeners is local to initControls.
                            final short minLevel = SongService.equalizer.getBandLevelRange()[0];

                            bandLevels[band60Index] = SongService.equalizer.getBandLevel(band60Index) - minLevel;
                            bandLevels[band230Index] = SongService.equalizer.getBandLevel(band230Index) - minLevel;
                            bandLevels[band910Index] = SongService.equalizer.getBandLevel(band910Index) - minLevel;
                            bandLevels[band3600Index] = SongService.equalizer.getBandLevel(band3600Index) - minLevel;
                            bandLevels[band14000Index] = SongService.equalizer.getBandLevel(band14000Index) - minLevel;

                            // Each call fires that bar's onProgressChanged when the value differs,
                            // which writes the level and redraws the chart. No touch starts, so
                            // selectCustomPreset is not triggered.
                            bandSeekBar1.setProgress((int) bandLevels[band60Index]);
                            bandSeekBar2.setProgress((int) bandLevels[band230Index]);
                            bandSeekBar3.setProgress((int) bandLevels[band910Index]);
                            bandSeekBar4.setProgress((int) bandLevels[band3600Index]);
                            bandSeekBar5.setProgress((int) bandLevels[band14000Index]);
                        } catch (Exception e) {
                            // On failure only a toast is shown; the selection flags and the saved
                            // index have already changed.
                            Toast.makeText(activity, getString(R.string.update_equlizer_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The list has a single view type, so every row uses the same layout and holder.
            return inflateItemView(parent);
        }

        @NonNull
        private EqualizerViewHolder inflateItemView(@NonNull ViewGroup parent) {
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_equalizer, parent, false);
            return new EqualizerViewHolder(view);

        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((EqualizerViewHolder) holder, position);
        }

        /**
         * The background follows the selected flag. notifyDataSetChanged rebinds every row, so
         * changing the flags and then notifying is enough to move the highlight.
         */
        private void bindViewHolder(@NonNull EqualizerViewHolder myHolder, int position) {
            SelectableItem selectableItem = presets.get(position);
            myHolder.presetLabel.setText(selectableItem.label);
            if (selectableItem.selected) {
                myHolder.presetLabel.setBackgroundResource(R.drawable.bg_item_equalizer_press);
            } else {
                myHolder.presetLabel.setBackgroundResource(R.drawable.bg_item_equalizer_normal);
            }
        }

        @Override
        public int getItemCount() {
            // One row per preset entry, nine after loadPresetNames.
            return presets.size();
        }
    }
}
