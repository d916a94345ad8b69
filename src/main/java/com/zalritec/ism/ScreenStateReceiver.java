/*
 * A single static receiver instance fans every screen broadcast out to all SpeedController objects
 * that have registered through addService. Screen off calls start and any other action calls stop.
 * Controllers must call removeService to leave the list.
 */
package com.zalritec.ism;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalritec.ism.traffic.SpeedController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared receiver for the screen broadcasts: screen off starts each service's countdown to
 * KillNotifyTask, screen on cancels it and samples again.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    private static final ScreenStateReceiver instance = new ScreenStateReceiver();
    /**
     * Copy-on-write, so add or remove calls made while onReceive iterates do not throw, and that
     * iteration sees the list as it was when the loop began.
     */
    private static final List<SpeedController> services = new CopyOnWriteArrayList<SpeedController>();

    public static ScreenStateReceiver getInstance() {
        return instance;
    }

    public static void addService(SpeedController service) {
        services.add(service);
    }

    public static void removeService(SpeedController service) {
        services.remove(service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered for SCREEN_ON and SCREEN_OFF only.
        boolean screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        for (SpeedController service : services) {
            if (screenOff) {
                service.start();
            } else {
                service.stop();
            }
        }
    }
}
