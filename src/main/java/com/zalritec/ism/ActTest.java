/*
 * Builds a usage table for today and the 29 days before it. onCreate first folds the bytes counted
 * since the last snapshot into running totals for today in the main_sh preferences. It then reads
 * earlier days from data_sh, where each day is a whole count keyed by an interface digit and the
 * date. Rows for today and the past days, plus a leading Total row, go to UsageAdapter, which
 * binds them to recycled list items. The 29-day sum and the count of days with traffic are written
 * back to main_sh.
 */
package com.zalritec.ism;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ActTest extends Activity {
    private TextView textView;
    /**
     * Shared by formatSpeed. The # patterns drop trailing zeros, so 2.0 prints as 2.
     */
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("##.#");
    private static DecimalFormat wholeFormat = new DecimalFormat("##");
    private static DecimalFormat twoDecimalFormat = new DecimalFormat(
            "##.##");
    private ListView listView;

    /**
     * One list row, each column already formatted as text, which UsageAdapter sets unchanged.
     */
    public class UsageRow {
        public String date;
        public String mobile;
        public String wifi;
        public String total;
    }

    /**
     * Picks a unit by size and scales by powers of 1024, though the cut-offs are in thousands. For
     * example, 500 prints as 500 B/s, 1536 as 1.5 KB/s, 204800 as 200 KB/s and 5242880 as 5 MB/s.
     * Values from 1e9 up print in GB/s. The unit always ends in /s, even when the caller passes a
     * byte total.
     */
    private String formatSpeed(float f) {
        StringBuilder result = new StringBuilder();
        if (f < 1.0f /*B/S  */)
            return result.append(oneDecimalFormat.format(f)).append(" ")
                    .append("B/s").toString();
        else if (f < 1000.0f /* B/S*/)
            return result.append(wholeFormat.format(f)).append(" ")
                    .append("B/s").toString();
        else if (f < 100.0f * 1024f /* KB/S           102400.0*/)
            return result.append(twoDecimalFormat.format(f / 1024f)).append(" ")
                    .append("KB/s").toString();
        else if (f < 1000.0f * 1024f /*KB/S         1024000.0*/)
            return result.append(oneDecimalFormat.format(f / 1024f))
                    .append(" ").append("KB/s").toString();
        else if (f < 1000f * 1000f * 1000f /*MB/S      */)
            return result.append(twoDecimalFormat.format(f / 1024f / 1024f))
                    .append(" ").append("MB/s").toString();
        else
            return result
                    .append(twoDecimalFormat.format(f / 1024f / 1024f / 1024f))
                    .append(" ").append("GB/s").toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testt);

        textView = (TextView) findViewById(R.id.textVi);
        textView.setMovementMethod(new ScrollingMovementMethod());
        listView = (ListView) findViewById(R.id.listview);
        // Mode 0 is private. main_sh holds the live snapshots and today's running totals; data_sh
        // holds one stored count per past day and interface.
        SharedPreferences sp_main_sh = this.getSharedPreferences("main_sh", 0);
        SharedPreferences sp_data_sh = this.getSharedPreferences("data_sh", 0);

        /*we do a short part of calculating today needs*/
        SharedPreferences.Editor spe_main_sh = sp_main_sh.edit();
        /*Update today in mobile interface*/

        long newMobileData = TrafficCounter.getMobileBytes();
        // Mobile bytes since the received1 snapshot. A reading below the snapshot, as when device
        // counters restart, adds nothing and just becomes the new baseline. Example: snapshot 5000
        // and reading 7000 add 2000 to today1; a reading of 300 adds 0 and stores 300.
        long difference_mobile = newMobileData
                - sp_main_sh.getLong("received1", 0);
        if (difference_mobile < 0)
            difference_mobile = 0;

        spe_main_sh.putLong("today1",
                sp_main_sh.getLong("today1", 0) + difference_mobile);
        spe_main_sh.putLong("received1", newMobileData);
        /*Update today in wlan interface*/

        long newWlanData = TrafficStats.getTotalRxBytes()
                + TrafficStats.getTotalTxBytes() - newMobileData;
        // Non-mobile traffic is the device's total received plus sent bytes minus the mobile
        // figure. It is booked under interface 2 with the same snapshot-and-clamp rule.
        long difference_wlan = newWlanData - sp_main_sh.getLong("received2", 0);
        if (difference_wlan < 0)
            difference_wlan = 0;

        spe_main_sh.putLong("today2",
                sp_main_sh.getLong("today2", 0) + difference_wlan);
        spe_main_sh.putLong("received2", newWlanData);
        // commit writes synchronously, so the log lines and the today row below read the updated
        // totals.
        spe_main_sh.commit();
        Log.e("2da1", ":" + newMobileData + "=" + difference_mobile + "="
                + sp_main_sh.getLong("today1", 0) + "="
                + sp_main_sh.getLong("received1", 0));
        Log.e("2da2", ":E=" + newWlanData + "=" + difference_wlan + "="
                + sp_main_sh.getLong("today2", 0) + "="
                + sp_main_sh.getLong("received2", 0));
        sp_main_sh.getString("date", "null");
        ArrayList<UsageRow> usageRows = new ArrayList<UsageRow>();
        UsageRow uRow = new UsageRow();

        // Display today
        Calendar now = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // Day of the month on which the usage period starts; it defaults to 1.
        int startingDay = sp_main_sh.getInt("startingDay", 1);
        long mobileSum = 0;
        long wifiSum = 0;
        long totalSum = 0;
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.US);
        // Today's row uses the live totals, which are already in bytes, while past days below are
        // scaled up from stored counts.
        uRow.date = "" + formatter.format(now.getTime());
        uRow.mobile = "" + formatSpeed(sp_main_sh.getLong("today1", 0));
        uRow.wifi = "" + formatSpeed(sp_main_sh.getLong("today2", 0));
        uRow.total = ""
                + formatSpeed(sp_main_sh.getLong("today2", 0) + sp_main_sh.getLong("today1", 0));

        // update
        mobileSum = mobileSum + sp_main_sh.getLong("today1", 0);
        wifiSum = wifiSum + sp_main_sh.getLong("today2", 0);
        totalSum = totalSum + sp_main_sh.getLong("today1", 0) + sp_main_sh.getLong("today2", 0);

        Log.e("today", mobileSum + "=" + wifiSum + "=" + totalSum);
        Log.e("today", uRow.mobile + "=" + uRow.wifi + "=" + uRow.total);

        usageRows.add(uRow);
        // Dispalaying the 30 days Info
        if (now.get(Calendar.DATE) < startingDay) {
            // Before this month's start day, the period began last month. If last month has too
            // few days, the period starts on the 1st of this month instead. Example: on 10 March
            // with startingDay 31, February is too short, so the start becomes 1 March.
            startDate.add(Calendar.MONTH, -1);
            if (startingDay > startDate.getActualMaximum(Calendar.DATE)) {
                startingDay = 1;
                startDate.add(Calendar.MONTH, 1);
            }
        }
        // Only the day of month changes, so startDate keeps the current time of day.
        startDate.set(Calendar.DATE, startingDay);
        // Whole days since the period start. startDate was created just after now, so its millis
        // can be a few ms later. The 1500 ms slack stops that from rounding a full day down.
        // Example: start 1 March and now 10 March give 9.
        int avgDay1 = (int) ((now.getTimeInMillis() + 1500 - startDate
                .getTimeInMillis()) / 86400000);
        int nonZeroDays = 0;
        int remainingDays = avgDay1;
        int remainingDays1 = 6;
        long sumData = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // Walks back one day per pass, from yesterday to 29 days ago, so rows are appended newest
        // first.
        for (int i = 0; i < 29; i++) {
            now.add(Calendar.DATE, -1);
            String disp = "" + dateFormat.format(now.getTime());
            uRow = new UsageRow();
            String date1 = formatter.format(now.getTime());
            uRow.date = "" + formatter.format(now.getTime());
            // 1 for mobile
            float dayBytes = sp_data_sh.getLong("1" + disp, 0) * 1048576;
            date1 += " Mob= " + formatSpeed(dayBytes);
            uRow.mobile = ""
                    + formatSpeed(dayBytes);
            ;
            mobileSum = mobileSum + (long) dayBytes;
            // 2 for Wlan
            dayBytes = sp_data_sh.getLong("2" + disp, 0) * 1048576;
            date1 += "Wifi " + formatSpeed(dayBytes);
            uRow.wifi = ""
                    + formatSpeed(dayBytes);
            ;
            wifiSum = wifiSum + (long) dayBytes;
            // The day total reuses dayBytes: the non-mobile bytes plus the mobile count, read
            // again and scaled.
            dayBytes = (long) dayBytes + sp_data_sh.getLong("1" + disp, 0) * 1048576;
            date1 += "Total " + formatSpeed(dayBytes);
            uRow.total = "" + formatSpeed(dayBytes);
            totalSum = totalSum + (long) dayBytes;
            // Counts days with any traffic at all, mobile or not.
            if (dayBytes > 0) {
                nonZeroDays++;
            }

            // sumData covers only the 29 past days, while totalSum also includes today.
            sumData = sumData + (long) dayBytes;
            remainingDays1 = remainingDays1 - 1;
            remainingDays = remainingDays - 1;
            Log.e("disp", sp_data_sh.getLong("1" + disp, 0)*1048576  + "==" + sp_data_sh.getLong("2" + disp, 0)*1048576 + "==" + ((sp_data_sh.getLong("1" + disp, 0) + sp_data_sh.getLong("2" + disp, 0))*1048576));
            usageRows.add(uRow);
        }
        uRow = new UsageRow();

        uRow.mobile = ""
                + formatSpeed(mobileSum);
        ;
        uRow.wifi = ""
                + formatSpeed(wifiSum);
        ;
        uRow.total = ""
                + formatSpeed(totalSum);
        ;
        uRow.date = "Total";
        Log.e("disp", mobileSum +"==" +wifiSum + "=="+totalSum);
        // The Total row goes first, so the list reads Total, today, then the past days backwards:
        // 31 rows in all.
        usageRows.add(0, uRow);
        // The long sum widens to float when stored. number_of_days is the count of past days that
        // had traffic.
        sp_main_sh.edit().putFloat("last30all", sumData)
                .putInt("number_of_days", nonZeroDays).commit();

        now.add(Calendar.DATE, 29);

        /**
         * Now our custom list
         */
        UsageAdapter usageAdapter = new UsageAdapter(this, usageRows);
        listView.setAdapter(usageAdapter);
    }

    /**
     * Serves the prepared rows to the list, using each row's position as its id.
     */
    private class UsageAdapter extends BaseAdapter {
        private ArrayList<UsageRow> rows;
        private Context context;

        private class ViewHolder {
            TextView date;
            TextView mobileData;
            TextView wifiData;
            TextView total;
        }

        public UsageAdapter(Context context, ArrayList<UsageRow> rows) {
            this.context = context;
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UsageRow row = rows.get(position);
            ViewHolder holder;
            // A new item is inflated only when the list has no view to recycle. Its four TextViews
            // are looked up once and kept in the view's tag, so recycled views skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_data_used, null);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.mobileData = (TextView) convertView.findViewById(R.id.mobileData);
                holder.wifiData = (TextView) convertView.findViewById(R.id.wifiData);
                holder.total = (TextView) convertView.findViewById(R.id.total);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.date.setText(row.date);
            holder.mobileData.setText(row.mobile);
            holder.wifiData.setText(row.wifi);
            holder.total.setText(row.total);
            return convertView;
        }

    }

}
