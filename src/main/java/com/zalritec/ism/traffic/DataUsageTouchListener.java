/*
 * Touch handler for a data-usage row. Pressing down paints the row layout and its button blue as
 * feedback. Lifting the finger restores black on both and opens the system Settings data usage
 * screen, which it names by package and class.
 */
package com.zalritec.ism.traffic;

import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalritec.ism.ISMUsageActivity;

public final class DataUsageTouchListener implements View.OnTouchListener {
    private ISMUsageActivity activity;
    private final LinearLayout layout;
    private final Button button;
    private int highlightColor;

    public DataUsageTouchListener(ISMUsageActivity activity, LinearLayout layout, Button button) {
        this.activity = activity;
        this.layout = layout;
        this.button = button;
        // Opaque blue shown while a press is held; black is the color restored on release.
        this.highlightColor = Color.argb(255, 66, 122, 170);
    }

    public final boolean onTouch(final View view, final MotionEvent event) {
        // ACTION_DOWN must return true, or the matching ACTION_UP is not delivered.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.layout.setBackgroundColor(this.highlightColor);
            this.button.setBackgroundColor(this.highlightColor);
            return true;
        }

        // Other actions return false and leave the colors unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.layout.setBackgroundColor(Color.BLACK);
            this.button.setBackgroundColor(Color.BLACK);
            final Intent intent = new Intent("android.intent.action.MAIN");
            // The target is an explicit component, so startActivity throws
            // ActivityNotFoundException on a device whose Settings app has no such activity.
            intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
            this.activity.startActivity(intent);
            return true;
        }
        return false;
    }
}
