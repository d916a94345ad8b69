/*
 * A runnable scenario rather than an assertion. It fakes an active Wi-Fi network, hosts
 * ISMService, waits for start-up and opens the chart screen. It then prints the notification and a
 * chart summary once a second for six seconds. describe reads the chart's package-private fields
 * by reflection, so renaming them breaks it with NoSuchFieldException.
 */
package com.zalritec.ism;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Starts the app under Robolectric as its host would: ISM from the manifest, the launcher screen,
 * and the host's part for ISMService. Prints what the chart and the notification show.
 * Run with: mvn -q test -Dtest=Start
 */
public class Start extends Host {
    @Test
    public void run() throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name field directly, so code that calls getTypeName sees WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(ism.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        hostService();
        ism.workerThread.join(); // PowerSaveChecker starts and binds monitoring after 3 s
        LineChartactivity chart = Robolectric.buildActivity(LineChartactivity.class).setup().get();
        for (int second = 1; second <= 6; second++) {
            Thread.sleep(1000);
            // Draining the main looper lets posted notification updates appear before they are
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shownNotification();
            System.out.println(second + " s  notification: [" + shown.extras.get(Notification.EXTRA_TITLE) + "] "
                    + shown.extras.get(Notification.EXTRA_TEXT));
            System.out.println("     chart " + describe(chart));
        }
    }

    /**
     * Assumes every series has at least one entry; an empty list would make get(-1) throw.
     */
    private static String describe(LineChartactivity chart) throws Exception {
        Object data = field(chart.chartView, "data");
        if (data == null) {
            return "(no data yet)";
        }
        StringBuilder text = new StringBuilder();
        for (Object series : (List<?>) field(data, "series")) {
            List<?> entries = (List<?>) field(series, "entries");
            text.append(field(series, "label")).append(' ').append(entries.size()).append(" points, latest ")
                    .append(field(entries.get(entries.size() - 1), "value")).append(";  ");
        }
        return text.toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, which is where each of these
        // fields is declared.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
