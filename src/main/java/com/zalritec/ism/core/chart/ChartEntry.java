/*
 * Package-private fields, read directly by LineChartView; xIndex places the point at that label's
 * x position, not at its list position.
 */
package com.zalritec.ism.core.chart;

/**
 * One point of a series: its value and the index of its x label.
 */
public final class ChartEntry {
    final float value;
    final int xIndex;

    public ChartEntry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}
