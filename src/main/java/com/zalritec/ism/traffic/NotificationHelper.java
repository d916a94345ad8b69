package com.zalritec.ism.traffic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context wrapper that registers the app's notification channel as soon as it is constructed.
 */
public class NotificationHelper extends ContextWrapper {
    private NotificationManager notificationManager;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public NotificationHelper(Context context) {
        super(context);

        // create our channel
        createChannel();
    }

    //NotificationManager is a system service that executes and manages all aspects of Notifications.
    private NotificationManager getNotificationManager() {

        // The system service is looked up once and then cached.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;

    }

    /**
     * Creates our notification channel.
     */
    public void createChannel() {

        // create channel
        NotificationChannel channel = new NotificationChannel("com.zalritec.ism.speed", "ISM CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);

        // Configure the notification channel.
        channel.enableLights(false);
        // No sound and no vibration, so frequent updates on this channel stay silent. Creating an
        // already existing channel id again does not reset settings the user changed.
        channel.setSound(null,null);
        channel.enableVibration(false);

        // create channel
        getNotificationManager().createNotificationChannel(channel);

    }
}
