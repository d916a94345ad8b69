/*
 * setData may run on any thread and onDraw reads a single snapshot of the volatile data. Each draw
 * finds the largest value, with 1 as the floor, and places the x labels evenly across the width.
 * It then draws, per series, the points, the line through them and a legend entry advancing left
 * to right. One Paint is reused for labels, lines and legends, so its style and path effect are
 * reset after every line.
 */
package com.zalritec.ism.core.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws each series of its data as a line through its points, scaled to the largest value, with
 * the x labels below and each series' label in its colour on top.
 */
public class LineChartView extends View {
    /**
     * Volatile so that data set by a background thread is seen by onDraw on the UI thread.
     */
    private volatile LineChartData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * density);
    }

    /**
     * May be called from any thread; the view draws the new data on its next invalidate.
     */
    public void setData(LineChartData data) {
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read once into a local, so a setData call during drawing cannot mix two data sets in one
        // frame.
        LineChartData data = this.data;
        if (data == null) {
            return;
        }
        float margin = 24 * density;
        float left = margin, top = margin * 2, right = getWidth() - margin, bottom = getHeight() - margin * 2;
        // Starting at 1 keeps the division below from dividing by zero when all values are 0.
        // Values under 1 are scaled against 1.
        float max = 1f;
        for (LineSeries series : data.series) {
            for (ChartEntry entry : series.entries) {
                max = Math.max(max, entry.value);
            }
        }
        // At density 1 with width 480, left is 24 and right is 456. With 4 labels, step = 432 / 3
        // = 144. With one label or none, Math.max keeps the divisor at 1.
        float step = (right - left) / Math.max(1, data.xLabels.size() - 1);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < data.xLabels.size(); i++) {
            canvas.drawText(data.xLabels.get(i), left + i * step, bottom + margin, paint);
        }
        float legendX = left;
        for (LineSeries series : data.series) {
            Path path = new Path();
            pointPaint.setColor(series.pointColor);
            for (int i = 0; i < series.entries.size(); i++) {
                ChartEntry entry = series.entries.get(i);
                // At density 1 with height 320, top is 48 and bottom is 272. A value of half the
                // maximum gives y = 272 - 0.5 * 224 = 160. The maximum value lands on top.
                float x = left + entry.xIndex * step, y = bottom - entry.value / max * (bottom - top);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                // Points are drawn before the line, so the line is painted over them.
                canvas.drawCircle(x, y, series.pointSize * density, pointPaint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(series.lineWidth * density);
            paint.setColor(series.color);
            // A null effect draws a solid line.
            paint.setPathEffect(series.dashEffect);
            canvas.drawPath(path, paint);
            // The reset is needed because the same paint draws the legend text next and the x
            // labels on the next frame; a leftover dash or stroke style would apply to them.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            // The legend sits at y = margin, above the plot area, which starts at twice the
            // margin.
            canvas.drawText(series.label, legendX, margin, paint);
            // Each legend entry starts after the previous entry's measured width plus one margin.
            legendX += paint.measureText(series.label) + margin;
        }
    }
}
