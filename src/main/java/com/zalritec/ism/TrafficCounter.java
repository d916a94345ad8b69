/*
 * Combines TrafficStats counters: mobile receive plus send, and each direction's total minus its
 * mobile part. Each counter passes through counted first.
 */
package com.zalritec.ism;

import android.net.TrafficStats;

/**
 * Byte counters since boot from TrafficStats, split into mobile and everything else; a counter the
 * device does not support counts as 0.
 */
public final class TrafficCounter {

    public static long getMobileBytes() {
        return counted(TrafficStats.getMobileRxBytes()) + counted(TrafficStats.getMobileTxBytes());
    }

    public static long getNonMobileRxBytes() {
        // A total of 10 MB with 3 MB mobile gives 7 MB received over other interfaces.
        return counted(TrafficStats.getTotalRxBytes()) - counted(TrafficStats.getMobileRxBytes());
    }

    public static long getNonMobileTxBytes() {
        return counted(TrafficStats.getTotalTxBytes()) - counted(TrafficStats.getMobileTxBytes());
    }

    private static long counted(long bytes) {
        // UNSUPPORTED is the TrafficStats sentinel for a counter the device cannot report.
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }
}
