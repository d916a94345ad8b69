/*
 * Style holder read by LineChartView through package-private fields. Line width and point size are
 * in dp and are multiplied by display density when drawn. The colours stay 0, which is
 * transparent, until a setter runs.
 */
package com.zalritec.ism.core.chart;

import android.graphics.DashPathEffect;

import java.util.List;

/**
 * A labelled series drawn as a line through its points. setColors and setPointColors set the first
 * of their colours, as the chart draws one colour a series.
 */
public final class LineSeries {
    final List<ChartEntry> entries;
    final String label;
    float lineWidth = 1f;
    float pointSize = 2f;
    int color;
    int pointColor;
    /**
     * Null means a solid line.
     */
    DashPathEffect dashEffect;

    public LineSeries(List<ChartEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPointColor(int pointColor) {
        this.pointColor = pointColor;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        // Builds a repeating on-off pattern of lineLength drawn and spaceLength skipped, starting
        // phase pixels into the pattern.
        this.dashEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public void setColors(int[] colors) {
        // Only index 0 is used; an empty array throws ArrayIndexOutOfBoundsException.
        setColor(colors[0]);
    }

    public void setPointColors(int[] colors) {
        setPointColor(colors[0]);
    }
}
