// Stand-in for MPAndroidChart's pie chart, written from this app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A pie chart view that knows whether its values are shown as percentages. */
public class PieChart extends View {

    private boolean usePercentValues;

    public PieChart(Context context) {
        this(context, null);
    }

    /**
     * Draws nothing here, unlike MPAndroidChart, which draws its slices and labels.
     */
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }
}
