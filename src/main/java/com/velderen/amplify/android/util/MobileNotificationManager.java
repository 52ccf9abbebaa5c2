/*
 * Builds, posts and cancels Android status-bar notifications through one process-wide instance.
 * getInstance first asks a factory for a replacement subclass and falls back to this class if that
 * throws; the instance keeps the application context and the system NotificationManager.
 * generateNotification registers a channel named after the caller's string on API 26 and later and
 * builds with it, or builds through NotificationCompat on older releases. The result is then
 * handed to notify, whose id can later be passed to cancel.
 */
package com.velderen.amplify.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ibm.retail.mobile.device.factory.FactoryImpl;

public class MobileNotificationManager {

    private static final String TAG = "MobNotificationManager";

    private final Context mApplicationContext;
    private final NotificationManager mNotificationManager;

    private static MobileNotificationManager sInstance;

    /**
     * The channel id is the caller's string with ".channel" appended, so "alerts" becomes
     * "alerts.channel"; subclasses may override it.
     */
    protected String getChannelId(String cc) {
        return cc + ".channel";
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; once it exists, the
     * context passed in later calls is ignored.
     */
    public static synchronized MobileNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            // try to get extended version
            try {
                // Any exception here, including a ClassCastException when the factory returns an
                // unrelated type, selects the default implementation below.
                sInstance = (MobileNotificationManager)FactoryImpl.getInstance().createObject("MobileNotificationManager", new Object[]{context});
            } catch (Exception e) {
                // use default implementation
                sInstance = new MobileNotificationManager(context);
            }
            Log.i(TAG, "Implementation class = " + sInstance.getClass().getName());
        }
        return sInstance;
    }

    protected MobileNotificationManager(Context context) {
        // Holding the application context means the static instance does not keep the caller's
        // Activity referenced.
        mApplicationContext = context.getApplicationContext();
        // getSystemService may return null; notify and cancel skip their work in that case.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null below API 26, where channels do not exist. Otherwise it registers the channel
     * on every generateNotification call; registering an existing id again does not create a
     * second channel.
     */
    protected String initChannelIfNeccessary(String cc) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        String id = getChannelId(cc);
        CharSequence name = "My Notifications";
        String description = "Channel description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.RED);
        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        mChannel.enableVibration(true);
        mChannel.enableVibration(false);
        mNotificationManager.createNotificationChannel(mChannel);
        return id;
    }

    public Notification generateNotification(String cc, int iconResId, CharSequence tickerText,
                                             long when,
                                             CharSequence contentTitle,
                                             CharSequence contentText,
                                             PendingIntent contentIntent) {
        String channelId = initChannelIfNeccessary(cc);
        // The null check also sends a subclass that returns no channel id down the legacy builder
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channelId == null) {
            // legacy
            NotificationCompat.Builder builder = new NotificationCompat.
                    Builder(mApplicationContext);
            builder.setSmallIcon(iconResId)
                    .setTicker(tickerText)
                    .setWhen(when)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent);
            return builder.build();
        } else {
            Log.i(TAG, "<-->Found NotificationChannel: " + channelId);
            Notification.Builder notificationBuilder = new Notification.
                    Builder(mApplicationContext, channelId);
            notificationBuilder.setSmallIcon(iconResId)
                    .setTicker(tickerText)
                    .setWhen(when)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent);
            return notificationBuilder.build();
        }
    }

    /**
     * The id identifies the posted notification; posting again with the same id replaces it, and
     * cancel takes the same id.
     */
    public void notify(int id, Notification notification) {
        if (mNotificationManager != null) {
            mNotificationManager.notify(id, notification);
        }
    }

    public void cancel(int id) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(id);
        }
    }

}
