/*
 * Robolectric tests for the usage report path, sharing the Host fixture's ism context. Two usage
 * service runs store per-interface byte counts. The chart activity's first menu item then opens
 * the report activity, whose status text must list today's and this month's sums, matching what
 * was saved in preferences. Other tests check that the data usage button starts the settings
 * screen only when the package manager resolves it, and that the database query keeps to a time
 * range and sums each direction.
 */
package com.zalritec.ism.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.zalritec.ism.Host;
import com.zalritec.ism.ISMUsageActivity;
import com.zalritec.ism.ISMUsageService;
import com.zalritec.ism.LineChartactivity;
import com.zalritec.ism.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UsageReportTest extends Host {
    /**
     * The second test registers this settings component with the shadow package manager, with a
     * MAIN intent filter, so that it resolves.
     */
    private static final ComponentName DATA_USAGE = new ComponentName("com.android.settings",
            "com.android.settings.Settings$DataUsageSummaryActivity");

    @Test
    public void reportShowsTheRecordedSumsPerInterface() throws Exception {
        // The framework's clock, which android.text.format.Time reads, starts in 1970 under
        // Robolectric; a device's agrees with System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Each start builds a new service instance, with start ids 1 and 2.
        Robolectric.buildService(ISMUsageService.class).create().startCommand(0, 1);
        Robolectric.buildService(ISMUsageService.class).create().startCommand(0, 2);
        LineChartactivity chart = Robolectric.buildActivity(LineChartactivity.class).setup().pause().get();
        // Clicking menu item 0 should start the report activity; the shadow records that intent,
        // and the next line launches it.
        shadowOf(chart).clickMenuItem(0);
        ISMUsageActivity activity = Robolectric.buildActivity(ISMUsageActivity.class, shadowOf(chart).getNextStartedActivity()).setup().get();
        // The report fills in asynchronously, so the test polls until the status text ends with
        // "ISM".
        waitFor(() -> activity.statusView.getText().toString().endsWith("ISM"));

        String text = activity.statusView.getText().toString();
        assertTrue(text.startsWith("Today:\n"));
        // Splitting on the month header must give exactly two blocks: today's first, this month's
        // second.
        String[] days = text.split("\n\nThis month:\n");
        assertEquals(2, days.length);
        SharedPreferences prefs = ism.getSharedPreferences("main_sh", 0);
        UsageReport expected = new UsageReport();
        // For each interface that reports rx bytes, a one-entry report is built from the stored
        // counters; a missing preference yields -1, so its line would not match.
        for (String name : InterfaceUsage.rxBytesByInterface().keySet()) {
            // The first run records the whole counter, the second what moved since: their sum is
            // the last snapshot.
            expected.usageByInterface.put(name, new InterfaceUsage(expected, name,
                    prefs.getLong("usage_tx_" + name, -1), prefs.getLong("usage_rx_" + name, -1)));
            String line = expected.toString();
            // Clearing the map keeps the next iteration's toString down to a single interface
            // line.
            expected.usageByInterface.clear();
            assertTrue(days[0].contains(line));
            assertTrue(days[1].contains(line));
        }
        // The loopback interface must not appear in the report.
        assertFalse(text.contains("lo/ Down"));
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void dataUsageButtonOpensTheSystemScreenWhereItExists() {
        // With no settings activity registered, the layout uses TextView1 and touching the button
        // starts nothing.
        ISMUsageActivity without = Robolectric.buildActivity(ISMUsageActivity.class).create().get();
        assertEquals(R.id.TextView1, without.statusView.getId());
        touch(without.findViewById(R.id.DataUsageButton));
        assertNull(shadowOf(without).getNextStartedActivity());

        shadowOf(ism.getPackageManager()).addActivityIfNotPresent(DATA_USAGE);
        shadowOf(ism.getPackageManager()).addIntentFilterForActivity(DATA_USAGE, new IntentFilter(Intent.ACTION_MAIN));
        ISMUsageActivity with = Robolectric.buildActivity(ISMUsageActivity.class).create().get();
        // Once the component resolves, the status view is TextView and the button launches
        // DATA_USAGE.
        assertEquals(R.id.TextView, with.statusView.getId());
        touch(with.findViewById(R.id.DataUsageButton));
        assertEquals(DATA_USAGE, shadowOf(with).getNextStartedActivity().getComponent());
    }

    /**
     * A down then an up event make the button handle a real touch sequence rather than a direct
     * performClick.
     */
    private static void touch(Object button) {
        ((Button) button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((Button) button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void queryUsageKeepsToTheRangeAndSumsEachDirection() {
        UsageDatabase database = UsageDatabase.getInstance(ism).open();
        // The last argument picks the direction: rows with 1 count toward download and rows with 0
        // toward upload, as the sums below show.
        database.insertUsage(1000, 1100, "wlan0", 5, 1);
        database.insertUsage(1100, 2030, "wlan0", 7, 1);
        database.insertUsage(1200, 1300, "wlan0", 11, 0);
        database.insertUsage(1300, 1400, "rmnet0", 13, 0);
        // Neither this row, starting at 999, nor the next, ending at 2031, is counted.
        database.insertUsage(999, 1100, "wlan0", 100, 1);
        database.insertUsage(1900, 2031, "wlan0", 100, 0);

        UsageReport report = database.queryUsage(1000, 2000);
        assertEquals(2, report.usageByInterface.size());
        // Download for wlan0 is 5 + 7 = 12; its upload is the single 11.
        assertEquals(12, report.usageByInterface.get("wlan0").downloadBytes);
        assertEquals(11, report.usageByInterface.get("wlan0").uploadBytes);
        // rmnet0 has only an upload row, so its download stays 0 and its upload is 13.
        assertEquals(0, report.usageByInterface.get("rmnet0").downloadBytes);
        assertEquals(13, report.usageByInterface.get("rmnet0").uploadBytes);
    }
}
