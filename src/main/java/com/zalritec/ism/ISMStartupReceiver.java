/*
 * Interrupts ISM's PowerSaveChecker thread on any broadcast it receives, unless the startOnBoot
 * preference (default off) is set.
 */
package com.zalritec.ism;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class ISMStartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startOnBoot", false) && ISM.instance.workerThread != null) {
            ISM.instance.workerThread.interrupt();
        }
    }
}
