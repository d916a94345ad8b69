/*
 * UI-thread runnable that copies the activity's current report text into its status view.
 */
package com.zalritec.ism.traffic;

import com.zalritec.ism.ISMUsageActivity;

public final class UsageTextUpdater implements Runnable {
    private ISMUsageActivity activity;

    public UsageTextUpdater(ISMUsageActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.statusView.setText(this.activity.reportText);
    }
}
