/*
 * Base class for the Robolectric tests. It fetches the ISM application before each test.
 * hostService lets a test create ISMService and register its binder so that the app's bindService
 * connects. After each test, it stops the app's worker thread, destroys any hosted service and
 * resets static state. waitFor polls a condition while draining the main looper.
 */
package com.zalritec.ism;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;

import com.zalritec.ism.traffic.UsageDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests: hands a created ISMService to the app's bindService, waits
 * for background work, and clears the static state that outlives one test's app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected ISM ism;
    protected ServiceController<ISMService> serviceController;

    @Before
    public void startHost() {
        ism = (ISM) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopHost() throws InterruptedException {
        // Interrupting and joining the worker keeps a thread from this test from running into the
        // next one.
        ism.workerThread.interrupt();
        ism.workerThread.join();
        if (serviceController != null) {
            serviceController.destroy();
        }
        // These statics and the UsageDatabase singleton outlive the application, which Robolectric
        // creates anew for each test, so they are reset by hand.
        ISM.serviceRunning = false;
        ISMService.running = false;
        ReflectionHelpers.setStaticField(UsageDatabase.class, "instance", null);
    }

    /** Creates and starts ISMService, and hands its binder to the app's own bindService. */
    protected ISMService hostService() {
        // Flags 0 and start id 1.
        serviceController = Robolectric.buildService(ISMService.class).create().startCommand(0, 1);
        // From here on, bindService calls for this component receive this binder.
        shadowOf(ism).setComponentNameAndServiceForBindService(
                new ComponentName(ism, ISMService.class), serviceController.get().onBind(null));
        return serviceController.get();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 seconds. On timeout it returns quietly, so callers
        // assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs work that background threads posted to the main looper, such as notification
            // updates.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected Notification shownNotification() {
        return shadowOf(ism.getSystemService(NotificationManager.class)).getNotification(ISMService.notificationId);
    }
}
