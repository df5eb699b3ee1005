// Stand-in for MPAndroidChart's PercentFormatter: marks an axis as showing percentages. The
// stand-in chart draws no axis labels, so it formats nothing.
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
