/*
 * Turns a bytes-per-second rate into a short label. It uses bits with decimal prefixes when
 * presentationMode is 0, and bytes with 1024-based KB when it is 1.
 */
package com.zalritec.ism.traffic;

import android.util.Log;

import java.text.DecimalFormat;

public final class SpeedFormatter {
    /**
     * Network speed units:
     * Bits  (0)
     * Bytes (1)
     */
    public static int presentationMode = 1;

    /**
     * presentationMode is static, so changing it affects every later call; any value other than 0
     * or 1 logs a message and returns an empty string.
     */
    public static String formatSpeed(final long rate) {
        switch (presentationMode) {
            case 0: {
                // Example: 1500 B/s is 12000 b/s, which falls in the 10000 to 99999 band and
                // prints 12.0 Kb/s.
                final long bitRate = rate * 8L;
                if (bitRate < 1000L) {
                    return String.valueOf(bitRate) + " b/s";
                }
                DecimalFormat df = new DecimalFormat("0.00");
                if (bitRate >= 1000L && bitRate < 10000L) {
                    return String.valueOf(df.format(bitRate * 1.0 / 1000.0)) + " Kb/s";
                }
                if (bitRate >= 10000L && bitRate < 100000L) {
                    df = new DecimalFormat("0.0");
                    return String.valueOf(df.format(bitRate * 1.0 / 1000.0)) + " Kb/s";
                }
                if (bitRate < 1000000L) {
                    return String.valueOf(bitRate / 1000L) + " Kb/s";
                }
                return String.valueOf(df.format(bitRate * 1.0 / 1000000.0)) + " Mb/s";
            }
            case 1: {
                if (rate < 1024L) {
                    return String.valueOf(rate) + " B/s";
                }
                DecimalFormat df = new DecimalFormat("0.00");
                // Rates below 1024 have already returned, so the else branch covers 1024 to 10239;
                // for example, 2048 prints 2.00 KB/s.
                if (rate < 1024L || rate >= 10240L) {
                    if (rate >= 10240L && rate < 102400L) {
                        return String.valueOf(new DecimalFormat("0.0").format(rate * 1.0 / 1024.0)) + " KB/s";
                    }
                    if (rate < 1024000L) {
                        return String.valueOf(rate / 1024L) + " KB/s";
                    }
                    // Megabytes divide by 1024000, so 2048000 B/s prints 2.00 MB/s.
                    return String.valueOf(df.format(rate * 1.0 / 1024000.0)) + " MB/s";
                }
                else {
                    return String.valueOf(df.format(rate * 1.0 / 1024.0)) + " KB/s";
                }
            }
            default: {
                Log.d("Network Speed / Units", "Unknown presentation.");
                return "";
            }
        }
    }
}
