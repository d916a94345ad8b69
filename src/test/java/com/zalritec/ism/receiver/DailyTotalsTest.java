/*
 * Tests daily totals with ShadowTrafficStats counters and the main_sh and data_sh preferences.
 * Date-change broadcasts are expected to file each day's mobile and Wi-Fi megabytes under "1" or
 * "2" plus the date. The 30-day table then lists today, then each stored day, with a total row on
 * top. Connectivity changes add counter growth since the received snapshots. Boot after a clean
 * shutdown resets those snapshots, rolls the date and arms the date alarm.
 */
package com.zalritec.ism.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalritec.ism.ActTest;
import com.zalritec.ism.Host;
import com.zalritec.ism.LineChartactivity;
import com.zalritec.ism.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DailyTotalsTest extends Host {
    private static final int MB = 1048576;
    private static final String DATE_CHANGED = "com.lats.ACTION_DATE_CHANGED";
    private SharedPreferences main;
    private SharedPreferences data;

    @Before
    public void prefs() {
        main = ism.getSharedPreferences("main_sh", 0);
        data = ism.getSharedPreferences("data_sh", 0);
    }

    private static Calendar dayAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        return day;
    }

    private static String daysAgo(int days) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(dayAgo(days).getTime());
    }

    private static String shownDate(int daysAgo) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(dayAgo(daysAgo).getTime());
    }

    /** Sets the counters since boot: mobile received and sent, and all received and sent. */
    private static void counters(int mobileRx, int mobileTx, int totalRx, int totalTx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
    }

    private void broadcast(String action) {
        // Limiting the broadcast to this package reaches the app's own receivers.
        ism.sendBroadcast(new Intent(action).setPackage(ism.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dateChangesStoreEachDaysOwnTotalsThatTheTableLists() {
        // Sets up a day two days back with 4 MB mobile and 1 MB Wi-Fi already counted.
        main.edit().putString("date", daysAgo(2)).putInt("startingDay", dayAgo(2).get(Calendar.DATE))
                .putLong("today1", 4L * MB).putLong("today2", MB).commit();
        counters(2 * MB, MB, 10 * MB, 2 * MB);
        broadcast(DATE_CHANGED);
        assertEquals(0, main.getLong("today1", -1));
        assertEquals(0, main.getLong("today2", -1));

        main.edit().putString("date", daysAgo(1)).commit();
        counters(6 * MB, 2 * MB, 15 * MB, 4 * MB);
        broadcast(DATE_CHANGED);

        // Each day keeps the traffic up to its roll, and the new day starts from 0.
        assertEquals(7, data.getLong("1" + daysAgo(2), -1));
        assertEquals(10, data.getLong("2" + daysAgo(2), -1));
        assertEquals(5, data.getLong("1" + daysAgo(1), -1));
        assertEquals(2, data.getLong("2" + daysAgo(1), -1));
        assertEquals(0, main.getLong("today1", -1));
        assertEquals(0, main.getLong("today2", -1));
        assertEquals(daysAgo(0), main.getString("date", null));
        // The month's mobile sum is 7 + 5.
        assertEquals(12, main.getLong("thismonthmob", -1));

        // Today's counters give mobile 9 - 8 = 1 and Wi-Fi (14 + 2) - 11 = 5.
        counters(7 * MB, 2 * MB, 21 * MB, 4 * MB);

        LineChartactivity chart = Robolectric.buildActivity(LineChartactivity.class).setup().pause().get();
        shadowOf(chart).clickMenuItem(1);
        ActTest table = Robolectric.buildActivity(ActTest.class, shadowOf(chart).getNextStartedActivity()).setup().get();
        ListAdapter rows = ((ListView) table.findViewById(R.id.listview)).getAdapter();
        // One total row plus 30 day rows.
        assertEquals(31, rows.getCount());
        String[][] expected = {
                {"Total", "13 MB/s", "17 MB/s", "30 MB/s"},
                {shownDate(0), "1 MB/s", "5 MB/s", "6 MB/s"},
                {shownDate(1), "5 MB/s", "2 MB/s", "7 MB/s"},
                {shownDate(2), "7 MB/s", "10 MB/s", "17 MB/s"}};
        for (int i = 0; i < expected.length; i++) {
            ActTest.UsageRow row = (ActTest.UsageRow) rows.getItem(i);
            assertEquals(expected[i][0], row.date);
            assertEquals(expected[i][1], row.mobile);
            assertEquals(expected[i][2], row.wifi);
            assertEquals(expected[i][3], row.total);
        }
        // The stored days alone: 7 + 10 + 5 + 2 = 24 MB; today is not included.
        assertEquals(24f * MB, main.getFloat("last30all", 0), 0f);
        assertEquals(2, main.getInt("number_of_days", 0));
    }

    @Test
    public void connectivityChangeAddsTheTrafficSinceTheSnapshot() {
        main.edit().putLong("today1", MB).putLong("received1", MB).putLong("today2", MB).putLong("received2", 5L * MB).commit();
        // Mobile is 2 + 1 = 3 MB, 2 MB above received1, so today1 and received1 both grow by 2 MB
        // to 3 MB.
        counters(2 * MB, MB, 6 * MB, 2 * MB);
        broadcast("android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(3L * MB, main.getLong("today1", 0));
        assertEquals(3L * MB, main.getLong("received1", 0));
        // The Wi-Fi counter (8 MB in all less 3 MB mobile) stands at the snapshot: nothing to add.
        assertEquals(MB, main.getLong("today2", 0));

        // Unsupported mobile counters count as 0, so Wi-Fi is 7 + 2 = 9 MB. That is 4 MB over the
        // 5 MB snapshot, giving today2 1 + 4 = 5 MB.
        counters(-1, -1, 7 * MB, 2 * MB);
        broadcast("android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(5L * MB, main.getLong("today2", 0));
    }

    @Test
    public void bootAfterAShutdownResetsTheSnapshotsRollsTheDateAndArmsTheAlarm() {
        AlarmManager alarms = ism.getSystemService(AlarmManager.class);
        // The date alarm is cancelled first, so the final check can only pass if boot arms it
        // again.
        alarms.cancel(PendingIntent.getBroadcast(ism, 0, new Intent(DATE_CHANGED).setPackage(ism.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT));
        // A 50 MB snapshot is above the 2 MB counter that boot sees. Yesterday is expected to get
        // the full 2 MB, which shows the snapshot was reset to 0 rather than subtracted.
        main.edit().putBoolean("safe_shutdown", true).putLong("received1", 50L * MB).putString("date", daysAgo(1)).commit();
        counters(2 * MB, 0, 2 * MB, 0);
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertFalse(main.getBoolean("safe_shutdown", true));
        assertEquals(2, data.getLong("1" + daysAgo(1), -1));
        assertEquals(0, main.getLong("today1", -1));
        assertEquals(daysAgo(0), main.getString("date", null));
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream()
                .anyMatch(alarm -> DATE_CHANGED.equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
    }
}
