/*
 * Draws a knob of 19 steps and turns touches into steps. onDraw and onTouchEvent share one mapping
 * from step to angle, 15 degrees per step from START_ANGLE, so a dot, the indicator and a touch at
 * the same angle always agree. progress is the shared state. setProgress changes it without
 * telling the listener, while a touch that changes it redraws the knob and then notifies.
 */
package com.bs.musicplayer.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob with steps 1 to 19 on a 270 degree arc (from lower left, clockwise, to lower
 * right). Turning it by touch moves the indicator and reports the new step to the listener.
 * primaryPaint draws the passed steps, secondaryPaint the indicator line.
 */
public class AnalogController extends View {
    private static final int MIN = 1;
    private static final int MAX = 19;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    public Paint primaryPaint;
    public Paint secondaryPaint;
    private final Paint idlePaint;
    private final Paint knobPaint;
    private final Paint textPaint;
    private String label = "";
    /**
     * Always within MIN..MAX, because setProgress clamps and the touch mapping only yields steps
     * in range.
     */
    private int progress = MIN;
    private OnProgressChangedListener listener;

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);
    }

    public AnalogController(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;

        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStyle(Paint.Style.FILL);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setColor(Color.WHITE);
        secondaryPaint.setStrokeWidth(3 * density);
        secondaryPaint.setStrokeCap(Paint.Cap.ROUND);

        idlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        idlePaint.setColor(Color.GRAY);
        idlePaint.setStyle(Paint.Style.FILL);

        knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        knobPaint.setColor(Color.DKGRAY);
        knobPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(MIN, Math.min(MAX, progress));
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Centre of the knob's circle, leaving 1.5 text heights at the bottom for the label.
     */
    private float centerY() {
        return (getHeight() - textPaint.getTextSize() * 1.5f) / 2f;
    }

    /**
     * 90% of the smaller of half the width and centerY, so the knob fits both across the view and
     * above the label.
     */
    private float radius() {
        return Math.min(getWidth() / 2f, centerY()) * 0.9f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = centerY();
        float radius = radius();
        // Before layout, or in a view too short for the label, the radius is zero or less and
        // nothing is drawn.
        if (radius <= 0) {
            return;
        }

        // One dot per step around the knob, lit up to the current step.
        float dotRadius = radius * 0.06f;
        float dotDistance = radius * 0.92f;
        for (int step = MIN; step <= MAX; step++) {
            // Steps are 270 / 18 = 15 degrees apart. Step 1 sits at 135 (lower left) and step 10
            // at 270, straight up because canvas y points down. Step 19 sits at 405, which is 45
            // (lower right).
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (step - MIN) / (MAX - MIN));
            float x = cx + (float) (dotDistance * Math.cos(angle));
            float y = cy + (float) (dotDistance * Math.sin(angle));
            canvas.drawCircle(x, y, dotRadius, step <= progress ? primaryPaint : idlePaint);
        }

        // The knob and its indicator line.
        float knobRadius = radius * 0.72f;
        canvas.drawCircle(cx, cy, knobRadius, knobPaint);
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (progress - MIN) / (MAX - MIN));
        canvas.drawLine(cx + (float) (knobRadius * 0.35f * Math.cos(angle)),
                cy + (float) (knobRadius * 0.35f * Math.sin(angle)),
                cx + (float) (knobRadius * 0.85f * Math.cos(angle)),
                cy + (float) (knobRadius * 0.85f * Math.sin(angle)), secondaryPaint);

        canvas.drawText(label, cx, getHeight() - textPaint.getTextSize() * 0.4f, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while the knob is
                    // turned.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // atan2 gives the touch angle from the centre in the range -180 to 180, measured
                // clockwise on screen from the right.
                double degrees = Math.toDegrees(Math.atan2(event.getY() - centerY(), event.getX() - getWidth() / 2f));
                // Angle past the start of the arc, folded into 0..360; a touch straight right
                // gives 0 - 135 = -135, folded to 225.
                double fromStart = ((degrees - START_ANGLE) % 360 + 360) % 360;
                // The gap at the bottom snaps to the nearer end of the arc.
                if (fromStart > SWEEP_ANGLE) {
                    // The gap runs from 270 to 360 past the start. Above its midpoint of 315 a
                    // touch snaps to step 1, otherwise to step 19, so a touch straight below the
                    // centre (exactly 315) gives 19.
                    fromStart = fromStart > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
                }
                // Example: 225 degrees gives 1 + round(225 / 270 * 18) = 1 + 15 = 16, the dot
                // straight right of the centre.
                int step = MIN + (int) Math.round(fromStart / SWEEP_ANGLE * (MAX - MIN));
                // The listener hears only real changes, not every move event within the same step.
                if (step != progress) {
                    progress = step;
                    invalidate();
                    if (listener != null) {
                        listener.onProgressChanged(progress);
                    }
                }
                return true;
            default:
                // Every other action is also claimed, so the view keeps receiving the rest of the
                // gesture.
                return true;
        }
    }
}
