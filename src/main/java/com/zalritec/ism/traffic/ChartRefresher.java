/*
 * Background loop that runs about once a second while the chart activity's running flag is set.
 * Each pass takes the latest speed samples from the activity's speed source and builds a
 * two-series line chart of ten points each, download first and upload second. It then hands that
 * chart to the chart view. Redrawing happens by posting a ChartInvalidator to the UI thread after
 * every pass, whether or not new samples arrived.
 */
package com.zalritec.ism.traffic;

import android.graphics.Color;

import com.zalritec.ism.LineChartactivity;
import com.zalritec.ism.core.chart.ChartEntry;
import com.zalritec.ism.core.chart.LineChartData;
import com.zalritec.ism.core.chart.LineSeries;

import java.util.ArrayList;

public final class ChartRefresher implements Runnable {
    final LineChartactivity chart;

    public ChartRefresher(final LineChartactivity chart) {
        this.chart = chart;
    }

    public final void run() {
        // The flag is read once per pass, so clearing it ends the loop only after the current
        // sleep finishes.
        while (chart.running) {
            try {
                final SpeedSamples samples = chart.speedSource.takeSamples();
                if (samples != null) {
                    chart.speedSource.markConsumed();
                    // Holding the samples object's monitor means other code synchronized on it
                    // cannot run between the download and upload snapshots.
                    synchronized (samples) {
                        final Integer[] downloadSamples = samples.getDownloadSamples();
                        final Integer[] uploadSamples = samples.getUploadSamples();
                        ArrayList<String> xVals = new ArrayList<String>();
                        for (int i = 0; i < 10; i++) {
                            xVals.add((i) + "");
                        }

                        ArrayList<LineSeries> dataSets = new ArrayList<LineSeries>();

                        for (int z = 0; z < 2; z++) {
                            ArrayList<ChartEntry> entries = new ArrayList<ChartEntry>();

                            if(z == 0){
                                // Reads indexes 0 to 9; SpeedSamples starts with ten zeros and its
                                // lists are capped at ten, so index 9 is the newest sample.
                                for (int i = 0; i < 10; i++) {
                                    float val = downloadSamples[i];
                                    entries.add(new ChartEntry(val, i));
                                }
                            }else{
                                for (int i = 0; i < 10; i++) {
                                    float val = uploadSamples[i];
                                    entries.add(new ChartEntry(val, i));
                                }
                            }
                            LineSeries dataSet;
                            if(z == 0){
                                dataSet = new LineSeries(entries, "Download");
                            }else{
                                dataSet = new LineSeries(entries, "Upload");
                            }

                            dataSet.setLineWidth(1.5f);
                            dataSet.setPointSize(3f);
                            // Both series get this green first; the download series is then
                            // changed to pink and dashed below.
                            int c = Color.rgb(174,231,68);
                            dataSet.setColor(c);
                            dataSet.setPointColor(c);

                            dataSets.add(dataSet);
                        }


                        // Index 0 is the download series because the z == 0 pass built it first.
                        dataSets.get(0).enableDashedLine(10f, 10f, 0f);

                        int[] colors = {Color.rgb(255, 140, 157)};

                        dataSets.get(0).setColors(colors);
                        dataSets.get(0).setPointColors(colors);


                        LineChartData data = new LineChartData(xVals, dataSets);
                        chart.chartView.setData(data);

                    }
                }
                // Posted on every pass, even when takeSamples returned null, so the view redraws
                // about once a second.
                chart.runOnUiThread(new ChartInvalidator(this));
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // An interrupt is only logged and the loop goes on, so only the running flag stops
                // it.
                ex.printStackTrace();
            }
        }
    }
}
