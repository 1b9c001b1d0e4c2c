/*
 * Each draw fits a square into the padded area and centres it. It draws the full grey track, then
 * a coloured arc whose length and colour both come from the same fraction of value within
 * startValue..endValue. Every setter invalidates the view, so the next draw picks up the change.
 */
package com.app.unito.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * A 270 degree arc gauge: a grey track, and over it an arc from startValue up to value whose
 * colour runs from pointStartColor (at startValue) to pointEndColor (at endValue).
 */
public class CustomGauge extends View {

    /**
     * Angles run clockwise from three o'clock. The arc starts at lower left and ends at 405, that
     * is 45 degrees (lower right), leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int pointStartColor = Color.BLUE;
    private int pointEndColor = Color.RED;
    private int startValue = 0;
    private int endValue = 100;
    private int value = 0;

    public CustomGauge(Context context) {
        this(context, null);
    }

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = 10 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.LTGRAY);
        // Copies the stroke width, cap and style so both arcs line up exactly. Only the colour
        // differs, and it is set on every draw.
        pointPaint.set(trackPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke width is inset so the round-capped stroke is not clipped at the view
        // edge.
        float inset = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // Example with no padding, width 300, height 200 and stroke 10 px: size 200, left 50, top
        // 0, giving the rect (55, 5, 245, 195).
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        rect.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // Equal endpoints give 0 rather than dividing by zero. Example: start 0, end 100, value 25
        // gives 0.25, a 67.5 degree sweep and a colour a quarter of the way to pointEndColor.
        float fraction = endValue == startValue ? 0f : (value - startValue) / (float) (endValue - startValue);
        // Values outside the range draw an empty or a full arc instead of overrunning the track.
        fraction = Math.max(0f, Math.min(1f, fraction));
        pointPaint.setColor(ColorUtils.blendARGB(pointStartColor, pointEndColor, fraction));
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * fraction, false, pointPaint);
    }

    public int getPointStartColor() {
        return pointStartColor;
    }

    public void setPointStartColor(int pointStartColor) {
        this.pointStartColor = pointStartColor;
        invalidate();
    }

    public int getPointEndColor() {
        return pointEndColor;
    }

    public void setPointEndColor(int pointEndColor) {
        this.pointEndColor = pointEndColor;
        invalidate();
    }

    public int getStartValue() {
        return startValue;
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
        invalidate();
    }

    public int getEndValue() {
        return endValue;
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }
}
