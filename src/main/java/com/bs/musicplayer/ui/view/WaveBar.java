/*
 * A custom View that draws BAR_COUNT rectangles inside its padding. setPlaying switches between
 * the fixed STILL_LEVELS heights and an animation. While animating, each frame computes the
 * heights from the uptime clock and onDraw asks for the next frame itself. The playing flag is the
 * only state, and no Animator is involved.
 */
package com.bs.musicplayer.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.musica.studio.music.player.mp3.R;

/**
 * A few vertical bars in the accent colour. While playing they rise and fall; otherwise they stand
 * still at fixed heights.
 */
public class WaveBar extends View {
    private static final int BAR_COUNT = 4;
    /**
     * One fraction of the content height per bar, indexed by bar number, so it must hold at least
     * BAR_COUNT entries.
     */
    private static final float[] STILL_LEVELS = {0.4f, 0.8f, 0.6f, 0.3f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing = false;

    public WaveBar(Context context) {
        this(context, null);
    }

    public WaveBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setPlaying(boolean playing) {
        // An unchanged value returns early to avoid a redundant redraw. Setting true starts the
        // frame loop through this invalidate.
        if (this.playing == playing) return;
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;

        // Each bar is twice as wide as the gap after it.
        float gap = width / (BAR_COUNT * 3f - 1);
        // With 4 bars the width splits into 11 units: 2 for each bar and 1 for each of the 3 gaps.
        // A 110 px width gives a gap of 10 and bars of 20, with bars starting at 0, 30, 60 and 90,
        // so the last bar ends exactly at the right edge.
        float barWidth = gap * 2;
        float bottom = getPaddingTop() + height;
        // Read once per frame, so all bars use the same instant.
        long time = SystemClock.uptimeMillis();

        for (int i = 0; i < BAR_COUNT; i++) {
            float level;
            // The +i phase and the extra 45 ms of divisor per bar keep the bars out of step. For
            // bar 0 the divisor is 150, so abs(sin) repeats about every 471 ms (π × 150).
            if (playing) {
                // Each bar swings at its own speed between 20% and 100% of the height.
                level = 0.2f + 0.8f * (float) Math.abs(Math.sin(time / (150.0 + 45.0 * i) + i));
            } else {
                level = STILL_LEVELS[i];
            }
            float left = getPaddingLeft() + i * (barWidth + gap);
            // Bars grow upward from the bottom padding edge, with the top at bottom minus level ×
            // height.
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, paint);
        }

        // The next frame is asked for only while playing; a hidden view is not drawn, so the
        // animation stops with it.
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
