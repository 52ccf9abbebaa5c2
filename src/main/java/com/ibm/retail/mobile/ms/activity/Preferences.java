package com.ibm.retail.mobile.ms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.util.Util;

/********************************* Start of class prologue **********************************
 *
 * Class:				Preferences
 *
 * Description:			Launches and holds the preference fragment that displays the preferences
 *                      UI.  This is fairly basic; and the fragment that gets launched takes
 *                      care of most of the 'real' work.
 *
 *********************************** End of class prologue **********************************/
public class Preferences extends AppCompatActivity {

    // Class member variables
    private final String TAG = Preferences.class.getSimpleName();
    private PreferencesFragment settingsFragment;
    protected AppProperties mAppProperties;
    protected boolean onCreateOptionsMenuCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before any layout or string is loaded.
        GlobalState.setLocale(TAG, getBaseContext());
        super.onCreate(savedInstanceState);

        Util.setContentView(this, R.layout.mob_sh_preference_fragment_container);

        if (settingsFragment == null)
            settingsFragment = PreferencesFragment.getInstance();

        // replace() swaps out any fragment already in prefs_container, so only one preferences
        // fragment is shown.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(GlobalState.getResId(getApplication(), "id", "prefs_container"),
                                    settingsFragment).commit();

        String appName = getString(GlobalState.getResId(getApplication(), "string",
                                    "mob_sh_app_name")) + " ";
        setTitle(appName + getString(GlobalState.getResId(getApplication(), "string",
                                     "mob_sh_pref_title")));
        // If option set to keep screen awake, do so
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep.screen.on", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent whose TERMINATE extra is "true", in any case, closes this screen. A missing
        // extra or any other value is ignored.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String terminateActivityStr = bundle.getString("TERMINATE");
                if ((terminateActivityStr != null) && terminateActivityStr.equalsIgnoreCase("true"))
                    finish(); // finish this screen
            }
        }
    }

    //***********************************************************************
    //    Description: onClick method for the return button in Preferences app.
    //         Ensures the code is the same when return buttoned is pressed
    //         or when returned via Android system return button.
    //         This is not normally necessary in onClick() methods
    //         of UI elements - use this only if it is reasonable for the
    //         UI behavior to be the same if it is clicked or the
    //         Android return button is pressed. If different behavior
    //         is desired, implement the different code in both places.
    //
    //    Return Value:  None
    //
    //***********************************************************************
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    //***********************************************************************
    //    Description: Activity Lifecycle onResume method.
    //***********************************************************************
    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume()");

        super.onResume();

        // The shared resume handling runs after super.onResume(), in the same order as
        // commonOnPause in onPause().
        SuperclassActivity.commonOnResume(this, TAG, true);
    }

    //***********************************************************************
    //    Description: Activity Lifecycle onPause method.
    //
    //    Return Value: None
    //
    //***********************************************************************
    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause()");

        super.onPause();

        // isFinishing() tells the shared pause handling whether the activity is going away or only
        // being paused.
        SuperclassActivity.commonOnPause(this, TAG, isFinishing());
    }

    //***********************************************************************
    //  Description:    The onActivityResult lifecyle method. This is called in response to resultCodes
    //                  from intents launched from this activity.
    //
    //  Return Value: None
    //
    //***********************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "onActivityResult...requestCode = " + requestCode + " resultCode = " + resultCode);
        // Request code 910 comes back from the advanced preferences; tell the
        // caller that they were changed.
        if (requestCode == 910)
        {
            // Results other than RESULT_OK leave this screen open and set no result.
            if (resultCode == RESULT_OK)
            {
                // The result carries a flag telling that advanced preferences were changed.
                Intent result = new Intent();
                result.putExtra("AdvancedPrefs", true);

                // When this activity is embedded in a parent, the result is set on the parent;
                // otherwise it is set on this activity.
                if(getParent() == null)
                {
                    setResult(RESULT_OK, result);            
                    Log.i(TAG, "RESULT_OK returned in base intent, advanced preferences");
                }
                else
                {
                    getParent().setResult(RESULT_OK, result);
                    Log.i(TAG, "RESULT_OK returned in parent intent, advanced preferences");
                }
                // finish() comes after setResult so the caller receives the result with
                // AdvancedPrefs set to true.
                finish();
            }
        }
    }

    static String copyright()
    {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Contoso Retail Corp. (CRC)\nCOPYRIGHT (C) 1996, 2012 Contoso Retail Corp.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with CRC Corp.\n\n";
    }
}
