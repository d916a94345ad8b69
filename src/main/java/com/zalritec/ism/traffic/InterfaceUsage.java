/*
 * Holds one interface's upload and download byte totals for a usage report, and provides static
 * readers of cumulative byte counters. The totals come from the rx_bytes and tx_bytes files under
 * each non-loopback directory in /sys/class/net. When that directory cannot be listed, the totals
 * fall back to TrafficStats device totals counted from a baseline taken on the first call. The
 * per-interface maps expose the same counters keyed by interface name but have no fallback.
 */
package com.zalritec.ism.traffic;

import android.net.TrafficStats;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class InterfaceUsage {
    public long downloadBytes;
    public String interfaceName;
    public long uploadBytes;

    /**
     * Static and shared by all callers: set from TrafficStats while still 0, then subtracted. If
     * TrafficStats itself reports 0, the baseline stays 0 and is taken again on the next call.
     */
    public static long rxBaseline;
    public static long txBaseline;

    /**
     * The Long arguments are unboxed into the fields, so passing null throws a
     * NullPointerException.
     */
    public InterfaceUsage(UsageReport usageReport, String name, Long upload, Long download) {
        this.interfaceName = name;
        this.uploadBytes = upload;
        this.downloadBytes = download;
    }


    /**
     * Sums rx_bytes over non-loopback interface directories in /sys/class/net. The result is a
     * running total, not a rate.
     */
    public static long totalRxBytes(){
        long bytes = 0;
        // listFiles returns null when the directory is missing or cannot be read, which selects
        // the TrafficStats branch.
        File[] files = new File("/sys/class/net/").listFiles();

        if (files != null){
            for (int i = 0; i < files.length; i++){
                // Entries that are not directories are skipped, as is lo; a counter that cannot be
                // read adds 0.
                if (isNotLoopback(files[i].getName()) && files[i].isDirectory()){
                    String interfaceName = files[i].getName();
                    bytes += readCounter(interfaceName, "/statistics/rx_bytes");
                }
            }
        }else{
            if ( rxBaseline == 0 ){
                rxBaseline = TrafficStats.getTotalRxBytes();
            }
            // Example: a baseline of 5000 taken earlier and a device total of 8000 now give a
            // result of 3000 bytes.
            bytes = TrafficStats.getTotalRxBytes() - rxBaseline;
        }

        return bytes;
    }

    /**
     * Reads a statistics counter of the given interface from /sys/class/net.
     * @return the counter value, or 0 if it cannot be read
     */

    private static long readCounter(String filename, String counter) {
        RandomAccessFile reader = null;
        long val = 0;
        try {
            reader = new RandomAccessFile(new File("/sys/class/net/" + filename
                    + counter), "r");
            // The file holds one decimal number; a read or parse failure leaves val at 0.
            val = Long.valueOf(reader.readLine());
        } catch (final Exception e) {
            if (reader == null) {
                return 0;
            }
        } finally {
            // This return sits in finally: when the file never opened it yields 0; otherwise the
            // reader is closed and val is returned.
            if (reader == null){
                return 0;
            }
            try {
                reader.close();
            } catch (final IOException e2) {
                Log.e("InterfaceUsage", "E4");
            }

        }
        return val;
    }


    /**
     * Check if the given interface name is not a loopback interface.
     *
     * @return False if the interface name is {@code lo}, true otherwise.
     */
    private static boolean isNotLoopback(final String interfaceName) {
        // Only the name lo is treated as loopback; every other name counts.
        final String[] loopbacks = {"lo"};
        for (final String loopback : loopbacks)
            if (interfaceName.equals(loopback))
                return false;
        return true;
    }

    public static long totalTxBytes(){
        long bytes = 0;

        File[] files = new File("/sys/class/net/").listFiles();
        if (files != null){
            for(int i = 0; i < files.length; i++){
                String interfaceName = files[i].getName();
                if (isNotLoopback(interfaceName) && files[i].isDirectory()){
                    bytes += readCounter(interfaceName, "/statistics/tx_bytes");
                }
            }
        }else{
            if (txBaseline == 0) {
                txBaseline = TrafficStats.getTotalTxBytes();
            }
            bytes = TrafficStats.getTotalTxBytes() - txBaseline;
        }
        return bytes;
    }

    /**
     *  Returns a map of interface names and total download usage.
     */
    public static HashMap<String, Long> rxBytesByInterface(){
        // The map is empty when the directory cannot be listed, unlike the totals, which fall back
        // to TrafficStats.
        HashMap<String, Long> bytesPerInterface = new HashMap<String, Long>(1);
        File[] files = new File("/sys/class/net/").listFiles();

        if (files != null){
            for (int i = 0; i < files.length; i++){
                String interfaceName = files[i].getName();
                if ( isNotLoopback(interfaceName) && files[i].isDirectory()){
                    // Each value is that interface's cumulative counter, or 0 if the file could
                    // not be read.
                    bytesPerInterface.put(interfaceName, readCounter(interfaceName, "/statistics/rx_bytes"));
                }
            }
        }

        return bytesPerInterface;
    }

    /**
     * Same walk as rxBytesByInterface, reading tx_bytes instead.
     */
    public static HashMap<String, Long> txBytesByInterface(){
        HashMap<String, Long> bytesPerInterface = new HashMap<String, Long>(1);
        File[] files = new File("/sys/class/net/").listFiles();

        if (files != null){
            for(int i = 0; i < files.length; i++){
                String interfaceName = files[i].getName();
                if (isNotLoopback(interfaceName) && files[i].isDirectory()){
                    bytesPerInterface.put(interfaceName, readCounter(interfaceName, "/statistics/tx_bytes"));
                }
            }
        }

        return bytesPerInterface;
    }
}
