/*
 * Lazily created single instance wrapping a SQLite usage table. Each row records the bytes moved
 * on one interface over a start-end interval, plus a type flag. insertUsage writes rows, and
 * queryUsage opens the database if needed and sums bytes per interface. It counts type 1 as
 * download and type 0 as upload and merges both into one UsageReport. close releases the helper
 * and drops the handle.
 */
package com.zalritec.ism.traffic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class UsageDatabase {
    private static UsageDatabase instance;
    private SQLiteDatabase database;

    private UsageDatabaseHelper helper;

    private UsageDatabase(Context context) {
        this.helper = new UsageDatabaseHelper(this, context);
    }

    /**
     * Not synchronized; once the instance exists, later context arguments are ignored.
     */
    public static UsageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new UsageDatabase(context);
        }
        return instance;
    }

    /**
     * Requires open() since construction or the last close, because database is otherwise null.
     */
    public final long insertUsage(long start, long end, String interfaceName, long bytes, int type) {
        ContentValues values = new ContentValues();
        values.put("start", Long.valueOf(start));
        values.put("end", Long.valueOf(end));
        values.put("interface", interfaceName);
        values.put("bytes", Long.valueOf(bytes));
        values.put("type", Integer.valueOf(type));
        return this.database.insert("usage", null, values);
    }

    UsageReport queryUsage(long start, long end) {
        // Widens the end bound by 30: with start 0 and end 86400, a row ending at 86430 still
        // counts.
        long rangeEnd = end + 30;
        if (this.database == null) {
            open();
        }
        Cursor cursor = this.database.rawQuery("SELECT interface, SUM(bytes) FROM usage WHERE start >= " + start + " AND end <=" + rangeEnd + " AND type=" + 1 + " GROUP BY interface", null);
        UsageReport report = new UsageReport();
        while (cursor.moveToNext()) {
            String interfaceName = cursor.getString(0);
            long bytes = cursor.getLong(1);
            // An interface seen only in the upload pass keeps 0 download, and one seen only in the
            // download pass keeps 0 upload.
            if (report.usageByInterface.containsKey(interfaceName)) {
                report.usageByInterface.get(interfaceName).downloadBytes = bytes;
            } else {
                report.usageByInterface.put(interfaceName, new InterfaceUsage(report, interfaceName, Long.valueOf(0), bytes));
            }
        }

        cursor.close();
        cursor = this.database.rawQuery("SELECT interface, SUM(bytes) FROM usage WHERE start >= " + start + " AND end <=" + rangeEnd + " AND type=" + 0 + " GROUP BY interface", null);
        while (cursor.moveToNext()) {
            String interfaceName = cursor.getString(0);
            long bytes = cursor.getLong(1);
            if (report.usageByInterface.containsKey(interfaceName)) {
                report.usageByInterface.get(interfaceName).uploadBytes = bytes;
            } else {
                report.usageByInterface.put(interfaceName, new InterfaceUsage(report, interfaceName, Long.valueOf(bytes), Long.valueOf(0)));
            }
        }

        cursor.close();
        return report;
    }

    public final UsageDatabase open() {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    public final void close() {
        this.helper.close();
        this.database = null;
    }
}
