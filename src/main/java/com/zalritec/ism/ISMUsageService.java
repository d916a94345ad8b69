/*
 * Each start takes the time of the previous run from main_sh and each interface's receive and send
 * counters from InterfaceUsage. It inserts one usage row per interface and direction, covering the
 * span from that time to now. It then saves the new counters and time as the snapshots for the
 * next run and stops. The two record calls and the single commit share one editor, so the
 * snapshots and the time are written together.
 */
package com.zalritec.ism;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zalritec.ism.traffic.InterfaceUsage;
import com.zalritec.ism.traffic.UsageDatabase;

import java.util.Map;

/**
 * Records, per interface, the bytes moved since its previous run into the usage table, then stops
 * itself. The counters of each run are kept in main_sh as the snapshots for the next one.
 */
public class ISMUsageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("main_sh", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Seconds, the unit queryUsage compares; the first run covers no time span.
        long end = System.currentTimeMillis() / 1000L;
        // The previous run's end becomes this run's start, so consecutive rows cover time without
        // gaps or overlap.
        long start = prefs.getLong("usage_time", end);
        // stopMonitoring may have closed the database.
        UsageDatabase database = UsageDatabase.getInstance(getApplicationContext()).open();
        // Type 1 is download and type 0 upload.
        record(database, prefs, editor, InterfaceUsage.rxBytesByInterface(), "usage_rx_", 1, start, end);
        record(database, prefs, editor, InterfaceUsage.txBytesByInterface(), "usage_tx_", 0, start, end);
        // The commit comes only after both directions are recorded. If a run fails before it, the
        // old snapshots and time stay and the next run measures from them.
        editor.putLong("usage_time", end).commit();
        stopSelf(startId);
        // If the process is killed, the system does not recreate the service until the next start
        // command.
        return START_NOT_STICKY;
    }

    private static void record(UsageDatabase database, SharedPreferences prefs, SharedPreferences.Editor editor,
                               Map<String, Long> counters, String key, int type, long start, long end) {
        for (Map.Entry<String, Long> counter : counters.entrySet()) {
            // A missing snapshot is 0; a counter below its snapshot, as after a reboot, counts as 0.
            long bytes = counter.getValue() - prefs.getLong(key + counter.getKey(), 0);
            // With a snapshot of 500 and a counter of 800, 300 is inserted. With a counter of 100
            // after a reboot, 100 - 500 = -400 and 0 is inserted.
            database.insertUsage(start, end, counter.getKey(), bytes < 0 ? 0 : bytes, type);
            // The snapshot is replaced even when the delta was clamped, so after a reboot the next
            // run measures from the restarted counter.
            editor.putLong(key + counter.getKey(), counter.getValue());
        }
    }
}
