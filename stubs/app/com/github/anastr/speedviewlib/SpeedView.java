// Stand-in for the SpeedView library's gauge (com.github.anastr.speedviewlib), written from this app's calls.
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.Style;
import com.github.anastr.speedviewlib.components.indicators.ImageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A 270 degree gauge: coloured sections along the arc and a needle at the current speed.
 * The speed is the target of the last speedTo; the needle moves to it over the given duration.
 */
public class SpeedView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final List<Section> sections = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ImageIndicator indicator;
    private float minSpeed = 0f;
    private float maxSpeed = 100f;
    private float speed;
    private float shownSpeed;
    private ValueAnimator animator;

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setIndicator(ImageIndicator indicator) {
        this.indicator = indicator;
        invalidate();
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
        invalidate();
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    public void speedTo(float speed) {
        // Moves at once here; the library's one-argument speedTo animates over 2000 ms.
        speedTo(speed, 0);
    }

    /** Sets the speed (kept within min and max) and moves the needle there in moveDuration ms. */
    public void speedTo(float speed, long moveDuration) {
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        if (animator != null) animator.cancel();
        if (moveDuration <= 0) {
            shownSpeed = this.speed;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(shownSpeed, this.speed).setDuration(moveDuration);
        animator.addUpdateListener(a -> {
            shownSpeed = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Replaces the sections with count equal parts of the arc, each of the given colour and style. */
    public void makeSections(int count, int color, Style style) {
        sections.clear();
        for (int i = 0; i < count; i++) {
            sections.add(new Section(i / (float) count, (i + 1) / (float) count, color, style));
        }
        invalidate();
    }

    public List<Section> getSections() {
        return sections;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws only sections and needle, without the speed text, unit and tick marks the library
        // shows.
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        float stroke = size / 10f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(stroke);
        for (Section section : sections) {
            paint.setColor(section.color);
            paint.setStrokeCap(section.style.cap);
            canvas.drawArc(oval, START_ANGLE + SWEEP_ANGLE * section.start,
                    SWEEP_ANGLE * (section.end - section.start), false, paint);
        }
        float range = maxSpeed - minSpeed;
        float fraction = range > 0 ? (shownSpeed - minSpeed) / range : 0f;
        float angle = START_ANGLE + SWEEP_ANGLE * fraction;
        if (indicator != null) {
            indicator.draw(canvas, cx, cy, radius, angle);
        } else {
            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(stroke / 3f);
            double rad = Math.toRadians(angle);
            canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(rad)), cy + (float) (radius * Math.sin(rad)), paint);
        }
    }

    /** One coloured part of the arc, from start to end as fractions of the whole arc. */
    public static class Section {
        private final float start;
        private final float end;
        private final Style style;
        private int color;

        Section(float start, float end, int color, Style style) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.style = style;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
