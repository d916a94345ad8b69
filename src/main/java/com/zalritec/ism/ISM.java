/*
 * Application object that owns the app-wide monitoring state. When the process starts, it
 * schedules a repeating wake-up that starts ISMUsageService, opens the usage database and runs a
 * PowerSaveChecker thread. startMonitoring starts and binds ISMService once, guarded by the static
 * serviceRunning flag; stopMonitoring undoes both, also stops ISMUsageService and closes the
 * database. Readers get the service's speed samples through getStats, or through takeSamples
 * paired with markConsumed so each new batch is handed out once. The static instance and flags let
 * receivers and the service reach this state.
 */
package com.zalritec.ism;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zalritec.ism.receiver.AllMainReceiver;
import com.zalritec.ism.traffic.ServiceBindingListener;
import com.zalritec.ism.traffic.PowerSaveChecker;
import com.zalritec.ism.traffic.SpeedSamples;
import com.zalritec.ism.traffic.SpeedService;
import com.zalritec.ism.traffic.UsageDatabase;

import java.lang.reflect.Method;

public class ISM extends Application {

    /**
     * Set in onCreate, which Android runs before any activity, service or receiver of the app is
     * created.
     */
    public static ISM instance;

    /**
     * Null until assigned from outside this class; until then getStats and getStatusText return
     * null.
     */
    public SpeedService dataSource;
    public Thread workerThread;

    /**
     * serviceRunning stops startMonitoring from starting the service twice. stopping is read by
     * ISMService.updateNotification so it stops reposting during shutdown.
     */
    public static boolean serviceRunning;
    public static boolean stopping;

    public static boolean showSubtype;
    public static boolean showIpAddress;
    public static boolean showSsid;

    /**
     * Looked up once by reflection. It stays null where PowerManager has no isScreenOn, and
     * ISMService then skips its screen check.
     */
    public static Method isScreenOnMethod = null;

    private ServiceConnection serviceConnection = null;
    private UsageDatabase speedMonitor;
    private AlarmManager alarmManager;
    /**
     * The newest download sample seen at the last markConsumed; takeSamples compares against it by
     * identity.
     */
    private Integer drawnSample;

    static {
        try {
            isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
        } catch (NoSuchMethodException e) {
        }
    }

    public final void startMonitoring() {
        if (!serviceRunning) {
            Log.e("NS", "1");
            serviceRunning = true;

            Intent intent = new Intent(this, ISMService.class);
            // From API 26 a background app must use startForegroundService, and the service must
            // then call startForeground, which ISMService.onCreate does.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            // A connection kept from an earlier start is not bound a second time.
            if (serviceConnection != null) {
                return;
            }
            serviceConnection = new ServiceBindingListener(this);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Log.e("NS", "2");
        } else {
            Log.e("NS", "3");
        }
    }

    public final SpeedSamples getStats() {
        if (dataSource == null) {
            return null;
        }
        return dataSource.getSpeedSamples();
    }

    /**
     * The service's samples, or null when there are none or none was added since markConsumed.
     */
    public final SpeedSamples takeSamples() {
        SpeedSamples stats = getStats();
        return stats == null || newestSample(stats) == drawnSample ? null : stats;
    }

    /**
     * After this call, takeSamples returns null until the service records another sample. With no
     * service, the mark is cleared.
     */
    public final void markConsumed() {
        drawnSample = newestSample(getStats());
    }

    /**
     * SpeedSamples boxes every sample in a new Integer, so the newest download entry tells one
     * sample from the next even when their values are equal.
     */
    private static Integer newestSample(SpeedSamples stats) {
        return stats == null ? null : stats.getDownloadSamples()[9];
    }

    public final String getStatusText() {
        if (dataSource == null) {
            return null;
        }
        return dataSource.getNetworkName();
    }

    public final void stopMonitoring() {
        // stopping is set before the service is stopped, so a notification update that runs during
        // shutdown does not repost.
        serviceRunning = false;
        stopping = true;
        speedMonitor.close();

        Intent intent = new Intent(this, ISMService.class);
        // Unbinding first lets stopService destroy the service, since a live BIND_AUTO_CREATE
        // binding would keep it running.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        stopService(intent);
        stopService(new Intent(this, ISMUsageService.class));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Starts ISMUsageService right away and then about every 15 minutes of elapsed time,
        // waking the device. The same request code and intent on each launch replace the earlier
        // alarm instead of adding another.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 15 * 60 * 1000, PendingIntent.getService(getApplicationContext(), 0, new Intent(this, ISMUsageService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        this.speedMonitor = UsageDatabase.getInstance(getApplicationContext());
        this.speedMonitor.open();
        // Otherwise only a boot arms the midnight alarm that rolls the day.
        AllMainReceiver.scheduleDateChangeAlarm(this);
        stopping = false;
        // stopping is cleared before the checker thread starts. ISMStartupReceiver may interrupt
        // this thread later.
        this.workerThread = new Thread(new PowerSaveChecker(this));
        this.workerThread.start();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        this.speedMonitor.close();
    }
}
