package com.ibm.retail.mobile.ms.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * To handle different notification channels for the android APIs greater or equal to Oreo.
 */
public class MobileNotificationManager
{
	private static final String CHANNEL_SUFFIX = ".channel";
	private static final String TAG = "MobNotificationManager";
	
	/**
	 * Appends ".channel" to the base id, e.g. "com.example" becomes "com.example.channel"; posting
	 * and creating must use the same derived id.
	 */
	public static String getChannelId(String baseId) {
		return baseId + CHANNEL_SUFFIX;
	}
	
	/**
	 * Creates a notification channel if necessary for API greater or equal to Oreo
	 * 
	 * @param baseId the prefix that will be used to derive the channel
	 * @param notificationManager to create notification channels for
	 * @return the id of the channel that was created, or null below API 26
	 */
	public static String initChannelIfNeccessary(String baseId, NotificationManager notificationManager) {
		//Create a new notification channel if API 26 or greater:
		if(Build.VERSION.SDK_INT < 26) {
			// Channels exist only from API 26 (Oreo); null tells callers to build a notification
			// without a channel.
			return null;
		}
		
	    String CHANNEL_ID = getChannelId(baseId); 
		// This runs for every notification; creating a channel whose id already exists keeps the
		// settings the user has changed.
		NotificationChannel mChannel =new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);
		// Configure the notification channel.
		mChannel.setDescription("Channel description");
		mChannel.enableLights(true);
		// Sets the notification light color for notifications posted to this
		// channel, if the device supports this feature.
		mChannel.setLightColor(Color.RED);
		// Alternating off/on times in milliseconds: start at once, vibrate 1000, pause 500,
		// vibrate 1000.
		mChannel.setVibrationPattern(new long[]{ 0, 1000, 500, 1000});
		mChannel.enableVibration(true);
		//Add the new notification channel to notification manager:
		notificationManager.createNotificationChannel(mChannel);
		return CHANNEL_ID;
	}
	
	/**
	 * Generates a notification based on whether or not the notification can have channels attached!
	 * 
	 * @param baseId for the notification
	 * @param icon to use for notification
	 * @param ticker for notification
	 * @param when the timestamp shown for the notification
	 * @param contentTitle of the notification
	 * @param contentText of the notification
	 * @param contentIntent which will do something when the notification is expanded
	 * @param context of the application
	 * @param notificationManager which has created / retrieved the channel if one is needed
	 * @return the generated notification
	 */
	public static Notification generateNotification (String baseId,
													int		   icon,
													CharSequence ticker,
													long 		 when,
													CharSequence contentTitle,
													CharSequence contentText,
													PendingIntent contentIntent,
													Context 	 context,
													NotificationManager notificationManager) {
		Notification notification;
		
		// A non-null channel means API 26 or higher, so the two-argument Notification.Builder
		// constructor is only reached where it exists.
		String notificationChannel = initChannelIfNeccessary(baseId, notificationManager);
		
		if (notificationChannel != null)
		{
			Log.i(TAG, "<-->Found NotificationChannel: " + notificationChannel);
			Notification.Builder notificationBuilder = new Notification.Builder(context, notificationChannel);
			notificationBuilder
					.setSmallIcon(icon)
					.setTicker(ticker)
					.setWhen(when)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(contentIntent);
			notification = notificationBuilder.build();
		}
		else
		{
			// Below API 26 the compat builder is used without a channel id, because those
			// platforms have no channels.
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
			notificationBuilder
					.setSmallIcon(icon)
					.setTicker(ticker)
					.setWhen(when)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(contentIntent);
			notification = notificationBuilder.build();
		}

		return notification;
	}

	
}
