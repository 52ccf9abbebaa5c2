/*
 * Shows a dialog that cannot be cancelled and asks the user to allow location access, then reports
 * the choice to the hosting activity. The activity must implement ActivityCallback, which onAttach
 * checks by throwing if it does not. The positive button calls onAllowSelected and the negative
 * button calls onDisallowSelected on that activity. showAsync does not show the fragment it is
 * called on. It starts an AsyncTask that removes any dialog already added under TAG and then adds
 * a new instance under the same tag.
 */
package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.util.GlobalState;

/********************************* Start of file prologue **********************************
 *
 * Class:				NRSCAllowLocationDialogFragment
 *
 * Description:			DialogFragment that prompts the user  to allow access to location data
 * 
 *
 *********************************** End of file prologue **********************************/
public class NRSCAllowLocationDialogFragment extends DialogFragment
{
    /**
     * Serves both as the log tag and as the fragment tag, so the launcher can find and remove an
     * earlier copy of this dialog before adding a new one.
     */
    private static final String TAG = "NRSCAllowLocationDialog";
    /**
     * Methods called by this class on the activity when the user picks a button.
     */
    public interface ActivityCallback
    {
        void onAllowSelected();
        void onDisallowSelected();
    }

    // Removes any existing instance of this dialog, then shows a new one.
    private class AsyncLauncher extends AsyncTask<Void, Void, Void>
    {
        private final FragmentManager mFragmentManager;
        AsyncLauncher(FragmentManager fm)
        {
            mFragmentManager = fm;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Looks for a dialog already added under TAG, for example one left from an earlier
            // launch; when there is none, nothing is removed.
            DialogFragment f = (DialogFragment) mFragmentManager.findFragmentByTag(TAG);
            if (f != null)
            {
                // The removal is queued ahead of the add made in onPostExecute, so the manager
                // does not end up holding two dialogs under the same tag.
                mFragmentManager.beginTransaction()
                                .remove(f)
                                .commit();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // A fresh instance is shown, not the fragment on which showAsync was called.
            NRSCAllowLocationDialogFragment f = new NRSCAllowLocationDialogFragment();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state; in that case the dialog may not come back when the activity is recreated.
            mFragmentManager.beginTransaction()
                            .add(f, TAG)
                            .commitAllowingStateLoss();
        }

        String copyright()
        {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Contoso Retail Corp." + "\n\n";
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails at attach time, so the casts of getActivity() to ActivityCallback in the button
        // listeners cannot fail later.
        if(!(activity instanceof ActivityCallback))
        {
            throw new RuntimeException("Activity doesn't implement ActivityCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The dialog can't be canceled; the user has to pick one of the buttons.
        this.setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView titleTextView = new TextView(builder.getContext());
        // Center the title text horizontally
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        // setTextAppearance(int) exists only from API 23; older versions need the form that also
        // takes a Context.
        if (Build.VERSION.SDK_INT < 23)
        {
            titleTextView.setTextAppearance(builder.getContext(), android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        }
        else
        {
            titleTextView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        }
        // The title, message and both button labels are looked up through GlobalState.getResId by
        // resource type and name rather than through generated R ids.
        titleTextView.setText(GlobalState.getResId(getActivity(), "string", "mob_sh_nrsc_location_access_dialog_title"));
        return builder.setCustomTitle(titleTextView)
                      .setMessage(GlobalState.getResId(getActivity(), "string", "mob_sh_nrsc_location_access_dialog_message"))
                      .setPositiveButton(GlobalState.getResId(getActivity(), "string", "mob_sh_nrsc_allow_location_access_button"),
                                         new DialogInterface.OnClickListener()
                                         {
                                             // Each button listener keeps its own flag, so a
                                             // repeated tap on the same button reaches the
                                             // activity only once.
                                             private boolean clicked = false;
                                             public void onClick(DialogInterface dialog, int which)
                                             {
                                                 // Ignore a second click on the button
                                                 if (!clicked)
                                                 {
                                                     clicked = true;
                                                     NRSCAllowLocationDialogFragment.ActivityCallback activity = (NRSCAllowLocationDialogFragment.ActivityCallback) getActivity();
                                                     activity.onAllowSelected();
                                                 }
                                             }
                                         })
                      .setNegativeButton(GlobalState.getResId(getActivity(), "string", "mob_sh_nrsc_disallow_location_access_button"),
                                         new DialogInterface.OnClickListener()
                                         {
                                             private boolean clicked = false;
                                             public void onClick(DialogInterface dialog, int which)
                                             {
                                                 // Ignore a second click on the button
                                                 if (!clicked)
                                                 {
                                                     clicked = true;
                                                     NRSCAllowLocationDialogFragment.ActivityCallback activity = (NRSCAllowLocationDialogFragment.ActivityCallback) getActivity();
                                                     activity.onDisallowSelected();
                                                 }
                                             }
                                         })
                      .create();
    }

    /**
     * Must be given the hosting activity's FragmentManager; the new dialog is added in
     * onPostExecute, which runs on the main thread.
     */
    public void showAsync(final FragmentManager fm)
    {
        new AsyncLauncher(fm).execute();
    }

    /**
     * Returns a fixed notice text with two newlines before and after it.
     */
    static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Contoso Retail Corp." + "\n\n";
    }

}
