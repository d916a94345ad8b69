/*
 * End-to-end Robolectric tests of monitoring. They cover binding at app start, the ongoing speed
 * notification and its two alarms, and loopback traffic staying out of the receive total. They
 * also cover the notification preferences, the screen-off countdown and the screen-on resume, boot
 * without start-on-boot, and stopMonitoring. Most tests host ISMService through Host and then poll
 * the shown notification with waitFor.
 */
package com.zalritec.ism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zalritec.ism.traffic.InterfaceUsage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class MonitoringTest extends Host {

    @Test
    public void appStartBindsTheServiceAndShowsTheSpeed() throws Exception {
        ISMService service = hostService();
        // Joining the worker ensures the app's start-up work has finished before polling.
        ism.workerThread.join();
        waitFor(() -> ism.dataSource != null && shownNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("Down: "));

        assertEquals(service.stats, ism.getStats());
        Notification shown = shownNotification();
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).matches("Down: .+ Up: .+"));
        assertEquals(ism.getStatusText(), shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotEquals(0, shown.getSmallIcon().getResId());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(ism.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly two alarms: the 15-minute repeating start of ISMUsageService and the date-change
        // broadcast.
        assertEquals(2, alarms.size());
        assertTrue(alarms.stream().anyMatch(alarm -> alarm.interval == 15 * 60 * 1000
                && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ISMUsageService.class.getName())));
        assertTrue(alarms.stream().anyMatch(alarm -> "com.lats.ACTION_DATE_CHANGED".equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
    }

    @Test
    public void loopbackTrafficIsNoDownload() throws Exception {
        // The baseline is taken before any loopback bytes move.
        long before = InterfaceUsage.totalRxBytes();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket sender = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket receiver = server.accept()) {
            // Sending happens on its own thread because both the write and the read block until
            // the other side acts.
            Thread send = new Thread(() -> {
                try (OutputStream out = sender.getOutputStream()) {
                    out.write(new byte[8 * 1048576]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            send.start();
            InputStream in = receiver.getInputStream();
            // Reads until the sender's stream is closed at the end of its try block, which ends
            // the loop with -1.
            while (in.read(new byte[65536]) != -1) {
            }
            send.join();
        }
        // 8 MB went over lo, where every byte sent is also received; the real interfaces get far
        // less meanwhile.
        assertTrue(InterfaceUsage.totalRxBytes() - before < 4 * 1048576);
    }

    @Test
    public void preferencesHideOnTheLockScreenAndTurnTheNotificationOff() throws Exception {
        // Written before the service starts, so the first notification already uses it.
        ism.getSharedPreferences("main_sh", 0).edit().putBoolean("Hide_Lock_Screen_Notification", true).commit();
        hostService();
        waitFor(() -> shownNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("Down: "));
        assertEquals(Notification.VISIBILITY_SECRET, shownNotification().visibility);

        // This switch is in the default preferences, not main_sh; turning it off is expected to
        // remove the notification entirely.
        PreferenceManager.getDefaultSharedPreferences(ism).edit().putBoolean("notifications", false).commit();
        waitFor(() -> shownNotification() == null);
        assertNull(shownNotification());
    }

    @Test
    public void screenOffEndsSamplingAfterTheCountdownAndScreenOnResumesIt() throws Exception {
        hostService();
        Thread.sleep(500); // the countdown then ends between two ticks, not on one
        ism.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeps past the countdown so that KillNotifyTask has run and replaced the speed text
        // with the kill notice.
        Thread.sleep(10500);

        assertEquals("Android has killed the service, restart application.",
                shownNotification().extras.getString(Notification.EXTRA_TEXT));
        assertFalse(ISMService.running);

        // Screen on is expected to set running again as soon as the broadcast is handled, before
        // the next speed text appears.
        ism.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ISMService.running);
        waitFor(() -> shownNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("Down: "));
        assertTrue(shownNotification().extras.getString(Notification.EXTRA_TEXT).startsWith("Down: "));
    }

    @Test
    public void bootWithStartOnBootOffKeepsMonitoringOff() throws Exception {
        // No start-on-boot setting has been written, so boot must neither start a service nor set
        // serviceRunning.
        ism.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ism.workerThread.join();
        assertFalse(ISM.serviceRunning);
        assertNull(shadowOf(ism).getNextStartedService());
    }

    @Test
    public void stopMonitoringUnbindsAndStopsBothServices() {
        hostService();
        ism.startMonitoring();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ism.dataSource);

        // Stopping is expected to unbind one connection and stop ISMService first, then
        // ISMUsageService.
        ism.stopMonitoring();
        assertEquals(1, shadowOf(ism).getUnboundServiceConnections().size());
        assertEquals(ISMService.class.getName(), shadowOf(ism).getNextStoppedService().getComponent().getClassName());
        assertEquals(ISMUsageService.class.getName(), shadowOf(ism).getNextStoppedService().getComponent().getClassName());
        assertFalse(ISM.serviceRunning);
    }
}
