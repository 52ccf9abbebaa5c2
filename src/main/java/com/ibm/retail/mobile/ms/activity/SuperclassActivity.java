package com.ibm.retail.mobile.ms.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ibm.retail.mobile.ms.device.MC40Device;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.util.Constants;

/**
 * Base activity with common resume and pause handling
 * 
 */

public abstract class SuperclassActivity extends AppCompatActivity {

    /** Tag name for log purposes */
    protected String TAG = SuperclassActivity.class.getSimpleName();

    /**
     * Set Tag for TAG attribute
     * 
     * @param aTagname
     */
    protected void setTag(String aTagname) {
        // The new tag applies to the following log calls and to the tag passed to the common
        // resume and pause routines.
        this.TAG = aTagname;
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume()");
        super.onResume();
        // Resume always asks for the scanner state to be restored.
        SuperclassActivity.commonOnResume(this, TAG, true);
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause()");
        super.onPause();
        // isFinishing is passed so a finishing activity skips the scanner release and
        // notification.
        SuperclassActivity.commonOnPause(this, TAG, isFinishing());
    }

    /**
     * common on activity resume routines
     * 
     * @param context
     * @param TAG
     */
    public static void commonOnResume(final Context context, final String TAG,
                                      boolean restoreCaptureStatus) {
        // Remove the Android notification
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) context.getSystemService(ns);
        // This removes the notification that commonOnPause posts, so it is visible only while the
        // app is in the background.
        nMgr.cancel(Constants.SCAN_AND_SHOP_NOTIFICATION);

        if (restoreCaptureStatus) {

            AppProperties appProperties = null;
            try {
                appProperties = AppProperties.getInstance(context);
            } catch (Throwable t) {
            }
            // Set up the scanner hardware when running on an MC40
            if (appProperties.isRunningOnMC40()) {
                // Scanner setup runs once on the calling thread, then again on a background thread
                // with 250 as the last argument.
                MC40Device.setScannerHardware(TAG, context, false, 0);
                // Start a thread to claim the scanner resources again
                Thread scannerSetupThread = new Thread(new Runnable() {
                    public void run() {
                        MC40Device.setScannerHardware(TAG, context, false, 250);
                    }
                });
                scannerSetupThread.start();
            }
        }
    }

    /**
     * common on activity pause routines
     * 
     * @param context
     * @param TAG
     */
    public static void commonOnPause(final Context context, final String TAG,
                                     boolean activityBeingDestroyed) {
        // Unless the activity is finishing, release the scanner and post a notification
        if (!activityBeingDestroyed) {
            // Release the scanner for other apps
            HWScannerSingleton.getInstance().release();
            // Add an Android notification
            GlobalState.getInstance().addAndroidNotification(TAG, context);
        }
    }

    static String copyright() {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
    }
}
