package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ListView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.ms.device.MC40Device;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.util.Util;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The MainActivity class is the "UI" for the MobileServer application.
 * It implements the event handling functionality associated with the screen buttons.
 */
public class MainActivity extends Activity
implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback, LoaderManager.LoaderCallbacks<Cursor> {

    //// Inner Class definitions ////

    private class ItemActionsMenuOnClickListener implements IconContextMenu.IconContextMenuOnClickListener {

        @Override
        public void onClick(int menuId) {
            if (!handleContextItemSelected(menuId)) {
                Log.e(TAG, "ERROR: onClick not handled...menuId = " + menuId);
            }
        }

        String copyright() {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Corp.\n\n";
        }
    }

    /**
     * Queues runnables and runs them only while the activity is resumed.
     */
    private class ResumedRunner {
        private List<Runnable> mRunnables = new ArrayList<Runnable>();
        private boolean mResumed = false;

        synchronized void addRunnable(Runnable runnable) {
            mRunnables.add(runnable);
            if (mResumed) {
                run();
            }
        }

        synchronized void onPause() {
            mResumed = false;
        }

        synchronized void onResume() {
            mResumed = true;
            run();
        }

        private synchronized void run() {
            while (mRunnables.size() > 0) {
                Runnable runnable = mRunnables.remove(0);
                runnable.run();
            }
        }
    } // end-ResumedRunner class

    //// Private member data ////
    private static final String TAG = "MainActivity";
    static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Acme Retail Corp. (ARC)\nCOPYRIGHT (C) 1996, 2012 Acme Retail Corp.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ARC.\n\n";
    public static final String ZERO_AMOUNT = "0.00";

    private static final String DATA_IS_SECURE = "DATA_IS_SECURE";

    public final static String[] ITEM_PROJECTION =
    { "_id", "requestItemCode", "responseItemCode",
        "itemSequence", "description", "price",
        "regprice", "itemSavings",
        "quantity", "weight", "alerts" };

    /* User prompt dialog boxes */
    protected Dialog mItemEntryDialog;

    private final static int CURSOR_LOADER_ID = 0;

    /* Things in support of the KeyListener interface */
    protected Dialog mDialogBeingDisplayed;

    /* Variables to hold KEY_... settings during screen rotation */
    protected Bundle lastUpdateBundle;

    protected String mTransactionID = null;

    protected ItemListCursorAdapter mAdapter;

    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /* ScreenStates (see displayState below for usage) */
    protected static int SCREEN_STATE_NORMAL = 1;

    protected static int SCREEN_STATE_RECEIPT = 2;

    protected static int SCREEN_STATE_KEYPAD = 3;

    protected static int SCREEN_STATE_ALERTS = 4;

    protected static int SCREEN_STATE_MENU = 5;

    protected static int SCREEN_STATE_PRICECHK = 6;

    protected static int SCREEN_STATE_ITEM_ALERTS = 7;

    protected static int SCREEN_STATE_FATAL_INIT_ERROR = 8;

    protected static int SCREEN_STATE_HELP = 9;

    protected static int SCREEN_STATE_SCANNING = 10;

    protected static int SCREEN_STATE_PREFERENCES = 11;

    protected static int SCREEN_STATE_ITEM_DETAILS = 12;

    protected static int SCREEN_STATE_HTML = 13;

    protected static int SCREEN_STATE_WIFI_PRINTER_INFO = 13;

    /** A constant indicating that the requested kind of dialog is a User Message dialog */
    protected static int DISPLAY_USER_MSG = 1;

    /** A constant indicating that the requested kind of dialog is a ITEM details dialog */
    protected static int DISPLAY_CURRENT_ITEM = 2;

    /**
     * The a specialized hander for handling requests to display dialogs
     */
    protected DialogBufferingHandler mHandler;

    protected boolean mExiting = false;

    /**
     * The android.app.Activity global state
     */
    protected MainActivity mainActivity;

    protected MediaPlayer mediaPlayer;

    protected Intent serviceIntent;

    protected MobileServerServiceConnection mConnection;

    protected int screenStateMinusOne;

    protected int screenState;

    protected int displayState;

    protected int numberOfUnreadTxnAlerts;

    /**
     * The item entry state (one of the ITEM_ENTRY_STATE_... values). It distinguishes a normal
     * item entry from, for example, an entry made in Price Check or remove mode.
     */
    protected int itemEntryState;

    /**
     * Data used by Honeywell decoder initialization
     */
    protected HWScannerSingleton hwScanner;
    protected ProgressDialog mProgressDialog;

    protected ProgressDialog mc40ProgressDialog;

    protected String decoderVersion;

    /** Used if the device is an MC40. The broadcast receiver hands the scanned barcode
     *  on for decoding processing.
     */
    protected MC40Device mc40BcastReceiver;


    /* Object used to retrieve shared preferences */
    protected SharedPreferences mPrefs;

    /** Boolean to rotate the advertisement background color */
    protected boolean mAdBackgndSilver;

    /** The Boolean to rotate the advertisement background color */
    protected boolean toggleAdvertisementBackground;

    /* Name of the main screen layout */
    protected String mMainScreenFile;

    /* Name of the left-handed main screen layout */
    protected String mMainScreenLHFile;

    /** The activity-loaded set of configuration properties */
    protected AppProperties mAppProperties;

    /* Object used to get audio manager */
    protected AudioManager mAudioManager;

    /* current locale within the activity */
    protected String activityLanguageCode;

    protected boolean areItemsInOrder;

    /* current highlighted item in the list view */
    protected String currentListViewItem;

    /* Application name */
    protected String appName;

    protected String mScreenOrientation;

    /* Config shortcut boolean for apply coupons feature */
    protected boolean applyCoupons;

    /* Config shortcut boolean for price check feature */
    protected boolean priceCheckEnabled;

    /* Config shortcut boolean for remove item(s) feature */
    protected boolean removeEnabled;

    /* Config shortcut boolean for add customer feature */
    protected boolean addCustomerEnabled;

    /* Config shortcut boolean for sign-off feature */
    protected boolean signoffEnabled;

    /* Config shortcut boolean for show transaction alerts feature */
    protected boolean txnAlertsEnabled;

    /* Config shortcut boolean for show scan button */
    protected boolean scanButtonEnabled;

    /* Wireless printing enabled */
    protected boolean wiFiPrintingEnabled;

    protected boolean mReconnectInProgress;

    /**
     * Boolean used to prevent a (disconnected) dialog from appearing MORE than once.
     */
    protected boolean mUserHasBeenNotifiedOfDisconnect = false;

    /** Stored in the MainActivity in case SSS dialog is being displayed (and screen is rotated). */
    protected boolean mShowingSSSDialog = false;
    /** Stored in the MainActivity in case Quantity dialog is being displayed (and screen is rotated). */
    protected boolean mShowingQtyDialog = false;

    // List of menu commands that may be selected in the details of an item.
    private final int ITEM_MENU_ACTION_DETAILS = 1;
    private final int ITEM_MENU_ACTION_REMOVE = 2;
    private final int ITEM_MENU_ACTION_CHG_QTY = 3;
    private final int ITEM_MENU_ACTION_CANCEL = 4;

    private IconContextMenu itemActionsMenu = null;

    protected boolean onCreateOptionsMenuCalled;

    private final ResumedRunner mResumedRunner = new ResumedRunner();

    private boolean mDisableStaticIP;

    private boolean mEnableWiFi;

    protected DBColumnDefs dbColumnDefs;

    protected boolean mIsConnectedToMobileServer = false;

    //// Public static constants (for Boolean definitions) ////
    public static final String SCREEN_STATE = "screenState"; // KEY

    public static final int ITEM_ENTRY_STATE_NORMAL = 1;
    public static final int ITEM_ENTRY_STATE_LOYALTY = 2;
    public static final int ITEM_ENTRY_STATE_PRICE_CHECK = 3;
    public static final int ITEM_ENTRY_STATE_REMOVE_ITEM = 4;
    /** The ITEM_ENTRY_STATE_SCANNING_WIFI_INFO value indicates that the user is actually scanning Wi-Fi
     * configuration information.
     */
    public static final int ITEM_ENTRY_STATE_SCANNING_WIFI_INFO = 5;

    //// Protected static constants ////
    protected static final String BLANK_STRING = " ";
    protected static final String HW_MAXICODE = "MaxiCode";
    protected static final String HW_S2of5 = "Straight 2 of 5";
    protected static final String HW_S2of5_3bar_ss = "Straight 2 of 5(with three bar start/stop codes)";
    protected static final String HW_I2of5 = "Interleaved 2 of 5";
    protected static final String HW_RSS_EXPANDED = "RSS_Expanded";
    protected static final String HW_CODE_93 = "Code 93";
    protected static final String HW_UPC = "UPC/EAN/JAN";
    protected static final String HW_OCR_B = "OCR-B";
    protected static final String HW_PDF_417 = "PDF417";
    protected static final String HW_QR = "QR code";
    protected static final String HW_OCR_A = "OCR-A";
    protected static final String HW_MSI_PLESSEY = "MSI Plessey";
    protected static final String HW_CODE_128 = "Code 128";
    protected static final String HW_CODE_39 = "Code 39";
    protected static final String HW_CODABAR = "Codabar";

    protected static final String NULL_STRING = "null";

    //// Public constants ////
    public static final int REQUESTCODE_SCANBARCODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Creating MainActivity, savedInstanceState=" + savedInstanceState);

        super.onCreate(savedInstanceState);

        Context context = getBaseContext();

        // Ensure that for the life of this instance, the Locale
        // for the application does NOT change.
        GlobalState.setLocale("MainActivity", context);

        // Get a handle on the properties loaded from files.
        // Note: Some properties are used/needed in order to finish
        // the initialization of the activity.  So properties MUST be loaded here.
        try {
            mAppProperties = (AppProperties) com.velderen.amplify.util.AppProperties.getInstance(getBaseContext());
        } catch (Throwable e) {
            String msg =  myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_properties_error"));
            String msgTmp = "";
            Log.e(TAG, msg, e);
            if (e instanceof DeviceException) {
            	msgTmp += "\n\n" + e.getMessage();
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                msgTmp += "\n\n" + sw.toString();
            }
            msg += msgTmp;
            displayErrorAndEndApp(msg);
        }

        //getApplicationDatabaseDefs
        try {
            dbColumnDefs = DBColumnDefs.getInstance(context);
        } catch (Throwable e) {
            String msg =  myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_database_defs_error"));
            String msgTmp = "";
            msgTmp += "\n\n" + e.getMessage();

            msg += msgTmp;
            displayErrorAndEndApp(msg);
        }

        // Determine the language of this activity instance
        Locale defaultLocale = context.getResources().getConfiguration().locale;
        activityLanguageCode = defaultLocale.getLanguage();

        mExiting = false;
        mProgressDialog = null;
        mAdBackgndSilver = false;
        mainActivity = MainActivity.this;

        // Create a last update bundle to save what was last being displayed //
        // This is done BEFORE the screen is (re-)oriented.
        if (lastUpdateBundle == null) {
            lastUpdateBundle = new Bundle();
            if (savedInstanceState != null) {
                lastUpdateBundle.putAll(savedInstanceState);
            }

        }

        appName = myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_app_name"));

        // Default to 'normal' screen state
        screenState = SCREEN_STATE_NORMAL;


        // Get the state of the entry (assuming the activity is being restored)
        if (itemEntryState == 0) {
            int entryState = lastUpdateBundle.getInt("ITEM_ENTRY_STATE");
            setItemEntryState(entryState);
        }

        // A little clean up in case the saved instance data was junked
        if (itemEntryState == 0) {
            setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
        }

        Log.i(TAG, "itemEntryState = " + itemEntryState);

        // Create the dialog handler
        mHandler = new DialogBufferingHandler();

        mConnection = new MobileServerServiceConnection();

        Class<?> clazz = ServerConnectionService.class;

        // Set up the main/default screen file to use. Overrides are allowed.
        mMainScreenFile = "mob_sh_main";
        mMainScreenLHFile = "";
        try {
        	mMainScreenFile = mAppProperties.getBundle().getConfigString("main.screen.filename", mMainScreenFile);    // Find a properties file setting that overrides the default.
        	mMainScreenLHFile =mAppProperties.getBundle().getConfigString("main.screen.lefthand.filename", mMainScreenLHFile);    // Same for "lh" override.
        } catch (DeviceException ex) {
        	Log.w (TAG, "Unable load main screen filename from bundle.", ex);
        }

        // Set the view.
        Util.setContentView(this, GlobalState.getResId(getApplication(), "layout", mMainScreenFile));

        // Don't display the 'Cancel' button by default.
        hideCancelButton();

        // Restore preferences. Needed ASAP to show the correct display orientation.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get a handle on the Audio Manager
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Set up the screen orientation specified by the user.
        mScreenOrientation = mPrefs.getString("mob_sh_pref_screen_orientation_key", "rh");
        if (mScreenOrientation.equals("lh")) {
        	setScreenOrientation(true);
        }

        //	Inflate the Menu for Item Details ..
        Resources resources = this.getResources();
        itemActionsMenu = new IconContextMenu(this, 13);

        // add menu items for selected item in List
        itemActionsMenu.addItem(resources, myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_item_context_menu_item_details")),
					            GlobalState.getResId(getApplication(), "drawable", "mob_sh_mag_glass"), ITEM_MENU_ACTION_DETAILS);
        
	    itemActionsMenu.addItem(resources, myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_item_context_menu_remove_item")),
	    						GlobalState.getResId(getApplication(), "drawable", "mob_sh_cart_red"), ITEM_MENU_ACTION_REMOVE);
        
            if(mAppProperties.isBackButtonEnabled()) 
            {
	        itemActionsMenu.addItem(resources, myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_cancel_button_text")),
	        			GlobalState.getResId(getApplication(), "drawable", "mob_sh_cancel_item"), ITEM_MENU_ACTION_CANCEL);
            }
        // hook up the listener
        itemActionsMenu.setOnClickListener(new ItemActionsMenuOnClickListener());

        if (mAppProperties != null) {

            // Load the class for the Service.
            try {
                String className = mAppProperties.getBundle().getConfigString("mobile.connection.service", "");
                if (!className.equals(""))
                    clazz = Class.forName(className);
            } catch (Throwable t) {
                Log.w(TAG, "Unable to load class for service: " + t.getMessage(), t);
            }
            serviceIntent = new Intent(this, clazz);

            startService(serviceIntent);

            // And bind explicitly to that specific class
            boolean b = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "MainActivity service bound, rc=" + b);

            // Initialize the list view with an adapter...otherwise we get the 'no adapter attached' message
            ListView listView = (ListView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_item_list"));
            initializeItemListAdapter(listView);

            // Put item click and long-click listeners on the list.
            ItemListOnClickListener listener = new ItemListOnClickListener();
            listView.setOnItemClickListener(listener);
            listView.setOnItemLongClickListener(listener);

            // And finish the UI...
            initializeUI(lastUpdateBundle);

            try {
                toggleAdvertisementBackground = mAppProperties.getBundle().getConfigBoolean(
                        "advertisement.toggle.background", true);
            } catch (DeviceException e) {
                Log.e(TAG, "Unable to load properties.", e);
            }

            determineDeviceHardwareType();

        } // end-if mAppProperties!=null

        // Clear the cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	CookieManager.getInstance().removeAllCookies(null);
        } else {
        	CookieManager.getInstance().removeAllCookie();
        }

        // Keep the screen on if the preference is set, and follow changes to it
        if (mPrefs.getBoolean("keep.screen.on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        mPrefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if (key.equals("keep.screen.on")) {
                    if (mPrefs.getBoolean("keep.screen.on", false)) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    }
                }

            }
        });
        Log.i(TAG, "MainActivity onCreate() exit.");
    }

    protected void initializeItemListAdapter(final ListView listView) {
        String[] from =
        { "_id", "description", "price" };
        @SuppressWarnings("deprecation")
		int[] to =
        { GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemCount"),
        		GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemId"),
            GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemDescription"),
			GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemPrice") };
        mAdapter = new ItemListCursorAdapter(this,
        		GlobalState.getResId(getApplication(), "layout", "mob_sh_item_list"), null,
                from, to);

            listView.setAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(CURSOR_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != CURSOR_LOADER_ID) {
            return null;
        }

        return new CursorLoader(this, dbColumnDefs.getItemsTable().CONTENT_URI, // URI
                ITEM_PROJECTION, // Columns projection
                null, // Selection clause
                null, // Selection args
                null);// Sort order
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);

        int count = data.getCount();
        if (count > 0) {
            areItemsInOrder = true;
        } else {
            areItemsInOrder = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    protected void determineDeviceHardwareType() {
        if (!isMC40()) { 
          hwScanner = HWScannerSingleton.getInstance(); 
        } else {
         	addBarcodeReceiverMC40();
       		mAppProperties.setRunningOnMC40(true); 
       	}
    }

   /**
    * Tries to determine if the device is a MC40 by looking for a DataWedge package
    * through the PackageManager.
    *
    * @return true if a Motorola or Zebra DataWedge package is found
    */
    boolean isMC40() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage("com.motorolasolutions.emdk.datawedge");
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
        boolean isMC40 = false;
        if (resolveInfo != null && resolveInfo.size() > 0) {
            Log.i( TAG, "Running on a Motorola MC40");
            isMC40 = true;
        }
        // Not found, search for zebra barcode background service.
        if (!isMC40) {
            intent.setPackage("com.symbol.datawedge");
            resolveInfo = pm.queryIntentActivities(intent, 0);
            if (resolveInfo != null && resolveInfo.size() > 0) {
              Log.i (TAG, "Running on a MC** Device using Zebra API / Branding.");
              isMC40 = true;
            }
        }
        return isMC40;
    }

    /**
     * Decode the barcode
     */
    private void decode() {
        if (screenState != SCREEN_STATE_SCANNING) {
            try {
                /*
                 * It is VERY important to record the _previous_ screen state
                 * before switching to a new screen state so that, if we're BACK
                 * KEY'd, we know where to go back to. ALSO IMPORTANT: This code
                 * must always be 'guarded' by a check of the current
                 * screenState!
                 */
                screenStateMinusOne = screenState;
                screenState = SCREEN_STATE_SCANNING;
                decodeDependingOnHardware();
            } catch (Exception ex) {
                Log.e(TAG, "Decode()", ex);
                screenStateMinusOne();
            }
        } else {
            Log.i(TAG, "Decode(), Ignoring due to already being in screenState = SCANNING");
        }
    } // end-decode()

    protected void decodeDependingOnHardware() {
        if (!mAppProperties.isRunningOnMC40()) {
            String activationFileString = mAppProperties.getHwActivationFile();
            if (activationFileString == null) {
                String msg = myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_honeywell_disabled_prompt"));
                displayOkDialogThenDismiss(msg);
                screenState = screenStateMinusOne;
            } else {
                hwScanner.scanBarcode(this, activationFileString, mAppProperties.getTotalInactivityTimeoutSecs());
            }
        } else {
            addBarcodeReceiverMC40();

            mc40ProgressDialog = new ProgressDialog(this);
            mc40ProgressDialog.setMessage(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_motorola_mc40_scanner_text")));
            mc40ProgressDialog.setCancelable(false);
            mc40ProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_cancel_button_text")),
                    new DialogInterface.OnClickListener() {
                        boolean buttonClickProcessed = false;

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!buttonClickProcessed) {
                                buttonClickProcessed = true;

                                Intent stopIntent = new Intent();
                                stopIntent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
                                stopIntent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "STOP_SCANNING");
                                sendBroadcast(stopIntent);

                                if (mc40ProgressDialog != null) {
                                    mc40ProgressDialog.dismiss();
                                    mc40ProgressDialog = null;
                                }

                                screenStateMinusOne();
                            }
                        }
                    });
            mc40ProgressDialog.show();

            Intent startIntent = new Intent();
            startIntent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
            startIntent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "START_SCANNING");
            sendBroadcast(startIntent);
        }
    }

    /**
     * Convenience method to get string from resources.
     *
     * @param resourceId
     *            The resource Id of the string
     *
     * @return the String for that resource Id
     */
    protected String myGetString(int resourceId) {
        return GlobalState.myGetString(TAG, getBaseContext(), resourceId);
    }

    /**
     * Saves the item entry state and the last update bundle.
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        lastUpdateBundle.putInt("ITEM_ENTRY_STATE", itemEntryState);
        Log.i(TAG, "onSavedInstanceState bundle=" + lastUpdateBundle);
        // Always save last update!

        outState.putAll(lastUpdateBundle);
        setMenuButtonEnabled(false);
    }

    /**
     * Restarts the activity when no language preference is set and the
     * system language has changed.
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPrefs.getString("mob_sh_pref_language_key", null) == null) {
            // Restart the activity so that the display labels change to the
            // language defined by Android.
            if (!newConfig.locale.getLanguage().equals(activityLanguageCode)) {
                refresh();
            }
        }
    }


    /**
     * Returns true if we _have_ relaunched ourselves
     *
     */
    protected boolean hasLanguageChanged() {
       String languageSet = mPrefs.getString("mob_sh_pref_language_key", null);
       if(languageSet != null && !languageSet.equals(activityLanguageCode)) {
        Log.i(TAG, "Restarting activity due to language change.");
        refresh();
        return true;
       }
      return false;
    }


    /**
     * Finishes this activity and relaunches it, for cases where the locale
     * has to be switched.
     */
    protected void refresh() {
        mExiting = true;
        this.finish();
        Intent intent = new Intent(this, this.getClass());
        intent.setAction("android.intent.action.CONFIGURATION_CHANGED");
        startActivity(intent);

    }

}// end-class
