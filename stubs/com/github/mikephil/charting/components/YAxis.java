// Stand-in for MPAndroidChart's YAxis: a value axis of a chart; its minimum, if set, is the bottom
// of the chart.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.PercentFormatter;

public class YAxis {
    private boolean enabled = true;
    private float axisMinimum = Float.NaN;
    private PercentFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /**
     * NaN until set.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        valueFormatter = formatter;
    }
}
