/*
 * Keeps running daily traffic totals in shared preferences by reacting to network, date, boot and
 * shutdown broadcasts. Each network event adds the bytes seen since the last snapshot to today's
 * totals. Slot 1 holds the TrafficCounter.getMobileBytes count and slot 2 holds the device total
 * minus it. On the date alarm or a clock change, the day's totals are archived in MB under the
 * previous date in a second preferences file, the month-to-date mobile sum is recomputed and the
 * next alarm is set. Boot resets or reseeds the snapshots and then sends the date broadcast
 * itself.
 */
package com.zalritec.ism.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import com.zalritec.ism.TrafficCounter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AllMainReceiver extends BroadcastReceiver
{
	/**
	 * Sets a one-shot RTC_WAKEUP alarm for two seconds after the coming local midnight; the same
	 * action and request code give the same PendingIntent, so the cancel removes any earlier alarm
	 * for it.
	 */
	public static void scheduleDateChangeAlarm(final Context context) {
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.lats.ACTION_DATE_CHANGED");
        intent.setPackage(context.getPackageName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        mgr.cancel(pendingIntent);

        // For example, a call at 15:00 leaves calendar at 00:00 today, so the alarm fires at
        // 00:00:02 tomorrow.
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY + (2L * 1000), pendingIntent);
    }
	
	/**
	 * Adds the bytes counted since the stored snapshot to today's total, then saves the current
	 * counter as the new snapshot. With received1 5000, c1 8000 and today1 100, today1 becomes
	 * 3100 and received1 8000. With c1 2000 the delta clamps to 0, today1 stays 100 and later
	 * deltas count from 2000.
	 */
	public void recordTrafficUsage(SharedPreferences prefs)
	{
        Log.e("prev1",":="+prefs.getLong("today1", 0)+"="+prefs.getLong("received1", 0));
        Log.e("prev2",":="+prefs.getLong("today2", 0)+"="+prefs.getLong("received2", 0));
        //c(network-usage deteccion)
		SharedPreferences.Editor editor=prefs.edit();
        long c1=TrafficCounter.getMobileBytes();
        Log.e("c1",""+c1);
        long todaypored=c1-prefs.getLong("received1", 0);
        todaypored=todaypored<0?0:todaypored;
        editor.putLong("today1", todaypored+prefs.getLong("today1", 0));
        editor.putLong("received1",c1);

        // Slot 2 is all device Rx plus Tx minus the mobile count.
        long c2=TrafficStats.getTotalRxBytes()+TrafficStats.getTotalTxBytes()-c1;
        todaypored=c2-prefs.getLong("received2", 0);
        todaypored=todaypored<0?0:todaypored;
        editor.putLong("today2", todaypored+prefs.getLong("today2", 0));
        editor.putLong("received2",c2);
        // commit writes synchronously, so later reads in the same broadcast see these values.
        editor.commit();
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
Log.e("Receiver","Invoked");
        // main_sh holds running totals and snapshots; data_sh holds the per-day archive keyed by
        // slot digit plus date string.
        SharedPreferences prefs=context.getSharedPreferences("main_sh",0);
        SharedPreferences datapref=context.getSharedPreferences("data_sh",0);
		// Every network branch ends in recordTrafficUsage whatever the state, so totals are
		// brought up to date on each change; only the log text differs.
		if(intent.getAction().equals("android.net.wifi.supplicant.CONNECTION_CHANGE"))
		{Log.e("p","CONNECTION_CHANGE");
            if(intent.getBooleanExtra("connected",false))
            {recordTrafficUsage(prefs);Log.e("Supplicant","connected");}
            else {Log.e("Supplicant","disconnected");
            recordTrafficUsage(prefs);}
		}
		else if(intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED"))
		{Log.e("p","STATE_CHANGE");
			ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
			// Records only when the active network is connected Wi-Fi, or when there is no active
			// Wi-Fi network at all.
			if(activeNetwork != null && activeNetwork.getType()==ConnectivityManager.TYPE_WIFI)
			{
				if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI)
					if(activeNetwork.getState().equals(NetworkInfo.State.CONNECTED))
						{recordTrafficUsage(prefs);Log.e("WifiState","Wifi Connected");}
			}
            else {Log.e("WifiState","Wifi Disconnecte");recordTrafficUsage(prefs);}
		}
		else if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
		{
			Log.e("p","CONNECTIVITY_CHANGE");
			ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
			if(activeNetwork == null)
			{recordTrafficUsage(prefs);Log.e("CONNECTIVITY_CHANGE","null");}
			else if(activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE)
			{recordTrafficUsage(prefs);Log.e("CONNECTIVITY_CHANGE","mobile");}
			else if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI)
			{recordTrafficUsage(prefs);Log.e("CONNECTIVITY_CHANGE","wifi");}
		}
		else if(intent.getAction().equals("com.lats.ACTION_DATE_CHANGED") || intent.getAction().equals("android.intent.action.TIME_SET")) 
		{
			SimpleDateFormat sdf= new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			// fall back to the default locale if the US format gives an unexpected result
			if(!sdf.format(new Date(1415448221926L)).equals("08-11-2014"))
				sdf=new SimpleDateFormat("dd-MM-yyyy");
			// The "null" default makes the first run count as a date change, archiving under the
			// keys "1null" and "2null".
			String prevdate=prefs.getString("date","null");
			SharedPreferences.Editor datae=datapref.edit();
			SharedPreferences.Editor edit=prefs.edit();
			String date=sdf.format(Calendar.getInstance().getTime());
			// A repeat on the same day, such as a TIME_SET, skips archiving but still recomputes
			// the month sum and reschedules.
			if(!prevdate.equals(date)){
                edit.putString("date", date);Log.e("date","chng ="+prevdate+" ="+date);
				long c1=TrafficCounter.getMobileBytes();
                long todaypored=c1-prefs.getLong("received1", 0);
		        todaypored=todaypored<0?0:todaypored;
		        edit.putLong("today1", todaypored+prefs.getLong("today1", 0));
		        edit.putLong("received1",c1);

		        long c2=TrafficStats.getTotalRxBytes()+TrafficStats.getTotalTxBytes()-c1;
                todaypored=c2-prefs.getLong("received2", 0);
		        todaypored=todaypored<0?0:todaypored;
		        edit.putLong("today2", todaypored+prefs.getLong("today2", 0));
		        edit.putLong("received2",c2);
                edit.commit();
                // Stores the previous day's total with the delta above, in whole MB. For example,
                // 1572864 bytes stores 1. The new day starts from 0.
                datae.putLong(String.valueOf(1)+prevdate, prefs.getLong("today1", 0)/1048576L);
                datae.putLong(String.valueOf(2)+prevdate, prefs.getLong("today2", 0)/1048576L);
                // These zeros sit in edit and reach storage with the commit after the month sum.
                edit.putLong("today1", 0).putLong("today2", 0);
			}
            // Committed before the month sum below, which reads the day just stored.
            datae.commit();
            Calendar now = Calendar.getInstance();
        Calendar monthstart = Calendar.getInstance();
        int startingday=prefs.getInt("startingDay", 1);
        // If today falls before the starting day, the period began last month. With startingDay 25
        // on 10 March, monthstart becomes 25 February; with startingDay 31, February has no day
        // 31, so the period starts on 1 March instead.
        if ((int) now.get(Calendar.DATE) < startingday)
        {//month has began already long ago(already in next month) so minus month and set date only
                monthstart.add(Calendar.MONTH, -1);
                if (startingday > monthstart.getActualMaximum(Calendar.DATE))
                        {monthstart.add(Calendar.MONTH, +1);startingday=1;}
        }
        monthstart.set(Calendar.DATE,startingday);
        // monthstart keeps the current time of day, so the span is whole days; the 1500 ms margin
        // covers the gap between the two getInstance calls. From 25 February to 10 March in a
        // non-leap year this gives 13.
        int daysi=(int)((now.getTimeInMillis()+1500-monthstart.getTimeInMillis())/86400000);
        long thMonthUsed=0L;
        // Walks back from yesterday over daysi days, summing archived slot-1 MB; today is left out
        // because it is not archived yet, and on the starting day the sum is 0.
        while (daysi > 0)
        {// sum the stored mobile usage of each day since the month start
            now.add(Calendar.DATE,-1);
            thMonthUsed+=datapref.getLong("1"+sdf.format(now.getTime()),0);
            daysi--;
        }
        edit.putLong("thismonthmob", thMonthUsed);
        edit.commit();
                        Log.e("2da1",":"+prefs.getLong("today1", 0)+"="+prefs.getLong("received1", 0));
        Log.e("2da2",":E="+prefs.getLong("today2", 0)+"="+prefs.getLong("received2", 0));
            scheduleDateChangeAlarm(context);
		}
		else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON"))
		{
            SharedPreferences.Editor editor=prefs.edit();
			// When safe_shutdown is set, the snapshots are zeroed so the next delta counts all
			// bytes since boot. Otherwise they are set to the current counters, so traffic before
			// this point is not added.
			boolean reboot=prefs.getBoolean("safe_shutdown", false);
            if(reboot)
            {
                // On an SDK level change at 21 or above, the interface keys and UseBold are reset
                // and the new level is stored.
                if(prefs.getInt("droid_ver",0)!=android.os.Build.VERSION.SDK_INT&&
                   Build.VERSION.SDK_INT>=21)
                {
                    prefs.edit().putInt("wifi_interface",0)
                                .putInt("mob_interface",0)
                                .putInt("droid_ver",Build.VERSION.SDK_INT).commit();
                    prefs.edit().putBoolean("UseBold", false).commit();
                }
                editor.putLong("received1", 0);
			    editor.putLong("received2", 0);
                editor.putBoolean("safe_shutdown",false);
            }
			else
            {
				// Slot 2 is seeded from the TrafficCounter non-mobile Rx and Tx here, not from
				// total minus mobile.
				editor.putLong("received2", TrafficCounter.getNonMobileRxBytes()+TrafficCounter.getNonMobileTxBytes());//c2
                editor.putLong("received1",TrafficCounter.getMobileBytes());//c1
            }
			editor.commit();
			// Sends the date action at once, so a date that moved while the device was off is
			// archived now and the alarm is set again.
			Intent new_intent=new Intent("com.lats.ACTION_DATE_CHANGED");
			new_intent.setPackage(context.getPackageName());
			context.sendBroadcast(new_intent);
			scheduleDateChangeAlarm(context);
		}
		else if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)||intent.getAction().equals("android.intent.action.QUICKBOOT_POWEROFF"))
		{
            // Adds the traffic since the last snapshot to today's totals before the device powers
            // off.
            recordTrafficUsage(prefs);
		}
	}
}
