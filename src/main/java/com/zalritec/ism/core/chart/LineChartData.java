/*
 * Holds both lists as passed, without copying them. LineChartView reads them on each draw.
 */
package com.zalritec.ism.core.chart;

import java.util.List;

/**
 * The x labels and the series of one chart.
 */
public final class LineChartData {
    final List<String> xLabels;
    final List<LineSeries> series;

    public LineChartData(List<String> xLabels, List<LineSeries> series) {
        this.xLabels = xLabels;
        this.series = series;
    }
}
