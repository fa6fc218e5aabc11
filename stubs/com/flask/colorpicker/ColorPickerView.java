package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the colour picker library's view (not served by any registry here): a colour wheel whose touch
 * picks the hue by angle and the saturation by distance from the centre, and tells the listeners when the finger
 * lifts.
 */
public class ColorPickerView extends View {
    public final List<OnColorChangedListener> listeners = new ArrayList<>();
    public final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int color = Color.WHITE;

    /**
     * attrs only reaches View in this stub, whereas the library's view also reads its own picker
     * attributes from it, such as density and wheel type.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(4);
    }

    public void setColor(int color, boolean callListeners) {
        this.color = color;
        invalidate();
        if (callListeners) {
            for (OnColorChangedListener listener : listeners) {
                listener.onColorChanged(color);
            }
        }
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        listeners.add(listener);
    }

    public float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /**
     * The wheel's shader depends only on the size, so it is built here rather than on every draw.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        float x = width / 2f, y = height / 2f, radius = radius();
        if (radius <= 0) return;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1, 1});
        }
        wheelPaint.setShader(new ComposeShader(new SweepGradient(x, y, hues, null),
                new RadialGradient(x, y, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP),
                PorterDuff.Mode.SRC_OVER));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float x = getWidth() / 2f, y = getHeight() / 2f, radius = radius();
        if (radius <= 0) return;
        canvas.drawCircle(x, y, radius, wheelPaint);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        double angle = Math.toRadians(hsv[0]);
        markPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x + (float) Math.cos(angle) * hsv[1] * radius, y + (float) Math.sin(angle) * hsv[1] * radius,
                radius / 12, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) hue += 360;
        float saturation = Math.min(1, (float) Math.hypot(dx, dy) / radius());
        int action = event.getActionMasked();
        setColor(Color.HSVToColor(new float[]{hue, saturation, 1}), action == MotionEvent.ACTION_UP);
        return true;
    }
}
