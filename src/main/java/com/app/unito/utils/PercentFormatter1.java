/*
 * Formats pie chart values as whole numbers with grouping separators, and adds a percent sign only
 * when the chart shows percentages.
 */
package com.app.unito.utils;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public class PercentFormatter1 extends ValueFormatter {

    public DecimalFormat mFormat;
    private PieChart pieChart;

    public PercentFormatter1() {
        mFormat = new DecimalFormat("###,###,##0");
    }

    public PercentFormatter1(PieChart pieChart) {
        this();
        this.pieChart = pieChart;
    }

    @Override
    public String getFormattedValue(float value) {
        // The cast truncates before formatting, so 42.9 becomes "42%".
        return mFormat.format((int) value) + "%";
    }

    @Override
    public String getPieLabel(float value, PieEntry pieEntry) {
        // With no chart, or in raw mode, DecimalFormat rounds the float instead, so 1234.6 shows
        // as "1,235" in an English locale.
        if (pieChart != null && pieChart.isUsePercentValuesEnabled()) {
            // Converted to percent
            return getFormattedValue(value);
        } else {
            // raw value, skip percent sign
            return mFormat.format(value);
        }
    }
}
