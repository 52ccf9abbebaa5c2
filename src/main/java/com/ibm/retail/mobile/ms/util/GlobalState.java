package com.ibm.retail.mobile.ms.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ibm.retail.mobile.device.msg.CallbackPOSBCReplyMsg;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCRequestMsg;
import com.velderen.amplify.android.util.Constants;
import com.velderen.amplify.android.util.MobileNotificationManager;
import com.velderen.amplify.util.ResourceUtils;

/**
 * State shared by the activities and the Mobile Server connection: the progress dialog, the
 * item entry state, the pending POSBC callback request and its reply.
 */
public class GlobalState extends ResourceUtils
{
	private static final String TAG = "GlobalState";

	private static GlobalState instance;

	protected long progressDialogStart;

	protected int itemEntryState;

	protected CallbackPOSBCRequestMsg callBackPOSBCRequestMsg;

	protected CallbackPOSBCReplyMsg callBackPOSBCReplyMsg;

	public static synchronized GlobalState getInstance()
	{
		if (instance == null)
		{
			instance = new GlobalState();
		}
		return instance;
	}

	/**
	 * Applies the language and country of the app properties to the context's resources.
	 */
	public static void setLocale(String tag, Context context)
	{
		try
		{
			com.velderen.amplify.util.AppProperties.getInstance(context).setLocale(context);
		}
		catch (Throwable t)
		{
			Log.e(tag, "Unable to set locale", t);
		}
	}

	/**
	 * Records that a progress dialog is shown (its start time and the item entry state) or gone.
	 * 
	 * @param shown true while the dialog is shown
	 * @param resetTimeOnly true to restart the time of a dialog already shown (a reply has come)
	 * @param entryState the item entry state of the activity showing it
	 */
	public synchronized void setProgressDialogState(boolean shown, boolean resetTimeOnly, long entryState)
	{
		if (resetTimeOnly)
		{
			if (progressDialogStart != 0L)
			{
				progressDialogStart = System.currentTimeMillis();
			}
		}
		else
		{
			progressDialogStart = shown ? System.currentTimeMillis() : 0L;
			if (shown)
			{
				itemEntryState = (int) entryState;
			}
		}
	}

	public synchronized long getProgressDialogStart()
	{
		return progressDialogStart;
	}

	public synchronized int getItemEntryState()
	{
		return itemEntryState;
	}

	public CallbackPOSBCRequestMsg getCallBackPOSBCRequestMsg()
	{
		return callBackPOSBCRequestMsg;
	}

	public void setCallBackPOSBCRequestMsg(CallbackPOSBCRequestMsg callBackPOSBCRequestMsg)
	{
		this.callBackPOSBCRequestMsg = callBackPOSBCRequestMsg;
	}

	public CallbackPOSBCReplyMsg getCallBackPOSBCReplyMsg()
	{
		return callBackPOSBCReplyMsg;
	}

	public void setCallBackPOSBCReplyMsg(CallbackPOSBCReplyMsg callBackPOSBCReplyMsg)
	{
		this.callBackPOSBCReplyMsg = callBackPOSBCReplyMsg;
	}

	/**
	 * Posts the notification that brings the shopper back to the activity that is left.
	 */
	public void addAndroidNotification(String tag, Context context)
	{
		try
		{
			String appName = myGetString(tag, context, getResId(context, "string", "mob_sh_app_name"));
			Intent intent = new Intent(context, context.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			MobileNotificationManager manager = MobileNotificationManager.getInstance(context);
			Notification notification = manager.generateNotification(context.getPackageName(),
					getResId(context, "drawable", "mob_sh_status_notify_cart"), appName, System.currentTimeMillis(), appName,
					myGetString(tag, context, getResId(context, "string", "mob_sh_continue_shopping")),
					PendingIntent.getActivity(context, 0, intent, 0));
			manager.notify(Constants.SCAN_AND_SHOP_NOTIFICATION, notification);
		}
		catch (Throwable t)
		{
			Log.e(tag, "Unable to post the notification", t);
		}
	}
}
