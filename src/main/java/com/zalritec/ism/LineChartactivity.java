/*
 * Shows the chart view and hands this activity to a background ChartRefresher on every resume. The
 * activity exposes the running flag, the application as speed source and the chart view as public
 * fields for that refresher. onPause clears the flag. Menu items are numbered by position and
 * mapped to screen classes through two parallel arrays.
 */
package com.zalritec.ism;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalritec.ism.core.chart.LineChartView;
import com.zalritec.ism.traffic.ChartRefresher;

/**
 * Launcher screen: the live speed chart, refreshed by a ChartRefresher while the screen is shown.
 * Its menu opens the other screens.
 */
public class LineChartactivity extends Activity {
    /**
     * Must stay parallel with MENU_TARGETS, because an item's id is its index into both arrays.
     */
    private static final String[] MENU_TITLES = {"Usage report", "Last 30 days", "Help"};
    private static final Class[] MENU_TARGETS = {ISMUsageActivity.class, ActTest.class, AboutActivity.class};

    /**
     * Volatile so that a change made on the UI thread is seen by the refresher thread, which is
     * given this activity.
     */
    public volatile boolean running;
    public ISM speedSource;
    public LineChartView chartView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart);
        chartView = (LineChartView) findViewById(R.id.chart);
        // Casts the application, so the app must be declared with ISM as its application class.
        speedSource = (ISM) getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // The flag is set before the thread starts, and each resume starts a new thread.
        new Thread(new ChartRefresher(this)).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the flag is cleared; no thread is interrupted or joined here.
        running = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_TITLES.length; i++) {
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is the array index assigned in onCreateOptionsMenu.
        startActivity(new Intent(this, MENU_TARGETS[item.getItemId()]));
        return true;
    }
}
