/*
 * Screen that shows a usage report built off the main thread. onCreate checks whether the system
 * Settings data usage screen is among the installed MAIN activities. From that it chooses which
 * TextView receives the report and whether the data usage button and its layout get a touch
 * listener. Each onResume shows a spinner dialog and starts a new thread running ShowUsageTask.
 * The handler, dialog, text and callback fields are public, so the helper classes given this
 * activity can reach them.
 */
package com.zalritec.ism;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalritec.ism.traffic.DataUsageTouchListener;
import com.zalritec.ism.traffic.ShowUsageTask;
import com.zalritec.ism.traffic.UsageTextUpdater;

import java.util.Iterator;
import java.util.List;

public class ISMUsageActivity extends Activity {
    public final Handler handler = new Handler();
    public ProgressDialog progressDialog = null;
    public String reportText = null;
    public TextView statusView;
    private Runnable reportTask = new ShowUsageTask(this);
    public Runnable reportCallback =  new UsageTextUpdater(this);

    @Override
    public void onCreate(Bundle bundle) {
        boolean hasDataUsageScreen;
        int statusViewId;
        super.onCreate(bundle);

        // Only the MAIN action is matched, with no category, so any entry activity is listed; the
        // loop looks for one class name.
        Intent intent = new Intent("android.intent.action.MAIN", null);
        List packages = getPackageManager().queryIntentActivities(intent, 0);
        hasDataUsageScreen = false;
        Iterator iter = packages.iterator();
        while (iter.hasNext()) {
            ResolveInfo info = (ResolveInfo) iter.next();
            if (info.activityInfo.name.equals("com.android.settings.Settings$DataUsageSummaryActivity")) {
                hasDataUsageScreen = true;
            }
        }

        // Both branches inflate the same layout and differ only in which TextView shows the report
        // and in the touch listener.
        if (hasDataUsageScreen) {
            setContentView(R.layout.temp_layou);
            Button button = (Button) findViewById(R.id.DataUsageButton);
            LinearLayout layout = (LinearLayout) findViewById(R.id.DataUsageButtonLayout);
            OnTouchListener listener = new DataUsageTouchListener(this, layout, button);
            // The layout may lack this container, so listeners are attached only when it is found.
            if (layout != null) {
                layout.setOnTouchListener(listener);
                button.setOnTouchListener(listener);
            }
            statusViewId = R.id.TextView;

        } else {
            setContentView(R.layout.temp_layou);
            statusViewId = R.id.TextView1;
        }
        statusView = (TextView)findViewById(statusViewId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Thread thread = new Thread(null, reportTask, "MagentoBackground");

        // The indeterminate dialog is shown before the worker thread starts, so it is on screen
        // before the report can finish.
        progressDialog = ProgressDialog.show( ISMUsageActivity.this, "Please wait...", "Creating report ...", true);
        thread.start();

    }
}
