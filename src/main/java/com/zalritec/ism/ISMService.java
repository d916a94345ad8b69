/*
 * Foreground service that measures network speed. startSampling records the device's received and
 * sent byte totals and starts a once-a-second Timer running NetworkUpdateTask, which is given this
 * service. updateSpeed takes newer totals and the elapsed milliseconds, turns them into download
 * and upload rates, picks a numbered icon, reposts the ongoing notification and appends both rates
 * to the SpeedSamples. Sampling begins only when the reflective isScreenOn check does not report
 * the screen off; otherwise the service stops itself. As a SpeedController, start schedules
 * KillNotifyTask after a delay and stop resumes sampling.
 */
package com.zalritec.ism;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalritec.ism.receiver.AllMainReceiver;
import com.zalritec.ism.traffic.InterfaceUsage;
import com.zalritec.ism.traffic.KillNotifyTask;
import com.zalritec.ism.traffic.LocalSpeedBinder;
import com.zalritec.ism.traffic.NetworkUpdateTask;
import com.zalritec.ism.traffic.NotificationHelper;
import com.zalritec.ism.traffic.SpeedController;
import com.zalritec.ism.traffic.SpeedFormatter;
import com.zalritec.ism.traffic.SpeedSamples;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;

public class ISMService
        extends Service
        implements SpeedController {
    /**
     * Parameter lists used to look up startForeground(int, Notification) and the boolean-taking
     * stopForeground and setForeground by reflection.
     */
    private static final Class[] startForegroundSignature = {Integer.TYPE, Notification.class};
    private static final Class[] booleanSignature = {Boolean.TYPE};
    /**
     * Every notify, cancel and startForeground call here uses this id, so the speed notification
     * is one entry that each update replaces.
     */
    public static int notificationId = 8984;

    /**
     * Argument arrays reused for each reflective call; they are filled just before invoke.
     */
    private Object[] booleanArgs;
    private NotificationManager notificationManager;

    public ConnectivityManager connectivityManager;
    private Intent contentIntent;
    private Method setForegroundMethod;
    private Method stopForegroundMethod;
    private Method startForegroundMethod;
    private AllMainReceiver mainReceiver;
    private ISM application;
    private Timer pollTimer;
    private ScreenStateReceiver screenReceiver;

    /**
     * True from startSampling until resetState. It stops a second poll timer from being created
     * and allows updateNotification to post.
     */
    public static boolean running = false;


    /**
     * Byte totals at the previous sample, used as the baseline for the next rate.
     */
    private long lastRxBytes;
    private long lastTxBytes;

    private long startTime;

    public String carrierName;
    private Notification notification;
    private Object[] foregroundArgs;

    private Object[] stopArgs;
    private Timer delayTimer;
    public SpeedSamples stats;
    private int pollCount;
    public long lastUpdateTime;
    private LocalSpeedBinder binder;

    private NotificationCompat.Builder notificationBuilder;
    public int ipAddress;


    /**
     * The binder and argument arrays are made here so onBind and onCreate can use them directly.
     * lastUpdateTime starts at construction time.
     */
    public ISMService() {
        this.pollCount = 0;

        this.startTime = System.currentTimeMillis();
        this.binder = new LocalSpeedBinder(this);
        this.lastUpdateTime = this.startTime;
        this.ipAddress = -1;
        this.booleanArgs = new Object[1];
        this.foregroundArgs = new Object[2];

        this.stopArgs = new Object[1];
    }

    /**
     * With the notifications preference on (default true), reposts the current notification under
     * the same lock as onDestroy, and only while sampling runs and the app is not stopping. With
     * it off, removes the notification.
     */
    public static void updateNotification(ISMService speed) {

        if (PreferenceManager.getDefaultSharedPreferences(speed.getBaseContext()).getBoolean("notifications", true)) {
            synchronized (speed) {
                if ((running) && (!ISM.stopping)) {
                    speed.notificationManager.notify(notificationId, speed.notification);
                }
                return;
            }
        }

        speed.notificationManager.cancel(notificationId);
    }

    /**
     * Logs and swallows failures thrown by the invoked method and access errors, so the service
     * keeps running.
     */
    private void invokeSafely(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Log.e("ISMService.invokeSafely()", "InvocationTargetException ");
        } catch (IllegalAccessException e) {
            Log.e("ISMService.invokeSafely()", "IllegalAccessException ");
        }
    }

    private void startSampling() {
        // When the screen is reported off, the service stops itself instead of sampling. If the
        // check itself throws, sampling goes ahead.
        if (ISM.isScreenOnMethod != null) {

            try {
                if (!((Boolean) ISM.isScreenOnMethod.invoke(getSystemService(POWER_SERVICE))).booleanValue()) {
                    stopSelf();
                    return;
                }
            } catch (Exception e) {
                Log.e("ISMService.startSampling()", "Exception");
            }
        }

        // Only the first call takes a baseline and starts the timer; repeated start commands while
        // running do nothing. The first tick runs at once, then every 1000 ms.
        if (!running) {
            running = true;
            this.lastRxBytes = InterfaceUsage.totalRxBytes();
            this.lastTxBytes = InterfaceUsage.totalTxBytes();

            this.pollTimer = new Timer();
            this.pollTimer.schedule(new NetworkUpdateTask(this), 0L, 1000L);
        }
    }

    /**
     * Stops the poll timer and swaps in an empty SpeedSamples, so the history is dropped and a
     * later startSampling begins afresh.
     */
    public final void resetState() {
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
        }

        running = false;
        this.stats = new SpeedSamples();
    }

    public final void showNotification(int icon, String text) {
        // Does nothing until onCreate has built the builder. carrierName becomes the title and may
        // be null until something sets it.
        if (this.notificationBuilder != null) {
            this.notificationBuilder.setOngoing(true);
            this.notificationBuilder.setContentText(text);
            this.notificationBuilder.setContentTitle(this.carrierName);
            this.notificationBuilder.setSmallIcon(icon);
            this.notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), icon));
            // When Hide_Lock_Screen_Notification in main_sh is on, the notification is hidden on a
            // secure lock screen; otherwise it shows in full there.
            if (getSharedPreferences("main_sh", MODE_PRIVATE).getBoolean("Hide_Lock_Screen_Notification", false)) {
                this.notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            } else {
                this.notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            this.notification = this.notificationBuilder.build();
            this.notificationManager.notify(notificationId, this.notification);
            // Calling startForeground with the rebuilt notification keeps the service in the
            // foreground showing the latest text.
            startForeground(notificationId, this.notification);
        }
    }


    public final void updateSpeed(long rxBytes, long txBytes, long timeSliceMs) {
        // The rate is 1024 times the byte change per millisecond. Example: 51200 new bytes over
        // 1000 ms give 1024 × 51.2 = 52428.
        long downloadSpeed = (long) (1024.0D * ((rxBytes - this.lastRxBytes) * 1.0D / timeSliceMs));
        long uploadSpeed = (long) (1024.0D * ((txBytes - this.lastTxBytes) * 1.0D / timeSliceMs));

        // A drop in the totals, as when counters restart, would give a negative rate, so the rate
        // is shown as 0.
        if (downloadSpeed < 0L) {
            downloadSpeed = 0L;
        }
        if (uploadSpeed < 0L) {
            uploadSpeed = 0L;
        }
        // The icon name encodes the download speed. Below 1024 it is eskb000. Up to 1023999 it is
        // eskb plus whole units of 1024, and up to 1048575 it is esmb010. Up to 10485759 it is
        // esmb plus tenths of 1048576, up to 209715200 it is esmb plus whole units of 1048576, and
        // above that it is esmb291. Examples: 52428 gives eskb051, 2000000 gives esmb019 and
        // 52428800 gives esmb050.
        String iconName = "eskb000";
        if (downloadSpeed < 1024L) {
            int iconNumber = (int) (downloadSpeed / 1024L) * 10;
            iconName = "eskb" + String.format("%03d", iconNumber);
        } else if ((downloadSpeed >= 1024L) && ((downloadSpeed < 1048576))) {
            int iconNumber = (int) (downloadSpeed / 1024);
            if (iconNumber > 999) {
                iconName = "esmb010";
            } else {
                iconName = "eskb" + String.format("%03d", iconNumber);
            }
        } else if ((downloadSpeed >= 1048576) && ((downloadSpeed < 10485760))) {
            int iconNumber = (int) (downloadSpeed / 104857.6);
            iconName = "esmb" + String.format("%03d", iconNumber);
        } else if ((downloadSpeed >= 10485760) && ((downloadSpeed <= 209715200))) {
            int iconNumber = (int) (downloadSpeed / 1048576L);
            iconName = "esmb" + String.format("%03d", iconNumber);
        } else if (downloadSpeed > 209715200) {
            iconName = "esmb291";
        }
        // getIdentifier looks up the drawable by name and returns 0 when none has that name.
        int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
        notification.icon = R.drawable.eskb000;
        showNotification(resId, "Down: " + SpeedFormatter.formatSpeed(downloadSpeed) + " Up: " + SpeedFormatter.formatSpeed(uploadSpeed));
        // Both rates are appended under the stats lock and narrowed to int.
        synchronized (this.stats) {
            this.stats.addDownloadSample((int) downloadSpeed);
            this.stats.addUploadSample((int) uploadSpeed);
        }

        // The new totals become the baseline only after the rates have been derived from the old
        // ones.
        this.lastRxBytes = rxBytes;
        this.lastTxBytes = txBytes;
    }

    @Override
    public final void start() {
        // Runs KillNotifyTask once after 10 seconds unless stop() cancels it first. A later call
        // cancels the earlier timer.
        if (this.delayTimer != null) {
            this.delayTimer.cancel();
        }
        this.delayTimer = new Timer();
        this.delayTimer.schedule(new KillNotifyTask(this), 10000L);
    }

    @Override
    public final void stop() {
        // Resumes sampling, which may stop the service instead when the screen is off, and cancels
        // any pending KillNotifyTask.
        startSampling();

        if (this.delayTimer != null) {
            this.delayTimer.cancel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        // application is set only further down, so a second onCreate on the same instance stops
        // the service instead of registering the receivers twice.
        if (this.application != null) {
            stopSelf();
            return;
        }
        Log.e("Sharedpref", "Not Reset=" + 7);

        this.application = ((ISM) getApplication());
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The screen receiver is a shared instance, and addService below registers this service
        // with it; onDestroy undoes both.
        screenReceiver = ScreenStateReceiver.getInstance();
        registerReceiver(this.screenReceiver, screenFilter);
        mainReceiver = new AllMainReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mainReceiver, connectivityFilter);
        ScreenStateReceiver.addService(this);
        this.notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        try {
            // If either lookup fails, both are cleared, so onDestroy falls back to cancel plus
            // setForeground.
            startForegroundMethod = getClass().getMethod("startForeground",
                    ISMService.startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground",
                    ISMService.booleanSignature);
        } catch (NoSuchMethodException e) {
            Log.e("ISMService.onCreate", "startForeground failed");
            stopForegroundMethod = null;
            startForegroundMethod = null;
        }

        try {
            setForegroundMethod = getClass().getMethod("setForeground",
                    ISMService.booleanSignature);
        } catch (NoSuchMethodException e) {
            Log.e("ISMService.onCreate", "setForeground failed");
            setForegroundMethod = null;
        }
        this.connectivityManager = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        // Tapping the notification opens LineChartactivity. FLAG_ACTIVITY_NEW_TASK is needed to
        // start an activity from a service context.
        this.contentIntent = new Intent(this, LineChartactivity.class);
        this.contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.notificationBuilder == null) {
            // From API 26 a notification must name an existing channel, and the builder below
            // names com.zalritec.ism.speed. The NotificationHelper instance is discarded, so only
            // its constructor's effects matter.
            if (Build.VERSION.SDK_INT >= 26) {
                new NotificationHelper(this);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, this.contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.notificationBuilder = new NotificationCompat.Builder(this, "com.zalritec.ism.speed")
                    .setOngoing(true)
                    .setContentTitle("Network Speed")
                    .setContentText("Sample Notification Content")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.eskb000)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.eskb000));


            // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the user from dismissing it.
            // startForeground runs here, which the startForegroundService call in
            // ISM.startMonitoring requires on API 26+.
            notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(notificationId, notification);
            startForeground(notificationId, notification);
            Log.e("oncreate", "Service started");
        }
        if (stats == null) {
            this.stats = new SpeedSamples();
        }

        // When startForeground was found, it is also invoked reflectively and onCreate ends;
        // setForeground runs only when that lookup failed.
        if (this.startForegroundMethod != null) {
            foregroundArgs[0] = 0;
            foregroundArgs[1] = notification;
            try {
                this.startForegroundMethod.invoke(this, foregroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("ISMService.oncreate()", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("ISMService.oncreate()", "Unable to invoke startForeground", e);
            }
            return;
        }

        // Fall back on setForeground
        booleanArgs[0] = true;
        invokeSafely(setForegroundMethod, booleanArgs);
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same lock as updateNotification. The poll and delay timers are cancelled first, so no
        // update runs while the notification and receivers are removed.
        synchronized (this) {
            resetState();
            if (this.delayTimer != null) {
                this.delayTimer.cancel();
            }
            // stopForeground(true) also removes the notification. Without it, the notification is
            // cancelled and setForeground(false) is tried.
            if (stopForegroundMethod != null) {
                stopArgs[0] = Boolean.TRUE;
                try {
                    stopForegroundMethod.invoke(this, stopArgs);
                } catch (InvocationTargetException e) {
                    Log.w("MyApp", "Unable to invoke stopForeground", e);
                } catch (IllegalAccessException e) {
                    Log.w("MyApp", "Unable to invoke stopForeground", e);
                }
            } else {
                notificationManager.cancel(notificationId);
                booleanArgs[0] = Boolean.FALSE;
                invokeSafely(setForegroundMethod, booleanArgs);
            }
            // Each receiver registered in onCreate is released here, and cancelAll clears every
            // notification this app has posted.
            ScreenStateReceiver.removeService(this);

            notificationManager.cancelAll();
            unregisterReceiver(screenReceiver);
            unregisterReceiver(mainReceiver);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            Log.d(toString(), "onStart: " + intent.toString());
        }
        Log.d(toString(), "startId: " + startId);

        // The running flag keeps repeated starts on this path from adding poll timers.
        startSampling();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSampling();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }
}
