/*
 * Runnable posted to the UI thread that asks the owning refresher's chart view to redraw itself.
 */
package com.zalritec.ism.traffic;

public final class ChartInvalidator implements Runnable {
    private ChartRefresher owner;

    ChartInvalidator(ChartRefresher owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.chart.chartView.invalidate();
    }
}
