/*
 * SQLiteOpenHelper for the UsageReadings database at schema version 1. It creates the usage table
 * with columns start, end, interface, bytes and type. On upgrade, it drops the table and recreates
 * it, losing every stored row.
 */
package com.zalritec.ism.traffic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class UsageDatabaseHelper extends SQLiteOpenHelper {
    UsageDatabaseHelper(com.zalritec.ism.traffic.UsageDatabase usageDatabase, Context context) {
        super(context, "UsageReadings", null, 1);
    }

    public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("create table usage (start integer, end integer, interface text, bytes integer, type integer);");
    }

    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.w(this.toString(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + "usage");
        this.onCreate(database);
    }
}
