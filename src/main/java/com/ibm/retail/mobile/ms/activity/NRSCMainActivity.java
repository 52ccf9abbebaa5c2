/*
 * Extends the main activity with camera permission requests before the scanner is used and with
 * custom alert dialogs built from arguments passed to onCreateDialog. On API 23 and later,
 * activateScanner and onScanButtonClick request the camera permission when it is missing, each
 * with its own request code. onRequestPermissionsResult then uses that code to resume the matching
 * superclass call once the permission is held. The alert dialogs load their theme and layout by
 * resource name, show the ERROR_TEXT argument, and hand the STATE argument to
 * okEqualsYesButtonPressed when their button is pressed. mDialogBeingDisplayed tracks the alert on
 * screen, so a new alert cancels the old one and the button clears it.
 */
package com.ibm.retail.mobile.ms.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.mobile.ms.util.NRSCConstants;
import com.ibm.retail.mobile.ms.util.NRSCLocationManager;

import junit.framework.Assert;

/********************************* Start of class prologue **********************************
 *
 * Class:				NRSCMainActivity
 *
 * Description:			Main 'UI' activity for the NRSC application. Most of the work
 *                      is done by base class MainActivity.
 * 
 *
 *********************************** End of class prologue **********************************/
public class NRSCMainActivity extends MainActivity
{
    private static final String TAG = "NRSCMainActivity";
    private static final boolean TRACE = false;
    /**
     * Dialog whose layout must contain views with ids named 'button' and 'message'; mAppState is
     * the value handed to the activity when the button is pressed, and it is kept across save and
     * restore.
     */
    private class NRSCAlertDialog extends Dialog
    {
        private final String TAG = "NRSCAlertDialog";   // Own log tag for the dialog
        private final String STATE_SUPER = "SUPER";     // Super-class' state
        private final String STATE_APP_STATE = "APP_STATE";   // This object's state
        private final String mPackageName;
        private String mAppState;

        NRSCAlertDialog(final Context context, final String appState)
        {
            // Uses the 'nrsc_alert_dialog' layout by default; the critical subclass passes another
            // layout name.
            this(context, appState, "nrsc_alert_dialog");
        }

        NRSCAlertDialog(final Context context, final String appState, final String layout)
        {
            // The theme id is resolved by name in the app package; getIdentifier returns 0 when no
            // such style exists, which the assertion below catches.
            super(context, NRSCMainActivity.this.getResources().getIdentifier("mob_sh_nrsc_alert_dialog_theme", "style", NRSCMainActivity.this.getPackageName()));
            mPackageName = NRSCMainActivity.this.getPackageName();
            // The dialog theme has to be defined
            Assert.assertTrue(NRSCMainActivity.this.getResources().getIdentifier("mob_sh_nrsc_alert_dialog_theme", "style", mPackageName) != 0);
            final int layoutResId = NRSCMainActivity.this.getResources().getIdentifier(layout, "layout", mPackageName);
            // When the layout name is unknown, the dialog stays without content, mAppState stays
            // null and no button listener is set.
            if (layoutResId == 0)
            {
                Log.e(TAG, "Can't get id for layout " + layout);
            }
            else
            {
                mAppState = appState;
                Log.i(TAG, "layoutResId = " + layoutResId);
                this.setContentView(layoutResId);
                // Must follow setContentView, since the button is looked up in the inflated
                // layout.
                setButtonListener();
            }
        }

        @Override
        public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
        {
            Log.i(TAG, "Restoring state");
            // onSaveInstanceState nests the superclass state under STATE_SUPER, so it is unpacked
            // here before being passed on.
            Bundle superState = savedInstanceState.getBundle(STATE_SUPER);
            super.onRestoreInstanceState(superState);
            mAppState = savedInstanceState.getString(STATE_APP_STATE);
        }

        @NonNull
        @Override
        public Bundle onSaveInstanceState()
        {
            Log.i(TAG, "Saving state");
            Bundle retVal = new Bundle();
            // Wraps the superclass bundle rather than adding to it, which keeps this dialog's key
            // apart from the keys the superclass writes.
            retVal.putBundle(STATE_SUPER, super.onSaveInstanceState());
            retVal.putString(STATE_APP_STATE, mAppState);
            return retVal;
        }

        /**
         * Sets the listener on the button that reports the OK press to the
         * activity and dismisses the dialog.
         */
        private void setButtonListener()
        {
            // The id is looked up by name on each call; 0 means the resources define no 'button'
            // id.
            final int buttonid = NRSCMainActivity.this.getResources().getIdentifier("button", "id", mPackageName);
            if (buttonid == 0)
            {
                Log.e(TAG, "setButtonText(): can't get button id");
            }
            else
            {
                Button b = (Button) this.findViewById(buttonid);
                if (b == null)
                {
                    Log.e(TAG, "setButtonListener(): can't find button");
                }
                else
                {
                    // If the user clicks the button twice the code is only run once.
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        // Guards against a double tap reporting the same state twice.
                        private boolean clicked = false;

                        @Override
                        public void onClick(final View v)
                        {
                            if (!clicked)
                            {
                                clicked = true;
                                // Order matters: the activity first receives the stored state,
                                // then the tracked reference is cleared so a later alert does not
                                // try to cancel this one, and only then does the dialog close.
                                NRSCMainActivity.this.okEqualsYesButtonPressed(mAppState);
                                NRSCMainActivity.this.mDialogBeingDisplayed = null;
                                dismiss();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Set the text in the button
         *
         * @param text the button text
         */
        void setButtonText(CharSequence text)
        {
            // Uses the same name-based lookup as setButtonListener; a null text is logged and the
            // button keeps its current label.
            final int buttonid = NRSCMainActivity.this.getResources().getIdentifier("button", "id", mPackageName);
            if (buttonid == 0)
            {
                Log.e(TAG, "setButtonText(): can't get button id");
            }
            else
            {
                Button b = (Button) this.findViewById(buttonid);
                if (b == null)
                {
                    Log.e(TAG, "setButtonText(): can't find button");
                }
                else if (text == null)
                {
                    Log.e(TAG, "setButtonText(): bad arg: text can't be null");
                }
                else
                {
                    b.setText(text);
                }
            }
        }

        /**
         * Set the text in the message
         *
         * @param message the message text
         */
        void setMessage(CharSequence message)
        {
            // Looks up the 'message' view by name; a missing view or a null message is logged and
            // leaves the text unchanged, for example when ERROR_TEXT is absent from the dialog
            // arguments.
            final int messageid = NRSCMainActivity.this.getResources().getIdentifier("message", "id", mPackageName);
            if (messageid == 0)
            {
                Log.e(TAG, "setMessage(): can't get message id");
            }
            else
            {
                TextView t =( TextView )this.findViewById(messageid);
                if (t == null)
                {
                    Log.e(TAG, "setMessage(): can't find message");
                }
                else if (message == null)
                {
                    Log.e(TAG, "setMessage(): bad arg: message can't be null");
                }
                else
                {
                    t.setText(message);
                }
            }
        }
    }   // NRSCAlertDialog

    /**
     * Behaves like NRSCAlertDialog but uses the 'nrsc_critical_alert_dialog' layout, which needs
     * the same 'button' and 'message' ids.
     */
    private class NRSCCriticalAlertDialog extends NRSCAlertDialog
    {
        NRSCCriticalAlertDialog(Context context, String appstate)
        {
            super(context, appstate, "nrsc_critical_alert_dialog");
        }
    }

    @Override
    protected void activateScanner()
    {
        // Below API 23 permissions are granted at install time, so the scanner starts directly.
        if (Build.VERSION.SDK_INT >= 23)
        {
            final int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED)
            {
                final String[] permissions = new String[] {Manifest.permission.CAMERA};
                Log.i(TAG, "Requesting camera permission from user");
                // This request code tells onRequestPermissionsResult to call super.activateScanner
                // once the permission is granted, which skips the check in this override.
                requestPermissions(permissions, NRSCConstants.PERMISSION_REQUEST_CAMERA_BEFORE_ACTIVATE);
            }
            else
            {
                super.activateScanner();
            }
        }
        else
        {
            super.activateScanner();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Instantiate the location manager; the result is not needed here.
        NRSCLocationManager.getInstance();  // Call discarded on purpose
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args)
    {
        // If arguments were specified to define a special alert dialog, let's see if we can do that
        if (args != null)
        {
            // Worked cases: an NRSC_ALERT_TYPE of 'NRSC_CRITICAL_ALERT' builds the critical
            // dialog, any other non-null value such as 'WARN' builds the plain one, and a missing
            // key or null args falls through to the superclass.
            final String alertType = args.getString("NRSC_ALERT_TYPE");
            if (alertType != null)
            {
                // Create the correct alert dialog based upon 'alertType'
                final NRSCAlertDialog d;
                if ("NRSC_CRITICAL_ALERT".equals(alertType))
                {
                    Log.i(TAG, "Creating NRSCCriticalAlertDialog");
                    d = new NRSCCriticalAlertDialog(this, args.getString("STATE"));
                }
                else
                {
                    Log.i(TAG, "Creating NRSCAlertDialog");
                    d = new NRSCAlertDialog(this, args.getString("STATE"));
                }
                d.setMessage(args.getString("ERROR_TEXT"));
                // The dialog can then be closed only through its button, which is what reports the
                // state back to the activity.
                d.setCancelable(false);
                final int okResId = GlobalState.getResId(this.getApplication(), "string", "mob_sh_ok_button_text");
                d.setButtonText(myGetString(okResId));

                // The new dialog supersedes the old one
                if (mDialogBeingDisplayed != null)
                {
                    // The replaced dialog is cancelled without its button being pressed, so its
                    // state never reaches okEqualsYesButtonPressed.
                    mDialogBeingDisplayed.cancel();
                }
                mDialogBeingDisplayed = d;
                return mDialogBeingDisplayed;
            }
        }
        // Reached only if there was no alert dialog to launch
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Each case reads the current permission with checkSelfPermission instead of grantResults,
        // so an empty result array from an interrupted request causes no index error.
        switch (requestCode)
        {
            case NRSCConstants.PERMISSION_REQUEST_LOCATION:  // location
                if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED)
                {
                    // Both preference flags are set, as the home screen activity does for the same
                    // grant; a denial stores nothing here, so the asked flag keeps its earlier
                    // value.
                    Log.i(TAG, "User granted location permission");
                    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    sp.edit()
                      .putBoolean("mob_sh_pref_nrsc_consumer_allow_location", true)
                      .putBoolean("mob_sh_pref_nrsc_consumer_allow_location_asked", true)
                      .apply();
                }
                else
                {
                    Log.w(TAG, "User denied location permission");
                }
                break;

            case NRSCConstants.PERMISSION_REQUEST_CAMERA_BEFORE_ACTIVATE:  // camera, from activateScanner()
                if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i(TAG, "User granted camera permission");
                    // The superclass method is called directly so that the permission check in
                    // this class's activateScanner is not repeated.
                    super.activateScanner();
                }
                else
                {
                    Log.w(TAG, "User denied camera permission");
                }
                break;

            case NRSCConstants.PERMISSION_REQUEST_CAMERA_BEFORE_DECODE:  // camera, from onScanButtonClick()
                if (Build.VERSION.SDK_INT >= 23 &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                {
                    Log.i(TAG, "User granted camera permission");
                    // No view is available here, so null is passed in place of the clicked view.
                    super.onScanButtonClick(null);
                }
                else
                {
                    Log.w(TAG, "User denied camera permission");
                }
                break;
            
            default:
                // Request codes not handled here go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onScanButtonClick(View v)
    {
        Log.i(TAG, "onScanButtonClick()");
        // Follows the same pattern as activateScanner but with its own request code, so the result
        // resumes the scan button action rather than activating the scanner.
        if (Build.VERSION.SDK_INT >= 23 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[] { Manifest.permission.CAMERA },
                               NRSCConstants.PERMISSION_REQUEST_CAMERA_BEFORE_DECODE);
        }
        else
        {
            super.onScanButtonClick(v);
        }
    }
}
