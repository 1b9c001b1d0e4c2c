// Stand-in for the WaveLoadingView library (me.itangqi.waveloadingview), written from this app's calls.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A vessel filled from the bottom up to its water level, in the wave colour.
 * The progress value is the level in percent; the water level ratio is the same level from 0 to 1.
 */
public class WaveLoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progressValue;
    private float waterLevelRatio;
    private int waveColor = Color.rgb(0x42, 0x85, 0xF4);

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgressValue() {
        return progressValue;
    }

    /** Sets the level in percent; the drawn level stays within 0 and 100. */
    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
        waterLevelRatio = Math.max(0, Math.min(100, progressValue)) / 100f;
        invalidate();
    }

    public float getWaterLevelRatio() {
        return waterLevelRatio;
    }

    /** Sets the level from 0 (empty) to 1 (full). */
    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = Math.max(0f, Math.min(1f, waterLevelRatio));
        progressValue = Math.round(this.waterLevelRatio * 100);
        invalidate();
    }

    public void setWaveColor(int waveColor) {
        this.waveColor = waveColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat rectangle here, without the library's shape, moving wave, border or title text.
        super.onDraw(canvas);
        paint.setColor(waveColor);
        float top = getHeight() * (1f - waterLevelRatio);
        canvas.drawRect(0, top, getWidth(), getHeight(), paint);
    }
}
