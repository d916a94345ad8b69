/*
 * Shows the help layout as a plain screen; onCreate only inflates it.
 */
package com.zalritec.ism;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }

}
