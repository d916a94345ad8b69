/*
 * Collects per-interface download and upload totals keyed by interface name and renders them as
 * one text line per interface, with byte counts in decimal units.
 */
package com.zalritec.ism.traffic;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class UsageReport {

    Map<String, InterfaceUsage> usageByInterface = new HashMap<String, InterfaceUsage>();


    private static String formatBytes(long bytes) {

        if (bytes < 1000){
            // 0 - 999 B
            return bytes + " B";
        }

        DecimalFormat df = new DecimalFormat("0.00");
        // In the 100 KB to 999 KB band the division truncates, so 123456 bytes prints 123 KB.
        if (bytes >= 1000 && bytes < 10000){
            // 1.00 - 9.99 KB
            return df.format( (double)bytes / 1000.0 ) + " KB";
        }else if (bytes >= 10000 && bytes < 100000){
            // 10.0 - 99.9 KB
            df = new DecimalFormat("0.0");
            return df.format( (double) bytes / 1000.0 ) + " KB";
        }else if (bytes < 1000000){
            // 100 KB - 999 KB
            return (bytes / 1000 ) + " KB";
        }

        // 1.00 MB - ...
        return df.format((double) bytes / 1000000.0) + " MB";
    }

    public String toString(){

        String report = "";

        Set<String> interfaces = usageByInterface.keySet();

        // HashMap order is unspecified, so the order of lines may differ between reports.
        for (String iface : interfaces){

            InterfaceUsage usage = usageByInterface.get(iface);

            report = report + usage.interfaceName + "/ Down: " + formatBytes(usage.downloadBytes) + " Up: " + formatBytes(usage.uploadBytes) + "\n";

        }

        Log.d("REPORT", "report: " + report);

        return report;
    }
}
