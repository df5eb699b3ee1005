// Stand-in for MPAndroidChart's Legend: whether the chart's legend is on.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
