/*
 * Robolectric tests of the chart screen, its menu and the app's sample handoff. Each test relies
 * on Host to attach ISMService to the app's binding. The chart test lets the real refresher thread
 * fill the view, then reads what a shadow canvas recorded. The handoff test checks that
 * markConsumed hides the stats until a new download sample arrives.
 */
package com.zalritec.ism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

public class ChartTest extends Host {

    @Test
    public void chartDrawsTheDownloadAndUploadSeries() throws Exception {
        // The service must be hosted before startMonitoring so that the app's bindService reaches
        // its binder.
        hostService();
        ism.startMonitoring();
        ActivityController<LineChartactivity> controller = Robolectric.buildActivity(LineChartactivity.class).setup();
        LineChartactivity chart = controller.get();
        // Gives the view the same 480 by 320 size as the canvas, so onDraw computes its area from
        // real width and height.
        chart.chartView.layout(0, 0, 480, 320);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        ShadowCanvas drawn = shadowOf(canvas);
        // Draws until the refresher has set data. Earlier draws return at the null check and
        // record nothing, so all counts below come from the one draw that succeeded.
        waitFor(() -> {
            chart.chartView.draw(canvas);
            return drawn.getPathPaintHistoryCount() > 0;
        });
        // Pausing clears running, which the refresher thread can see.
        controller.pause();

        // One path per series, in series order: first the dashed download line, then the solid
        // upload line.
        assertEquals(2, drawn.getPathPaintHistoryCount());
        assertEquals(Color.rgb(255, 140, 157), drawn.getDrawnPathPaint(0).getColor());
        assertNotNull(drawn.getDrawnPathPaint(0).getPathEffect());
        assertEquals(Color.rgb(174, 231, 68), drawn.getDrawnPathPaint(1).getColor());
        assertNull(drawn.getDrawnPathPaint(1).getPathEffect());
        // Twenty circles over the two series, which is ten points each.
        assertEquals(20, drawn.getCirclePaintHistoryCount());
        // Text events 0 to 9 are the x labels drawn first, so the two legend texts follow at
        // indexes 10 and 11.
        assertEquals("Download", drawn.getDrawnTextEvent(10).text);
        assertEquals("Upload", drawn.getDrawnTextEvent(11).text);
    }

    @Test
    public void menuOpensEachScreen() {
        LineChartactivity chart = Robolectric.buildActivity(LineChartactivity.class).setup().pause().get();
        Class<?>[] targets = {ISMUsageActivity.class, ActTest.class, AboutActivity.class};
        Intent started = null;
        for (int item = 0; item < targets.length; item++) {
            // Menu item ids are the indexes 0 to 2.
            shadowOf(chart).clickMenuItem(item);
            started = shadowOf(chart).getNextStartedActivity();
            assertEquals(targets[item].getName(), started.getComponent().getClassName());
        }
        // Builds the Help screen from the last started intent and checks that its text mentions
        // the first menu title.
        Activity help = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        TextView text = (TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("Usage report"));
    }

    @Test
    public void takeSamplesWaitsForANewSampleAfterMarkConsumed() {
        ISMService service = hostService();
        ism.startMonitoring();
        shadowOf(Looper.getMainLooper()).idle();

        // Before any consumption, takeSamples returns the service's own stats object.
        assertSame(service.stats, ism.takeSamples());
        ism.markConsumed();
        assertNull(ism.takeSamples());
        // Adding any download sample, here a repeat of an existing one, makes takeSamples return
        // the stats again.
        service.stats.addDownloadSample(service.stats.getDownloadSamples()[9]);
        assertSame(service.stats, ism.takeSamples());
    }
}
