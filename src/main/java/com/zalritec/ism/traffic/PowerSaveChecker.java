/*
 * Runnable that waits three seconds and then calls the reflected isScreenOn method on the
 * PowerManager. It restarts monitoring only if the screen is on. A null method reference skips the
 * check, and a reflection failure or an interrupted sleep is logged and starts nothing.
 */
package com.zalritec.ism.traffic;

import android.content.Context;
import android.util.Log;

import com.zalritec.ism.ISM;

public final class PowerSaveChecker implements Runnable {
    private ISM ism;

    public PowerSaveChecker(ISM ism) {
        this.ism = ism;
    }

    public final void run() {
        try {
            Thread.sleep(3000);
            if (ISM.isScreenOnMethod != null) {
                try {
                    if ((Boolean)ISM.isScreenOnMethod.invoke(this.ism.getSystemService(Context.POWER_SERVICE), (Object[])null)) {
                        this.ism.startMonitoring();
                    }
                } catch (Exception ex) {
                    Log.e("PowerSaveChecker", "run()");
                }
            }
        } catch (InterruptedException e) {
            Log.e("PowerSaveChecker", "e2");
        }
    }
}
