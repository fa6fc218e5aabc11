/*
 * Draws a circular dial and turns touches on it into a whole-number value from 1 to max. A touch's
 * angle is measured clockwise from the top and mapped onto that range through setProgress, which
 * clamps the value and redraws. onDraw reads progress, max and the enabled state on every frame,
 * and the paints are created once and reused. The listener hears about each gesture in a fixed
 * order: onStartTracking on the first touch, onProgressChanged on each move, and onStopTracking on
 * lift or cancel.
 */
package com.selrazo.visualizeroverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import visualizer.colors.CrollerListener;

/**
 * Rotary dial: a ring, an arc for the progress and the number in its middle, dimmer while disabled. Progress runs
 * from 1 to max. A touch sets it from the touch angle, clockwise from the top.
 */
public class Croller extends View {
    /**
     * setProgress keeps progress within 1..max. Both fields start so that a new dial shows 1 of
     * 100.
     */
    public int progress = 1, max = 100;
    public CrollerListener listener;
    public Paint ringPaint, arcPaint, textPaint;
    public RectF arcBounds = new RectF();

    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint = new Paint(ringPaint);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.light_purple));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        // Clamps to the upper bound first, then to the lower one. With max 100, an input of 150
        // becomes 100 and an input of 0 becomes 1. If max were below 1, the result would still be
        // 1.
        this.progress = Math.max(1, Math.min(progress, max));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        // The current progress is not re-clamped here; only the next setProgress call applies the
        // new bound.
        this.max = max;
        invalidate();
    }

    public void setOnCrollerChangeListener(CrollerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The stroke width is taken off so that the stroked ring stays inside the view. For
        // example, a 200x300 view with an 8 px stroke gets a radius of 100 - 8 = 92.
        float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        float x = getWidth() / 2f, y = getHeight() / 2f;
        // A disabled dial is drawn at alpha 80 instead of 255, matching onTouchEvent, which
        // ignores touches while disabled.
        int alpha = isEnabled() ? 255 : 80;
        ringPaint.setAlpha(alpha);
        arcPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        textPaint.setTextSize(radius * 0.6f);
        arcBounds.set(x - radius, y - radius, x + radius, y + radius);
        canvas.drawCircle(x, y, radius, ringPaint);
        // The sweep starts at -90 degrees, which is the top, and runs clockwise in proportion to
        // progress. Progress 25 of 100 sweeps 90 degrees.
        canvas.drawArc(arcBounds, -90, 360f * progress / max, false, arcPaint);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the glyphs are vertically centred on y.
        canvas.drawText(String.valueOf(progress), x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so no progress change and no listener
        // call happens while the dial is disabled.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN already moves the value to the touch point, but reports it only
                // through onStartTracking, not onProgressChanged.
                setProgressFromTouch(event);
                if (listener != null) listener.onStartTracking(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                if (listener != null) listener.onProgressChanged(this, progress);
                return true;
            case MotionEvent.ACTION_UP:
            // Lifting or cancelling does not move the value, so the value saved by a listener is
            // whatever the last DOWN or MOVE set.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTracking(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Top of the dial is 1, a full turn clockwise is max.
     */
    public void setProgressFromTouch(MotionEvent event) {
        // atan2 is given (dx, -dy), so 0 degrees points up and angles grow clockwise, because
        // screen y grows downward. A touch directly right of the centre gives dx > 0 and dy = 0,
        // which is 90 degrees; a touch directly left gives -90.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // Negative angles, on the left half, are shifted into 0..360 so that a full clockwise turn
        // covers the whole range.
        if (angle < 0) angle += 360;
        // The angle is spread over the max - 1 steps above 1. With max 100, 90 degrees gives 1 +
        // round(0.25 * 99) = 1 + round(24.75) = 26, and a full 360 degrees gives 100.
        setProgress(1 + (int) Math.round(angle / 360 * (max - 1)));
    }
}
