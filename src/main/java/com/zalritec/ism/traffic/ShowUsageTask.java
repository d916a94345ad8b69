/*
 * Starts the usage-recording service and builds a text report of today's and this month's traffic
 * from the usage database. It stores the report on the activity and dismisses any progress dialog.
 * It then posts the activity's report callback to its handler so the text is shown on the UI
 * thread.
 */
package com.zalritec.ism.traffic;

import android.content.Intent;
import android.text.format.Time;

import com.zalritec.ism.ISMUsageActivity;
import com.zalritec.ism.ISMUsageService;
import com.zalritec.ism.R;

public final class ShowUsageTask implements Runnable {
    private ISMUsageActivity activity;

    public ShowUsageTask(ISMUsageActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.startService(new Intent(this.activity.getApplicationContext(), ISMUsageService.class));
        UsageDatabase usageDatabase = UsageDatabase.getInstance(this.activity.getApplicationContext());
        Time todayStart = new Time();
        todayStart.setToNow();
        todayStart.minute = 0;
        todayStart.second = 0;
        todayStart.hour = 0;
        Time todayEnd = new Time(todayStart);
        // Adding a day and normalizing handles month ends; for example, midnight on the 31st
        // becomes midnight on the 1st of the next month.
        ++todayEnd.monthDay;
        todayEnd.normalize(false);
        // Time gives milliseconds and queryUsage is passed seconds, hence the division by 1000.
        this.activity.reportText = "Today:\n" + usageDatabase.queryUsage(todayStart.toMillis(false) / 1000L, todayEnd.toMillis(false) / 1000L);
        Time monthStart = new Time();
        monthStart.setToNow();
        monthStart.minute = 0;
        monthStart.second = 0;
        monthStart.hour = 0;
        monthStart.monthDay = 1;
        Time monthEnd = new Time(monthStart);
        // Normalizing turns month 11 plus one into January of the next year.
        ++monthEnd.month;
        monthEnd.normalize(false);
        this.activity.reportText += "\n\nThis month:\n" + usageDatabase.queryUsage(monthStart.toMillis(false) / 1000L, monthEnd.toMillis(false) / 1000L);
        this.activity.reportText += "\n\n\n";
        this.activity.reportText += this.activity.getApplicationContext().getResources().getString(R.string.app_name);
        // The dialog may be null if the activity never showed one.
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
        }

        this.activity.handler.post(this.activity.reportCallback);
    }
}
