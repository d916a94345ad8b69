/*
 * Checks SpeedFormatter's text and ISMService's notification icon. The formatter test covers both
 * presentation modes and the empty mode. The icon test feeds ISMService.updateSpeed growing byte
 * totals and reads the resource name of each shown icon. The presentation mode is static, so the
 * finally block restores byte mode for later tests.
 */
package com.zalritec.ism;

import static org.junit.Assert.assertEquals;

import com.zalritec.ism.traffic.SpeedFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SpeedRulesTest extends Host {

    @Test
    public void formatSpeedInBitsAndBytes() {
        // The first five rates are for bit mode, the next five for byte mode and the last for mode
        // 2.
        long[] rates = {124, 125, 1250, 12500, 125000, 1023, 1024, 10240, 102400, 1024000, 1};
        // Bit mode multiplies by 8 and steps by 1000: 124 gives 992 b/s, and 125 gives 1000, shown
        // as 1.00 Kb/s. Three significant digits are kept: 1.00, 10.0, 100.
        String[] bits = {"992 b/s", "1.00 Kb/s", "10.0 Kb/s", "100 Kb/s", "1.00 Mb/s"};
        // Byte mode steps by 1024: 1023 stays 1023 B/s, and 1024 becomes 1.00 KB/s.
        String[] bytes = {"1023 B/s", "1.00 KB/s", "10.0 KB/s", "100 KB/s", "1.00 MB/s"};
        try {
            for (int i = 0; i < 5; i++) {
                SpeedFormatter.presentationMode = 0;
                assertEquals(bits[i], SpeedFormatter.formatSpeed(rates[i]));
                SpeedFormatter.presentationMode = 1;
                assertEquals(bytes[i], SpeedFormatter.formatSpeed(rates[i + 5]));
            }
            SpeedFormatter.presentationMode = 2;
            assertEquals("", SpeedFormatter.formatSpeed(rates[10]));
        } finally {
            // Restores mode 1 even when an assertion fails, because the field is shared by every
            // later test.
            SpeedFormatter.presentationMode = 1;
        }
    }

    @Test
    public void updateSpeedPicksTheIconForTheRate() {
        serviceController = Robolectric.buildService(ISMService.class).create();
        ISMService service = serviceController.get();
        // The rates straddle the icon boundaries at 1024, 1024000 and 10485760, with values on
        // both sides of each.
        long[] rates = {1023, 1024, 1023999, 1024000, 1048576, 10485759, 10485760, 209715200, 209715201};
        String[] icons = {"eskb000", "eskb001", "eskb999", "esmb010", "esmb010", "esmb099", "esmb010", "esmb200", "esmb291"};
        long total = 0;
        for (int i = 0; i < rates.length; i++) {
            // updateSpeed takes a running byte counter, so each rate is added to the total and the
            // delta equals that rate.
            total += rates[i];
            // Over 1024 ms the rate is the byte delta itself.
            service.updateSpeed(total, 0, 1024);
            assertEquals(icons[i], ism.getResources().getResourceEntryName(shownNotification().getSmallIcon().getResId()));
        }
    }
}
