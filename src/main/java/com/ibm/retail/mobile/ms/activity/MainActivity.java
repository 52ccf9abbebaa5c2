/*
 * Runs the main transaction screen of a mobile scanning client. It binds to a connection service
 * and sends it keyed or scanned item data and button presses as Messages. It then redraws totals,
 * the current item, alerts and buttons from the Messages the service sends back to
 * IncomingHandler. Item rows come from a content provider through a CursorLoader, and alert counts
 * are queried directly. Barcodes arrive from the Honeywell camera decoder or from DataWedge
 * broadcasts on MC40-type devices; both are mapped to one symbology code and end in
 * processBarcodeData. Navigation uses screenState plus a one-level saved state, and dialogs pass
 * through DialogBufferingHandler so they wait while the activity is paused.
 */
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
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.Button;
import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.util.AboutUtil;
import com.velderen.amplify.emdk.EMDKDevice;
import android.Manifest;
import android.content.ContentResolver;
import android.os.Vibrator;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import com.ibm.retail.mobile.ms.widget.NumberPicker;
import java.util.StringTokenizer;
import android.content.ComponentName;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.ibm.retail.mobile.ScanProcessorImpl;
import com.ibm.retail.mobile.ms.service.MobileServerConnection;
import com.velderen.amplify.android.activity.WebViewActivity;
import android.os.RemoteException;
import android.view.Gravity;
import com.ibm.retail.mobile.Version;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import android.text.method.DigitsKeyListener;
import com.ibm.retail.mobile.device.msg.DeviceControlPayload;
import com.ibm.retail.mobile.device.msg.NotificationPayload;
import android.app.DialogFragment;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.widget.ProgressBar;
import com.ibm.retail.si.util.AEFBundle;
import com.ibm.retail.si.util.AEFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import org.json.JSONObject;
import android.text.method.TextKeyListener;

/**
 * The MainActivity class is the "UI" for the MobileServer application.
 * It implements the event handling functionality associated with the screen buttons.
 */
public class MainActivity extends Activity
implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback, LoaderManager.LoaderCallbacks<Cursor> {

    //// Inner Class definitions ////

    private class ItemActionsMenuOnClickListener implements IconContextMenu.IconContextMenuOnClickListener {

        /**
         * Receives the id of the entry picked in the item actions menu, which is one of the
         * ITEM_MENU_ACTION_... values registered in onCreate and connectionStatusChanged. It
         * passes that id to handleContextItemSelected, and the error is logged only when that
         * method returns false.
         */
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
        /**
         * Pending work, kept in arrival order. run() takes runnables from the head until the list
         * is empty. Because Java monitors are reentrant, a runnable that calls addRunnable while
         * the activity is resumed starts a nested drain on the same thread.
         */
        private List<Runnable> mRunnables = new ArrayList<Runnable>();
        /**
         * False until the first onResume call, so anything queued during onCreate or while paused
         * waits for the next resume.
         */
        private boolean mResumed = false;

        /**
         * Always queues the runnable first. When the activity is already resumed, it then runs
         * everything queued, on the caller's thread and while holding this object's lock.
         * Otherwise the work stays queued until onResume.
         */
        synchronized void addRunnable(Runnable runnable) {
            mRunnables.add(runnable);
            if (mResumed) {
                run();
            }
        }

        /**
         * Called as the first step of the activity's onPause, so work added from then on is held
         * back until the next resume.
         */
        synchronized void onPause() {
            mResumed = false;
        }

        /**
         * Called as the last step of the activity's onResume. By then orientation, screen state
         * and the dialog handler are restored, so a deferred barcode finds the screen ready.
         */
        synchronized void onResume() {
            mResumed = true;
            run();
        }

        /**
         * Removes and runs runnables from the front until the list is empty. If one throws, the
         * loop stops and the runnables behind it stay queued for the next call.
         */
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
    /**
     * Amount text that means "nothing to show". updateTotals and updateItemInfo compare savings
     * and balance against the same literal, ignoring case.
     */
    public static final String ZERO_AMOUNT = "0.00";

    private static final String DATA_IS_SECURE = "DATA_IS_SECURE";

    /**
     * Columns the CursorLoader requests from the items table. initializeItemListAdapter binds only
     * _id, description and price from them to the row views.
     */
    public final static String[] ITEM_PROJECTION =
    { "_id", "requestItemCode", "responseItemCode",
        "itemSequence", "description", "price",
        "regprice", "itemSavings",
        "quantity", "weight", "alerts" };

    /* User prompt dialog boxes */
    protected Dialog mItemEntryDialog;

    /**
     * The only loader id this activity creates; onCreateLoader returns null for any other id.
     */
    private final static int CURSOR_LOADER_ID = 0;

    /* Things in support of the KeyListener interface */
    protected Dialog mDialogBeingDisplayed;

    /* Variables to hold KEY_... settings during screen rotation */
    protected Bundle lastUpdateBundle;

    protected String mTransactionID = null;

    /**
     * Cursor adapter behind the item list. onLoadFinished and onLoaderReset swap its cursor, and
     * makeItemListVisible creates a new one if a layout reload left the list without an adapter.
     */
    protected ItemListCursorAdapter mAdapter;

    /**
     * Reply-to endpoint for the connection service. It is attached to the registration message
     * (type 1) in onServiceConnected and after the callback screen, and to the type 2 message sent
     * in onDestroy. Callbacks are delivered to IncomingHandler on the thread that constructed this
     * activity.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /* ScreenStates (see displayState below for usage) */
    protected static int SCREEN_STATE_NORMAL = 1;

    /**
     * Values stored in screenState and screenStateMinusOne. 0 is not one of them; it means "no
     * saved state", which screenStateMinusOne() turns into SCREEN_STATE_NORMAL.
     */
    protected static int SCREEN_STATE_RECEIPT = 2;

    protected static int SCREEN_STATE_KEYPAD = 3;

    protected static int SCREEN_STATE_ALERTS = 4;

    protected static int SCREEN_STATE_MENU = 5;

    protected static int SCREEN_STATE_PRICECHK = 6;

    protected static int SCREEN_STATE_ITEM_ALERTS = 7;

    protected static int SCREEN_STATE_FATAL_INIT_ERROR = 8;

    protected static int SCREEN_STATE_HELP = 9;

    /**
     * Set by decode() while a scan is running. A second scan request is ignored until the scan
     * result or its cancel restores the earlier state.
     */
    protected static int SCREEN_STATE_SCANNING = 10;

    protected static int SCREEN_STATE_PREFERENCES = 11;

    protected static int SCREEN_STATE_ITEM_DETAILS = 12;

    /**
     * Set by showHtmlDialog. While it is set, handleDialogMessage does not open another HTML
     * dialog.
     */
    protected static int SCREEN_STATE_HTML = 13;

    /**
     * Entered from the Wi-Fi printer menu choice or when the server sends STATE
     * "readyForWiFiPrinterInfo". Keyed text, an accepted scan or a No answer return the screen to
     * NORMAL. A scan taken in this state is sent with the category "ipaddress".
     */
    protected static int SCREEN_STATE_WIFI_PRINTER_INFO = 14;

    /** A constant indicating that the requested kind of dialog is a User Message dialog */
    protected static int DISPLAY_USER_MSG = 1;

    /** A constant indicating that the requested kind of dialog is a ITEM details dialog */
    protected static int DISPLAY_CURRENT_ITEM = 2;

    /**
     * The a specialized hander for handling requests to display dialogs
     */
    protected DialogBufferingHandler mHandler;

    /**
     * True once the activity is leaving for good: refresh, session end or Exit. When it is set,
     * onPause keeps the scanner and skips the notification, onDestroy stops the connection
     * service, and onBackPressed and exitApplication send nothing to the server.
     */
    protected boolean mExiting = false;

    /**
     * The android.app.Activity global state
     */
    protected MainActivity mainActivity;

    /**
     * Created lazily by playSound and released in onDestroy.
     */
    protected MediaPlayer mediaPlayer;

    /**
     * Intent for the connection service class, kept so that onDestroy stops the same service that
     * onCreate started.
     */
    protected Intent serviceIntent;

    /**
     * Holds the service Messenger and a connected flag. sendToServer needs both and drops messages
     * silently while either is unset.
     */
    protected MobileServerServiceConnection mConnection;

    /**
     * One-level history for screenState. Entering a sub-screen copies the current state here, and
     * screenStateMinusOne() puts it back and resets this field to 0. Entering a second sub-screen
     * before returning overwrites the saved value, so only one level is kept.
     */
    protected int screenStateMinusOne;

    /**
     * The screen the user is on, as a SCREEN_STATE_... value. It controls back handling, whether
     * scans are accepted, whether the keypad opens and what onPause releases.
     */
    protected int screenState;

    /**
     * DISPLAY_USER_MSG or DISPLAY_CURRENT_ITEM: whether the top area last showed instructions or
     * an item, so that onResume and onBackPressed redraw the same one.
     */
    protected int displayState;

    /**
     * Number of transaction alerts whose read column is 0. initializeTxnAlerts rebuilds it, and it
     * is shown as the badge on the alerts button.
     */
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
    /**
     * The one app-wide progress dialog. showProgressDialog always dismisses the previous one
     * first, and dismissProgressDialog closes it and sets this field to null.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * Progress dialog shown during a DataWedge soft scan. onMC40ScanResult checks whether it
     * exists to tell a soft-scan result from a hardware-trigger scan.
     */
    protected ProgressDialog mc40ProgressDialog;

    /**
     * Honeywell decoder version text. It is fetched on the first successful decode, with CRLF
     * turned into spaces, and is then passed along with every camera scan for logging.
     */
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

    /**
     * True when the items table holds at least one row. The loader, item updates and reconnects
     * refresh it. It enables the item list button and is passed to the menu as ItemsExist.
     */
    protected boolean areItemsInOrder;

    /* current highlighted item in the list view */
    protected String currentListViewItem;

    /* Application name */
    protected String appName;

    /**
     * The orientation currently applied, "rh" or "lh". setScreenOrientation compares it with the
     * stored preference to decide whether the screen must be rebuilt.
     */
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

    /**
     * Set when the service reports a reconnect after the user was told about a disconnect;
     * appOnline and a lost connection clear it. While it is set, back presses are ignored, and
     * several dialog buttons show the "re-established" progress text instead of their usual text.
     */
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

    /**
     * Dialog-style menu of actions for one item, shown as dialog 13. Details, remove and, when the
     * back button is enabled, cancel are added in onCreate. connectionStatusChanged adds
     * change-quantity and cancel entries again on every connect.
     */
    private IconContextMenu itemActionsMenu = null;

    protected boolean onCreateOptionsMenuCalled;

    /**
     * Holds camera decode results until the activity is resumed, so processBarcodeData never runs
     * while another screen is in front.
     */
    private final ResumedRunner mResumedRunner = new ResumedRunner();

    /**
     * Arguments of a connectToMobileServer call, kept while the location permission request (code
     * 2) is pending. onRequestPermissionsResult replays the call with them.
     */
    private boolean mDisableStaticIP;

    private boolean mEnableWiFi;

    /**
     * Provider URIs for the items, alerts and item-alert mapping tables. Every query in this class
     * uses them.
     */
    protected DBColumnDefs dbColumnDefs;

    /**
     * Online flag maintained by setOnline. Back handling, cancel, price check, barcode acceptance
     * and alert requests check it to choose between a server round trip and offline behaviour.
     */
    protected boolean mIsConnectedToMobileServer = false;

    //// Public static constants (for Boolean definitions) ////
    public static final String SCREEN_STATE = "screenState"; // KEY

    /**
     * Item entry states, which say what the next keyed or scanned value means. LOYALTY changes the
     * keypad hint and the progress text. PRICE_CHECK and REMOVE_ITEM show the cancel button, send
     * item scans without a category, and return to NORMAL once their data is sent.
     */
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
    /**
     * Honeywell symbology names. mapHoneywellBarcodeSymbology compares against the same texts
     * written out as literals.
     */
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

    /**
     * Order matters here. Properties load first because the layout names, the item menu and the
     * service class come from them. The layout is set before any view lookup, and preferences are
     * read before the orientation switch. If properties or column definitions fail to load, fatal
     * dialog 8 is queued and onCreate carries on.
     */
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
            // The library's getInstance result is cast to this package's AppProperties type; many
            // later calls depend on this field.
            mAppProperties = (AppProperties) com.velderen.amplify.util.AppProperties.getInstance(getBaseContext());
        } catch (Throwable e) {
            String msg =  myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_properties_error"));
            String msgTmp = "";
            Log.e(TAG, msg, e);
            // For a DeviceException only its message is added to the dialog text; any other
            // Throwable adds its full stack trace.
            if (e instanceof DeviceException) {
            	msgTmp += "\n\n" + e.getMessage();
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                msgTmp += "\n\n" + sw.toString();
            }
            msg += msgTmp;
            // Queues dialog 8, which offers only Exit; onCreate keeps running after this call.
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
        // Language code this instance was built with. onConfigurationChanged and
        // hasLanguageChanged restart the activity when it no longer matches.
        activityLanguageCode = defaultLocale.getLanguage();

        mExiting = false;
        mProgressDialog = null;
        mAdBackgndSilver = false;
        mainActivity = MainActivity.this;

        // Create a last update bundle to save what was last being displayed //
        // This is done BEFORE the screen is (re-)oriented.
        if (lastUpdateBundle == null) {
            // Seeds the bundle from the saved state, so ITEM_ENTRY_STATE, totals, the last item
            // and the sign-off flag survive recreation.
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
            // getInt returns 0 when the key is absent, and the check below then replaces 0 with
            // ITEM_ENTRY_STATE_NORMAL. setItemEntryState also sets the cancel button to match.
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

        // Created before any binding so that sendToServer can test it. Messages are dropped until
        // onServiceConnected sets its messenger.
        mConnection = new MobileServerServiceConnection();

        // Default service class. It is replaced below when the mobile.connection.service property
        // names a class that can be loaded.
        Class<?> clazz = ServerConnectionService.class;

        // Set up the main/default screen file to use. Overrides are allowed.
        mMainScreenFile = "mob_sh_main";
        mMainScreenLHFile = "";
        try {
        	// Config keys can override both layout names. An empty left-hand name means there is
        	// no separate layout, and setScreenOrientation then mirrors the bottom buttons in
        	// place.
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
        // Only "lh" forces a rebuild here, because the layout just loaded is the right-hand one.
        if (mScreenOrientation.equals("lh")) {
        	setScreenOrientation(true);
        }

        //	Inflate the Menu for Item Details ..
        Resources resources = this.getResources();
        // The menu is displayed as dialog 13, whose onCreateDialog case returns
        // itemActionsMenu.createMenu; the same number is passed to its constructor.
        itemActionsMenu = new IconContextMenu(this, 13);

        // add menu items for selected item in List
        itemActionsMenu.addItem(resources, myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_item_context_menu_item_details")),
					            GlobalState.getResId(getApplication(), "drawable", "mob_sh_mag_glass"), ITEM_MENU_ACTION_DETAILS);
        
	    itemActionsMenu.addItem(resources, myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_item_context_menu_remove_item")),
	    						GlobalState.getResId(getApplication(), "drawable", "mob_sh_cart_red"), ITEM_MENU_ACTION_REMOVE);
        
            // The Cancel entry is added only when the back button is enabled.
            // connectionStatusChanged applies the same rule again on each connect.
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
                // A blank property keeps the default class; Class.forName failures are logged and
                // also keep the default.
                if (!className.equals(""))
                    clazz = Class.forName(className);
            } catch (Throwable t) {
                Log.w(TAG, "Unable to load class for service: " + t.getMessage(), t);
            }
            serviceIntent = new Intent(this, clazz);

            // The service is started as well as bound, so it keeps running after unbinding.
            // onDestroy always unbinds but stops the service only when mExiting is set.
            startService(serviceIntent);

            // And bind explicitly to that specific class
            boolean b = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "MainActivity service bound, rc=" + b);

            // Initialize the list view with an adapter...otherwise we get the 'no adapter attached' message
            ListView listView = (ListView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_item_list"));
            // Attaches the cursor adapter and starts loader CURSOR_LOADER_ID, whose callbacks fill
            // the list from the items table.
            initializeItemListAdapter(listView);

            // Put item click and long-click listeners on the list.
            ItemListOnClickListener listener = new ItemListOnClickListener();
            // One listener serves both taps and long taps; either opens the item actions menu for
            // the tapped row.
            listView.setOnItemClickListener(listener);
            listView.setOnItemLongClickListener(listener);

            // And finish the UI...
            initializeUI(lastUpdateBundle);

            try {
                // Defaults to true: each advertisement then alternates the banner background
                // between two drawables.
                toggleAdvertisementBackground = mAppProperties.getBundle().getConfigBoolean(
                        "advertisement.toggle.background", true);
            } catch (DeviceException e) {
                Log.e(TAG, "Unable to load properties.", e);
            }

            // Chooses between camera decoding and DataWedge broadcasts, and records the MC40 flag
            // that later code reads through mAppProperties.isRunningOnMC40.
            determineDeviceHardwareType();

        } // end-if mAppProperties!=null

        // Clear the cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// removeAllCookies takes a callback, and null means no result is reported; older API
        	// levels only have removeAllCookie.
        	CookieManager.getInstance().removeAllCookies(null);
        } else {
        	CookieManager.getInstance().removeAllCookie();
        }

        // Keep the screen on if the preference is set, and follow changes to it
        if (mPrefs.getBoolean("keep.screen.on", false)) {
            // The window flag follows the keep.screen.on preference now, and the listener below
            // keeps it in step with later changes.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // Adds or clears FLAG_KEEP_SCREEN_ON whenever the keep.screen.on preference changes while
        // this activity lives; other keys are ignored.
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

    /**
     * Creates the list adapter without a cursor and lets the loader supply one. initLoader reuses
     * an existing loader with the same id, so calling this again after a layout reload reconnects
     * to the loaded data instead of starting a new load.
     */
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

    /**
     * Loads every row of the items table with ITEM_PROJECTION, with no selection and in provider
     * order.
     */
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

    /**
     * changeCursor closes the previous cursor. areItemsInOrder follows the row count: 0 rows gives
     * false, and initializeUI then disables the item list button.
     */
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

    /**
     * Drops the cursor so the adapter holds no reference once the loader releases it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    /**
     * Devices without DataWedge use the Honeywell camera scanner singleton. MC40-type devices get
     * the broadcast receiver instead, and the flag is stored in the properties.
     */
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
        // Looks for a main-action activity in the older DataWedge package and then in the newer
        // one; a match in either counts as an MC40-class device.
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
        // The state check stops a second scan request, from the button or from a permission
        // result, while one is already running.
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
                // SCANNING makes onResume and onPause treat the camera activity as part of this
                // flow, so the scanner is kept while it is in front.
                screenState = SCREEN_STATE_SCANNING;
                decodeDependingOnHardware();
            } catch (Exception ex) {
                Log.e(TAG, "Decode()", ex);
                // If the scan cannot start, the saved state is restored so the screen does not
                // stay in SCANNING.
                screenStateMinusOne();
            }
        } else {
            Log.i(TAG, "Decode(), Ignoring due to already being in screenState = SCANNING");
        }
    } // end-decode()

    /**
     * The camera path needs the activation file from properties. The MC40 path drives DataWedge
     * through soft-scan broadcasts and shows a non-cancelable dialog whose only button stops the
     * scan.
     */
    protected void decodeDependingOnHardware() {
        if (!mAppProperties.isRunningOnMC40()) {
            byte[] activationFileString = mAppProperties.getHwActivationFile();
            if (activationFileString == null) {
                String msg = myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_honeywell_disabled_prompt"));
                displayOkDialogThenDismiss(msg);
                // Restores the previous state directly; screenStateMinusOne keeps its value here,
                // unlike a call to screenStateMinusOne().
                screenState = screenStateMinusOne;
            } else {
                // Starts the camera scan, with the inactivity timeout from properties; the result
                // comes back through onHSMDecodeResult.
                hwScanner.scanBarcode(this, activationFileString, mAppProperties.getTotalInactivityTimeoutSecs());
            }
        } else {
            // Makes sure the broadcast receiver exists before the scan is triggered, so the result
            // has a callback to reach.
            addBarcodeReceiverMC40();

            mc40ProgressDialog = new ProgressDialog(this);
            mc40ProgressDialog.setMessage(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_motorola_mc40_scanner_text")));
            mc40ProgressDialog.setCancelable(false);
            mc40ProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_cancel_button_text")),
                    new DialogInterface.OnClickListener() {
                        // Prevents a second tap from broadcasting STOP_SCANNING and restoring the
                        // state twice.
                        boolean buttonClickProcessed = false;

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!buttonClickProcessed) {
                                buttonClickProcessed = true;

                                Intent stopIntent = new Intent();
                                stopIntent.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
                                stopIntent.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "STOP_SCANNING");
                                sendBroadcast(stopIntent);

                                // Setting the field to null means a late result is then handled by
                                // onMC40ScanResult as a hardware-trigger scan.
                                if (mc40ProgressDialog != null) {
                                    mc40ProgressDialog.dismiss();
                                    mc40ProgressDialog = null;
                                }

                                screenStateMinusOne();
                            }
                        }
                    });
            // The dialog is shown before START_SCANNING is broadcast, so the result handler finds
            // it and dismisses it.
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
        // Delegates to GlobalState.myGetString with this class's tag and the base context.
        return GlobalState.myGetString(TAG, getBaseContext(), resourceId);
    }

    /**
     * Saves the item entry state and the last update bundle.
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the entry state in lastUpdateBundle and copies the whole bundle into outState;
        // onCreate merges it back. The menu button is disabled here and enabled again in onResume.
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
        // A system language change restarts the activity only when no language is forced in
        // preferences. With a forced language, hasLanguageChanged compares codes on resume
        // instead.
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
       // Compares the preferred language code with the one this instance was built with. For
       // example, a preference of "fr" on an instance built as "en" calls refresh() and returns
       // true. An absent preference returns false.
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
        // mExiting is set before finish, so onPause keeps the scanner and onDestroy stops the
        // connection service; the new instance starts the service again in its own onCreate.
        mExiting = true;
        this.finish();
        Intent intent = new Intent(this, this.getClass());
        // The action only marks why the activity is being relaunched; the target is this same
        // class.
        intent.setAction("android.intent.action.CONFIGURATION_CHANGED");
        startActivity(intent);

    }


	/**
	 * ItemIdAndSequence class contains itemId and sequence number to associate
	 * with each item in the items list.
	 */
	static class ItemIdAndSequence {
		/**
		 * The item code as the server returned it (responseItemCode) and its sequence in the
		 * transaction. Remove, alert and quantity messages send this pair back as the item code
		 * and ITEMSEQ.
		 */
		String mItemId;
		int mItemSequence;
		String mItemDescription;
		String mItemQuantity;
		/**
		 * Taken from the qtychg column; true lets displayQtyChgDialog offer a quantity change.
		 */
		boolean mQtyChgAllowed;

		public ItemIdAndSequence(String itemId, int sequence,
				String itemDescription, String itemQuantity, boolean isQtyChgAllowed) {
			this.mItemId = itemId;
			this.mItemSequence = sequence;
			this.mItemDescription = itemDescription;
			this.mItemQuantity = itemQuantity;
			this.mQtyChgAllowed = isQtyChgAllowed;
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		static String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

    /**
     * Restores the item display, properties, orientation and screen state, in that order, then
     * releases buffered dialogs and queued work. Running the buffers last means dialogs and
     * deferred scans find the final layout.
     */
    @Override
    protected void onResume() {
        Log.i("MainActivity", "onResume()");
        super.onResume();

        // Closes any soft keyboard left from before the pause and hides the entry field.
        hideKeypad();

        if (displayState == DISPLAY_CURRENT_ITEM) {
            displayCurrentItem();
        }
        SuperclassActivity.commonOnResume(this, "MainActivity", false);

        // Set up this class' Application Properties.
        if (mAppProperties == null) {
            try {
                mAppProperties = (AppProperties) com.velderen.amplify.util.AppProperties.getInstance(getBaseContext());
            } catch (Throwable e) {
                displayErrorAndEndApp(
                        myGetString(
                                GlobalState.getResId(getApplication(),
                                        "string",
                                        "mob_sh_properties_error"))
                                        + "\n\n"
                                        + e.getMessage());
            }
        }

        // Applies an orientation preference that was changed in the preferences screen while this
        // activity was paused.
        setScreenOrientation(false);

        mExiting = false;
        // These states belong to screens or scans that have ended by the time this activity is
        // visible again, so the saved state is restored. A state of 0 becomes NORMAL.
        if (SCREEN_STATE_ALERTS == screenState || SCREEN_STATE_ITEM_ALERTS == screenState || SCREEN_STATE_SCANNING == screenState) {
            screenStateMinusOne();
        } else if (screenState == 0) {
            screenState = SCREEN_STATE_NORMAL;
        }

        /* remember the base activity for the handler */
        mHandler.setActivity(mainActivity);
        // Replays the last dialog requested while paused; earlier requests from that time are
        // discarded.
        mHandler.resume();
        // Restarts the activity if the language preference was changed while it was paused.
        hasLanguageChanged();

        // The MC40 hardware trigger is set now, and again from a worker thread that passes a 250
        // ms delay argument to MC40Device.setScannerHardware.
        if (mAppProperties.isRunningOnMC40()) {
            // Set the hardware scan button now and again shortly afterwards.
            setMC40HwScannerButton(scanButtonEnabled, 0);
            new Thread(new Runnable() {
                @Override
                public void run(){
                    setMC40HwScannerButton(scanButtonEnabled, 250);
                }
            }).start();
        }

        //--Enable menu button
        setMenuButtonEnabled(true);
        mResumedRunner.onResume();
    }

    @Override
    protected void onPause(){
        // ResumedRunner is paused first, so a decode result arriving during the pause is deferred.
        mResumedRunner.onPause();
        Log.i("MainActivity", "onPause()");
        super.onPause();

        //--Disable menu button while paused
        setMenuButtonEnabled(false);

        // Dialog requests are buffered from here until onResume.
        mHandler.pause();

        // When the pause is caused by a sub-screen this activity opened (menu, alerts, help, scan,
        // preferences, details or HTML), the camera scanner is kept. Any other pause releases it
        // and registers this activity through GlobalState.addAndroidNotification.
        if(!mExiting
                && screenState  != SCREEN_STATE_MENU
                && screenState  != SCREEN_STATE_ALERTS
                && screenState  != SCREEN_STATE_ITEM_ALERTS
                && screenState  != SCREEN_STATE_HELP
                && screenState  != SCREEN_STATE_SCANNING
                && screenState  != SCREEN_STATE_PREFERENCES
                && screenState  != SCREEN_STATE_ITEM_DETAILS
                && screenState  != SCREEN_STATE_HTML) {
            // These screen states keep the scanner while the activity is paused.

            if(hwScanner != null){
                hwScanner.release();
            }

            GlobalState.getInstance().addAndroidNotification("MainActivity", this);

        }

        // The hardware trigger stays off while another screen is in front; onResume turns it back
        // on.
        if (this.mAppProperties.isRunningOnMC40()) {
            // Disable listening to physical hardware scan button
            setMC40HwScannerButton(false, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: detach the dialog handler, release the media player and scanner, drop
        // the MC40 receiver and the progress dialog. Then tell the server (message type 2) while
        // still bound, unbind, and stop the service only when exiting.
        super.onDestroy();
        Log.i("MainActivity", "Destroying MainActivity.");

        // Once the activity is detached, processMessage shows nothing, so dialog requests that
        // arrive after destruction are ignored.
        mHandler.setActivity(null); // this needs to be no matter what.

        // cleanup the media player
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (hwScanner != null) {
            hwScanner.deactivate();
        }

        if (this.mAppProperties.isRunningOnMC40()) {
            // Remove listener for Physical scans
            removeBarcodeReceiverMC40();
        }

        dismissProgressDialog();

        // Disconnect from the mobile server.
        if (mConnection.mServiceConnected) {
            Message msg1 = null;
            try {
                msg1 = Message.obtain(null, 2);
                msg1.replyTo = mMessenger;
                sendToServer(msg1);
            } catch (Exception e) {
                Log.e("MainActivity", "ERROR - onDestroy()", e);
            }
        }

        // The service was bound in onCreate only when properties loaded, and this check mirrors
        // that condition.
        if (null != mAppProperties) {
            /*
             * When an Activity is destroyed as part of shutting down AAP, we
             * need to remove ourselves from the Connection service.
             */
            unbindService(mConnection);

            if (mExiting) {
                /*
                 * If an Activity is truly exiting, stop the Connection service
                 * so that the AAP and all of its services are shut down as a
                 * single entity.
                 */
                Log.i("MainActivity", "Stopping the Connection service.");
                stopService(serviceIntent);
            }
        }
        Log.i("MainActivity", "MainActivity destroyed");
    }


    /**
     * Shows the custom menu instead of the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The platform options menu is never shown, because this method returns false. displayMenu
        // runs instead, from a runnable posted to mHandler that first sleeps 500 ms on that
        // handler's thread. Posted runnables bypass the pause buffering, since Handler runs a
        // message's callback instead of handleMessage. While the soft keyboard is up (KEYPAD
        // state) the request is ignored.
        super.onCreateOptionsMenu(menu);
        Log.i("MainActivity", "onCreateOptionsMenu()");
        Log.i("MainActivity", "currentAPIVersion = " + Build.VERSION.SDK_INT);

        if (screenState == SCREEN_STATE_KEYPAD) {
            Log.i("MainActivity", "Ignoring onCreateOptionsMenu() due to soft keyboard being displayed");
        } else {

            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Thread.sleep(500);
                            } catch (Throwable e) {
                                Log.i("MainActivity", "onCreateOptionsMenu() sleep", e);
                            }
                            displayMenu();
                        }

                        String copyright() {
                            return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
                        }
                    });
        }

        // if false the menu will not be displayed
        return false;
    }


    /**
     * Returning false keeps the platform menu hidden every time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i("MainActivity", "onPrepareOptionsMenu()");
        // return true if we wish to display the menu.
        return false;
    }

    /**
     * Handles actions based on the context menu item selected on the item list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the database id from the row's mob_sh_il_ItemId text and dispatches on the menu
        // item's resource id. Every selection is reported as handled.
        Log.i("MainActivity", "onContextItemSelected()");
        LinearLayout linearLayout = (LinearLayout)( (AdapterView.AdapterContextMenuInfo)item.getMenuInfo() ).targetView;
        String id = ((TextView)linearLayout.findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemId"))).getText().toString();
        if (item.getItemId() == GlobalState.getResId(getApplication(), "id", "mob_sh_display_item")) {
            showItemDetails(id);
        }
        else if (item.getItemId() == GlobalState.getResId(getApplication(), "id", "mob_sh_void_item")) {
            sendItemRemove(id);
        }
        return true;
    }

    /**
     * Invokes the appropriate context menu action
     */
    public boolean handleContextItemSelected(int menuChoice){
        // Acts on currentListViewItem, the database id stored by the list or current-item click
        // handler. Choices other than details, remove and change quantity take no action, and the
        // method still returns true.
        Log.i("MainActivity", "handleContextItemSelected()");
        switch (menuChoice) {
            case ITEM_MENU_ACTION_DETAILS:
                showItemDetails(currentListViewItem);
                break;
            case ITEM_MENU_ACTION_REMOVE:
                sendItemRemove(currentListViewItem);
                break;
            case ITEM_MENU_ACTION_CHG_QTY:
                displayQtyChgDialog(currentListViewItem);
                break;
        }
        return true;
    }

    /**
     * Saves the current screen state and opens ItemDetailsActivity with request 906;
     * onActivityResult restores the state when it returns.
     */
    protected void showItemDetails(String dbId) {
        screenStateMinusOne = screenState;
        screenState = SCREEN_STATE_ITEM_DETAILS;
        Intent launchIntent = new Intent(MainActivity.this, ItemDetailsActivity.class);
        launchIntent.putExtra("DB_ID", dbId);
        startActivityForResult(launchIntent, 906);
    }

    // Handles the "ok" button by going back.
    public void onOkButtonClick (View v) {
        // The OK button and the nav Back/Cancel button both call onBackPressed, so they unwind
        // exactly like the back key.
        onBackPressed();
    }

    // The nav bar's Back/Cancel button (layout mob_sh_nav_back_button) calls onBackButtonClick.
    public void onBackButtonClick(View v) { onOkButtonClick(v); }

    /**
     * Sends a request to the server to remove an item from the transaction.
     */
    protected void sendItemRemove(String itemCode) {
        // Removal needs the item's code and sequence, which are looked up from the database id. A
        // null or unknown id does nothing. On the receipt screen it first goes back, so the main
        // screen is showing.
        ItemIdAndSequence iis;

            if (null != itemCode) {
                if (screenState == SCREEN_STATE_RECEIPT) {
                    onBackPressed();
                }
                iis = getItemInfoByItemId(getBaseContext(), getContentResolver(), itemCode);
                if (iis != null) {
                    // Remove mode shows the cancel button and makes back send a cancel.
                    setItemEntryState(ITEM_ENTRY_STATE_REMOVE_ITEM);

                    Bundle data = null;
                    Message msg2NativeUI;

                    showProgressDialog(myGetString(
                            GlobalState.getResId(
                                    getApplication(),
                                    "string",
                                    "mob_sh_remove_status")));

                    data = new Bundle();
                    // Message type 8 carries ITEM_CODE and ITEMSEQ, with the sequence sent as
                    // text.
                    msg2NativeUI = Message.obtain(null, 8);

                    // Set up the data
                    data.putString("ITEM_CODE", iis.mItemId);
                    data.putString("ITEMSEQ", String.valueOf(iis.mItemSequence));

                    // Send the message
                    msg2NativeUI.setData(data);

                    sendToServer(msg2NativeUI);
                }
            }
    }

    /**
     * Search requests are not handled.
     */
    @Override
    public boolean onSearchRequested() {
        Log.i("MainActivity", "onSearchRequested()");

        return false;
    }


    /**
     * Ignored while exiting or reconnecting. On the main screen in normal, Wi-Fi scan or loyalty
     * entry, it ends or cancels the transaction. After a fatal init error it retries the
     * connection. From other screens it restores the main view, and in price check or remove mode
     * it sends a cancel and resets both states.
     */
    @Override
    public void onBackPressed() {
        final String METHOD = "onBackPressed()";
        hideCancelButton();

        Log.i("MainActivity", METHOD +
                ", screenState=" + screenState +
                " itemEntryState=" + itemEntryState +
                " mExiting=" + mExiting +
                " mReconnectInProgress=" + mReconnectInProgress);

        if (!mExiting && !mReconnectInProgress) {
            if (SCREEN_STATE_NORMAL == screenState && (itemEntryState == ITEM_ENTRY_STATE_NORMAL || itemEntryState == ITEM_ENTRY_STATE_SCANNING_WIFI_INFO || itemEntryState == ITEM_ENTRY_STATE_LOYALTY)) {
                // When online, an associate with sign-off enabled signs off if a loyalty ID is
                // required and cancels otherwise. Anyone else cancels a pending loyalty entry, or
                // voids through cancelTransaction.
                if (mIsConnectedToMobileServer) {
                    if(signoffEnabled && mAppProperties.isAssociateRole()) {
                        if (mAppProperties.isCustomerLoyaltyIDRequired()) {
                            sendSignoffToMobileServer();
                        }else {
                            sendCancelToMobileServer();
                        }
                    } else {
                        if(itemEntryState == ITEM_ENTRY_STATE_LOYALTY) {
                            sendCancelToMobileServer();
                        } else {
                            cancelTransaction(false);
                        }
                    }
                } else {
                    // Don't send a cancel if we're not connected to the mobile server.
                    cancelTransaction(false);
                }
                // Entry returns to NORMAL whichever path was taken above.
                setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            } else if (SCREEN_STATE_FATAL_INIT_ERROR == screenState) {
                // Retry from the fatal error screen: reconnect without changing Wi-Fi or static
                // IP, and clear the saved state.
                connectToMobileServer(false, false);
                screenState = SCREEN_STATE_NORMAL;
                screenStateMinusOne = 0;
            } else if ((screenState != SCREEN_STATE_PRICECHK) && (itemEntryState != ITEM_ENTRY_STATE_PRICE_CHECK) && (itemEntryState != ITEM_ENTRY_STATE_REMOVE_ITEM)) { // regular case
                if (SCREEN_STATE_NORMAL != screenState) {
                    hideKeypad();

                    // Hides the item list and the back button. The top area then shows either the
                    // current item or the instructions, following displayState.
                    makeItemListVisible(false);

                    if (displayState == DISPLAY_CURRENT_ITEM) {
                        displayCurrentItem();
                    } else {
                        LinearLayout layout = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_userInstructions"));
                        layout.setVisibility(View.VISIBLE);
                    }
                    findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_lowSectionLayout")).setVisibility(View.VISIBLE);

                    // Leaving the receipt (item list) view restores the toggle button's text,
                    // image and description and enables it again. Scan and keypad are enabled
                    // again unless an associate has already been told of a disconnect.
                    if (screenState == SCREEN_STATE_RECEIPT) {
                        TextView textView = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_itemlist_button_text"));
                        if (textView != null) {
                            textView.setText(GlobalState.getResId(getApplication(), "string", "mob_sh_itemlist_text"));
                        }

                        ImageButton button = (ImageButton) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_itemlist_button"));
                        if (button != null) {
                            button.setBackgroundResource(GlobalState.getResId(getApplication(), "drawable", "mob_sh_button_itemlist"));
                            button.setContentDescription(
                                    myGetString(
                                            GlobalState.getResId(
                                                    getApplication(),
                                                    "string",
                                                    "mob_sh_itemlist_text")));
                        }

                        setItemListButtonEnabled(true);

                        screenState = SCREEN_STATE_NORMAL;
                        if (!mUserHasBeenNotifiedOfDisconnect
                                || (!mAppProperties.isAssociateRole())) {
                            setScanAndKeypadButtonEnabled(true, true);
                        }
                    } else if (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) {
                        screenState = SCREEN_STATE_NORMAL;
                        sendSkipWifiPrinterSetupToMobileServer();
                    }
                    // Every state except KEYPAD and SCANNING returns to NORMAL and clears the
                    // history; those two restore the state saved when they began.
                    if (screenState != SCREEN_STATE_KEYPAD && screenState != SCREEN_STATE_SCANNING) {
                        screenState = SCREEN_STATE_NORMAL;
                        screenStateMinusOne = 0;
                    } else {
                        // Return to the previous screen state.
                        screenStateMinusOne();
                    }
                }
            } else {
                // In price check or remove mode, back sends the cancel key and resets the screen
                // and entry states without waiting for the reply.
                hideKeypad();
                sendCancelToMobileServer();
                screenState = SCREEN_STATE_NORMAL;
                screenStateMinusOne = 0;
                setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            }
        }
    }

    /**
     * This will populate the large top item section with the last item used.
     */
    protected void displayCurrentItem() {

        // The current-item layout's tag holds the item's database id, set in updateItemInfo. When
        // it is present, the alert icon is refreshed silently before the layout is shown.
        LinearLayout mainItemLayout = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));

        String itemDBId = (String) mainItemLayout.getTag();

        if (null != itemDBId) {
            // Refresh the alert icon for the current item.
            ItemIdAndSequence iis =
                    getItemInfoByItemId(getBaseContext(), getContentResolver(), itemDBId);
            if (null != iis) {
                Bundle data = new Bundle();
                data.putString("ITEMCODE", iis.mItemId);
                data.putString("ITEMSEQ", String.valueOf(iis.mItemSequence));
                updateItemAlertIcon(data, false);
            }
        }

        mainItemLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Handles when a key is hit.  This handles only the "ENTER" and "BACK" keys.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-up events count, so each press is handled once. Enter submits the entry field,
        // Back unwinds like the back key, and any other key returns false so the field handles it.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Handle a Manual entry event here:
            EditText editText = null;
            String editStr = null;
            boolean pwset = false;
            int inputType = -1;
            // Leaving the keypad restores the screen that was showing before it opened.
            if (screenState == SCREEN_STATE_KEYPAD) {
                screenStateMinusOne();
            }
            // The field is cleared, disabled and hidden before anything is sent, so a second Enter
            // finds it empty.
            editText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
            editStr = editText.getText().toString();
            editText.setText("");
            editText.setEnabled(false);
            editText.setVisibility(View.INVISIBLE);

            // A password transformation marks the value as secure, and sendScanOrTextData then
            // leaves the data out of the log.
            if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                pwset = true;
            }

            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            //Ensure the soft keypad is hidden
            mgr.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            inputType = editText.getInputType();
            // Empty input only redisplays the current item, and only when the items table has
            // rows.
            if (TextUtils.isEmpty(editStr)) {
                if(Log.isLoggable("MainActivity", Log.INFO)){
                    Log.i("MainActivity", "No item code entered.");
                }
                //If there are items then show the current item
                if(doItemsExist()){
                    displayCurrentItem();
                }
            } else if (InputType.TYPE_CLASS_NUMBER == (inputType & InputType.TYPE_CLASS_NUMBER)) {
                // Numeric fields accept only text made entirely of digits. "12345" runs i to 5,
                // equal to the length, and is sent. "12a45" stops at i = 2 and shows the
                // invalid-data dialog. The mask test also matches the phone class used by
                // setItemEditTextToDigitsOnly, since both classes set the number bit.
                int i = 0;
                for (; i < editStr.length(); i++) {
                    char p = editStr.charAt(i);
                    if (!Character.isDigit(p)) {
                        break;
                    }
                }
                if (i == editStr.length()) {
                    sendScanOrTextData(editStr, "KEYED", "item", pwset);
                } else {
                    final String text =
                            myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_keypad_data_invalid"));
                    displayOkDialogThenDismiss(text);
                }
            } else if (InputType.TYPE_CLASS_TEXT == (inputType & InputType.TYPE_CLASS_TEXT)) {
                // Text fields send whatever was typed; leaving the Wi-Fi printer prompt first
                // returns the screen to NORMAL.
                if (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) {
                    screenState = SCREEN_STATE_NORMAL;
                }
                sendScanOrTextData(editStr, "KEYED", "item", pwset);
            }
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(Log.isLoggable("MainActivity", Log.INFO)){
                Log.i("MainActivity", "Back button pressed");
            }
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Sends keyed or scanned data to the mobile server.
     * <p>
     * The bundle data is sent with the keys ITEM_CODE = the data, ITEM_CODE_FORMAT = "KEYED"
     * or the scan symbology, and SCAN_CATEGORY = the scan category.
     *
     * @param data
     *            The select data keyed or scanned
     * @param dataFormat
     *            "KEYED" or the symbology string of the scan
     * @param scanCategory the scan category; cleared for items during a price check or remove
     * @param secure true if the data must not be written to the log
     */
    protected void sendScanOrTextData(String data, String dataFormat, String scanCategory, boolean secure) {
        // Sends message type 7 with ITEM_CODE, ITEM_CODE_FORMAT and SCAN_CATEGORY, then shows a
        // progress dialog chosen by the entry state.
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, 7);
        bundle.putString("ITEM_CODE", data);
        bundle.putString("ITEM_CODE_FORMAT", dataFormat);
        // Only the "item" category is dropped in these modes; other categories such as loyaltyCard
        // keep their value.
        if("item".equals(scanCategory) &&
                (itemEntryState == ITEM_ENTRY_STATE_PRICE_CHECK ||
                itemEntryState == ITEM_ENTRY_STATE_REMOVE_ITEM )) {
            scanCategory = null;
        }
        bundle.putString("SCAN_CATEGORY", scanCategory);
        //logging the pertinent data to Android logger
        if(secure) {
            Log.i("MainActivity", "Sending DATA_IS_SECURE symbology=" + dataFormat + " " + scanCategory);
        } else {
            Log.i("MainActivity", "Sending " + data + " symbology=" + dataFormat + " " + scanCategory);
        }

        msg.setData(bundle);
        sendToServer(msg);

        // Keyed data gets the "processing keyed" text and everything else the scanned text, unless
        // the entry state chooses its own message.
        if ("KEYED".equals(dataFormat)) {
            showDataEntryProgressDialog(true);
        } else {
            showDataEntryProgressDialog(false);
        }
    }
    
    /**
     * This method displays a progress dialog to the user that corresponds to the
     * current state of item entry.
     * 
     * @param keyed true if the data was keyed rather than scanned
     */
    protected void showDataEntryProgressDialog(boolean keyed) {
        // Price check and remove are one-shot modes: once their data is sent, the entry state goes
        // back to NORMAL, which also hides the cancel button.
        String message;
        // ...Display the appropriate Processing message for the current item entry state
        switch (itemEntryState) {
        case ITEM_ENTRY_STATE_LOYALTY:// loyalty
            message =
                    myGetString(GlobalState.getResId(getApplication(), "string",
                            "mob_sh_loyalty_info_status"));
            break;
        case ITEM_ENTRY_STATE_PRICE_CHECK:
            message =
                    myGetString(GlobalState.getResId(getApplication(), "string",
                            "mob_sh_price_check_status"));

            // Return to the idle state.
            setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            break;

        case ITEM_ENTRY_STATE_REMOVE_ITEM:// RMI
            message =
                    myGetString(GlobalState.getResId(getApplication(), "string",
                            "mob_sh_remove_status"));

            // Return to the idle state.
            setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            break;
        default:
            if (keyed) {
                message =
                        myGetString(GlobalState.getResId(getApplication(), "string",
                                "mob_sh_processing_keyed_data"));
            } else {
                message =
                        myGetString(GlobalState.getResId(getApplication(), "string",
                                "mob_sh_processing_scanned_data"));
            }
            break;
        }

        showProgressDialog(message);
    }

    /**
     * Voids the transaction, or asks the user to confirm the cancel.
     */
    protected void cancelTransaction(boolean donotEnableUI) {
        // Unwinds to the main screen first when needed. When online, not exiting and allowed to
        // update the UI, it voids at once with message type 9. Otherwise it asks through yes/no
        // state "11", whose Yes sends the void with the OFFLINE flag unless a reconnect is in
        // progress.
        if(SCREEN_STATE_NORMAL != screenState || ITEM_ENTRY_STATE_REMOVE_ITEM == itemEntryState) {
            onBackPressed();
        }
        if (!mExiting && mIsConnectedToMobileServer && !donotEnableUI) {
            sendVoidTxnToMobileServer(false);
        } else {
            displayYesNoDialog(mAppProperties.getConfirmCancelTxnText(), "11");
        }
    }

    /**
     * While online and not already exiting, exit goes through cancelTransaction instead of
     * finishing. Otherwise it marks exiting and finishes, which also lets onDestroy stop the
     * service.
     */
    protected void exitApplication(){
        if (!mExiting && mIsConnectedToMobileServer) {
            cancelTransaction(false);
        } else {
            mExiting = true;
            finish();
        }
    }

    /**
     * Sends the same button key "10" as sendCancelToMobileServer, with a different progress text.
     */
    protected void sendSkipWifiPrinterSetupToMobileServer() {
        final String text =
                myGetString(GlobalState.getResId(getApplication(), "string",
                        "mob_sh_skip_wifi_printer"));
        showProgressDialog(text);
        sendButtonPressToMobileServer("10");
    }

    protected void sendCancelToMobileServer() {
        final String text =
                myGetString(GlobalState.getResId(getApplication(), "string",
                        "mob_sh_canceling_status"));
        showProgressDialog(text);
        sendButtonPressToMobileServer("10");
    }

    /**
     * Message type 9. When donotEnableUI is true it carries USER_DATA "OFFLINE", as sent from the
     * yes/no cancel confirmation.
     */
    protected void sendVoidTxnToMobileServer(boolean donotEnableUI) {
        final String text =
                myGetString(GlobalState.getResId(getApplication(), "string",
                        "mob_sh_canceling_txn"));
        showProgressDialog(text);

        Message msg = Message.obtain(null, 9);
        if (donotEnableUI) {
            Bundle bundle = new Bundle();
            bundle.putString("USER_DATA", "OFFLINE");
            msg.setData(bundle);
        }
        sendToServer(msg);
    }

    public void onSignOffButtonClick (final View v) {
        Log.i("MainActivity", "onSignOffButtonClick()");
        sendSignoffToMobileServer();
    }

    public void onApplyCouponsButtonClick (final View v) {
        Log.i("MainActivity", "onApplyCouponsButtonClick()");
        sendApplyCouponsMobileServer();
    }
    protected void sendApplyCouponsMobileServer() {
        showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string",
                "mob_sh_applying_coupons")));
        sendButtonPressToMobileServer("16");

    }
    /**
     * The coupon button exists only in the associate role, but the applyCoupons flag passed to the
     * menu is set in every role.
     */
    protected void setApplyCouponsButtonEnabled(boolean enabled) {
        ImageButton ib;
        if (mAppProperties.isAssociateRole()) {
            ib= (ImageButton)findViewById(
                    GlobalState.getResId(
                            getApplication(), "id", "mob_sh_apply_coupons_button"));
            if (null != ib) {
                ib.setEnabled(enabled);
            }
        }
        applyCoupons = enabled;
    }


    protected void sendSignoffToMobileServer() {
        showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string",
                "mob_sh_signing_off_status")));
        sendButtonPressToMobileServer("18");
    }

    /**
     * Unwinds to the main screen, enters loyalty mode so the keypad hint and progress text ask for
     * a loyalty number, and sends button key "19".
     */
    protected void sendAddCustomerToMobileServer() {
        if(SCREEN_STATE_NORMAL != screenState) {
            onBackPressed();
        }
        screenState = SCREEN_STATE_NORMAL;
        setItemEntryState(ITEM_ENTRY_STATE_LOYALTY);
        showProgressDialog(myGetString(
                GlobalState.getResId(
                        getApplication(), "string", "mob_sh_processing")));
        sendButtonPressToMobileServer("19");
    }

    /**
     * Every button press is message type 11 with its key in USER_DATA. Several dialogs reuse type
     * 11 with other USER_DATA values, such as "QUANTITY=n".
     */
    protected void sendButtonPressToMobileServer(String key) {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, 11);
        bundle.putString("USER_DATA", key);
        msg.setData(bundle);
        sendToServer(msg);
    }

	/**
	 * Request code 1 comes from activateScanner and activates the camera decoder. Code 0 comes
	 * from the scan button and starts decode. Code 2 comes from connectToMobileServer and replays
	 * the connection with the stored flags. If permission is refused, 0 and 1 only log while 2
	 * finishes the activity. The grant is checked again with checkSelfPermission rather than read
	 * from grantResults.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
			@NonNull int[] grantResults) {
		// Request code 1: camera permission for the hardware scanner
		if (requestCode == 1) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(
					android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
				// Permission has been granted by the user. Activate the Honeywell Scanner.
				Log.i("MainActivity", "User granted camera permission");
				this.hwScanner.activate(this.mainActivity, mAppProperties.getHwActivationFile(), mAppProperties.getTotalInactivityTimeoutSecs());
				
			} else {
				// The user didn't grant permission.
				Log.w("MainActivity", "User denied camera permission");
			}
		// Request code 0: camera permission for scanning
		} else if (requestCode == 0) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(
					android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
				// Permission has been granted by the user. Scan
				Log.i("MainActivity", "User granted camera permission");
				decode();
			} else {
				// The user didn't grant permission.
				Log.w("MainActivity", "User denied camera permission");
			}
		// Request code 2: location permission for WiFi info
		} else if (requestCode == 2) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) && (checkSelfPermission(
					android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				// Permission has been granted by the user. Login
				Log.i("MainActivity", "User granted location permission for wifi info");
				connectToMobileServer(mEnableWiFi, mDisableStaticIP);
			} else {
				// The user didn't grant permission: we cannot access WiFi info. Exit.
				Log.w("MainActivity", "User denied location permission for wifi info");
				finish();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * On Android 6.0 and later without camera permission, the scan waits for the request 0 result;
	 * otherwise it starts now.
	 */
	public void onScanButtonClick(View view) {
		Log.i("MainActivity", "onScanButtonClick()");
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(
				android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {// Require permission
			Log.i("MainActivity", "Requesting camera permission from user");
			this.requestPermissions(new String[]{ android.Manifest.permission.CAMERA }, 0);
		} else {
			decode();
		}
	}

	/**
	 * The same button toggles the item list: outside the receipt state it opens the list, inside
	 * it goes back.
	 */
	public void onItemListButtonClick(View view) {
		Log.i("MainActivity", "onItemListButtonClick()");
		if (screenState != SCREEN_STATE_RECEIPT) { // Display the item list
			displayItemList();
		} else { // Remove the item list and return to the Normal screen
			onBackPressed();
		}
	}

	/**
	 * Set the orientation of the app's main screen.
	 * If the current orientation does not match the preference stored in shared preferences,
	 * or when forceIt is true, load the layout for the new orientation or reorder the bottom buttons.
	 * 
	 * @param forceIt When true, don't check with shared prefs to see if the orientation actually needs to change. Just do it.
	 */
	public void setScreenOrientation(boolean forceIt) {
		// Without forceIt, the rebuild happens only when the stored preference differs from
		// mScreenOrientation, for example "rh" applied and "lh" stored. If a layout file exists
		// for the wanted hand, the layout is reloaded and the UI rebuilt. If not, the existing
		// buttons are mirrored in place.
		if (!forceIt) {
			String orientation = mPrefs.getString("mob_sh_pref_screen_orientation_key", null);
			// Retest to see whether we need to switch orientations
			if ((orientation != null) && !mScreenOrientation.equals(orientation)) {
				this.mScreenOrientation = orientation;
				forceIt = true;
			}
		}
		if (forceIt) {
			if (!this.mMainScreenFile.trim().equals("") && this.mScreenOrientation.equals("rh")) {
				// Records whether the old layout had a nav back button before the reload. If it
				// had none, the one in the new layout is removed, so the button's visibility
				// carries over.
				boolean hideBackButton = findViewById(R.id.nav_back_button) == null;
				Util.setContentView(this,
						GlobalState.getResId(getApplication(), "layout", this.mMainScreenFile));
				if (hideBackButton) {
					hideCancelButton();
				}
				// initializeUI reconnects every view of the new layout and restores it from
				// lastUpdateBundle.
				initializeUI(this.lastUpdateBundle);

				// initialize transaction alerts button. This is important here because there might be unread alerts waiting.
				initializeTxnAlerts();
			} else if (!this.mMainScreenLHFile.trim().equals("") && this.mScreenOrientation.equals("lh")) {
				boolean hideBackButton = findViewById(R.id.nav_back_button) == null;
				Util.setContentView(this,
						GlobalState.getResId(getApplication(), "layout", this.mMainScreenLHFile));
				if (hideBackButton) {
					hideCancelButton();
				}
				initializeUI(this.lastUpdateBundle);

				// initialize transaction alerts button. This is important here because there might be unread alerts waiting.
				initializeTxnAlerts();
			} else {
				// With no layout file for this hand, the four bottom buttons are removed and added
				// again, along with the scanner and keypad buttons when present. "rh" gives the
				// order 1, 2, 3, 4 with scanner before keypad; any other value gives 4, 3, 2, 1
				// with keypad before scanner.
				View but1 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button1"));
				View but2 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button2"));
				View but3 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button3"));
				View but4 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button4"));
				View but5 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_scanner_button"));
				View but6 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_keypad_button"));
				ViewGroup bottomButtons = (ViewGroup) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_bottombuttons"));
				// The layout params of button 1 and of the scanner button are reused for every
				// button in their group.
				ViewGroup.LayoutParams buttLayoutParam = but1.getLayoutParams();
				ViewGroup bottomButtons2 = null;
				ViewGroup.LayoutParams buttLayoutParam2 = null;
				if (but5 != null) {
					bottomButtons2 = (ViewGroup) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_bottombut2"));
					buttLayoutParam2 = but5.getLayoutParams();
				}
				try {
					bottomButtons.removeView(but1);
					bottomButtons.removeView(but2);
					bottomButtons.removeView(but3);
					bottomButtons.removeView(but4);
					if (but5 != null) {
						bottomButtons2.removeView(but5);
						bottomButtons2.removeView(but6);
					}
					if (this.mScreenOrientation.equals("rh")) {
						bottomButtons.addView(but1, 0, buttLayoutParam);
						bottomButtons.addView(but2, 1, buttLayoutParam);
						bottomButtons.addView(but3, 2, buttLayoutParam);
						bottomButtons.addView(but4, 3, buttLayoutParam);
						if (but5 != null) {
							bottomButtons2.addView(but5, 0, buttLayoutParam2);
							bottomButtons2.addView(but6, 1, buttLayoutParam2);
						}
					} else {
						bottomButtons.addView(but4, 0, buttLayoutParam);
						bottomButtons.addView(but3, 1, buttLayoutParam);
						bottomButtons.addView(but2, 2, buttLayoutParam);
						bottomButtons.addView(but1, 3, buttLayoutParam);
						if (but5 != null) {
							bottomButtons2.addView(but6, 0, buttLayoutParam2);
							bottomButtons2.addView(but5, 1, buttLayoutParam2);
						}
					}
				} catch (Throwable e) {
					Log.e("MainActivity", " ", e);
				}
			}
		}
	}

	/**
	 * Receipt state: hides the lower section, shows the list, and gives the toggle button its
	 * "remove list" text and image. Scan and keypad are disabled while the list is open.
	 */
	protected void displayItemList() {
		screenState = SCREEN_STATE_RECEIPT;
		findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_lowSectionLayout")).setVisibility(View.INVISIBLE);
		makeItemListVisible(true);
		TextView text = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_itemlist_button_text"));
		if (text != null) {
			text.setText(
					GlobalState.getResId(getApplication(), "string", "mob_sh_itemlist_toggle_text"));
		}
		ImageButton image = (ImageButton) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_itemlist_button"));
		if (image != null) {
			image.setBackgroundResource(GlobalState.getResId(getApplication(), "drawable", "mob_sh_button_itemlist_remove"));
			image.setContentDescription(myGetString(
					GlobalState.getResId(getApplication(), "string", "mob_sh_itemlist_toggle_text")));
		}
		setScanAndKeypadButtonEnabled(false, false);
	}

	/**
	 * Shown through HtmlActivity with dialog id 16; onActivityResult accepts that id and takes no
	 * further action.
	 */
	private void displayAboutScreen() {
		Log.i("MainActivity", "Display About");
		showHtmlDialog(16, AboutUtil.getInstance().generateAboutHTML(this));
	}

	/**
	 * Showing the list also turns the scan flag and the MC40 trigger off and shows the nav Back
	 * button; hiding the list removes that button. If a layout reload left the list without an
	 * adapter, a new one is created.
	 */
	protected void makeItemListVisible(boolean visible) {
		int visibility = View.VISIBLE;
		if (visible) {
			scanButtonEnabled = false;
			setMC40HwScannerButton(scanButtonEnabled, 0);
			showBackButton();
		} else {
			visibility = View.INVISIBLE;
			hideBackButton();
		}

		ListView itemList = (ListView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_item_list"));
		if (itemList.getAdapter() == null) {
			Log.d("MainActivity", "Adding item list adapter in makeItemListVisible()");
			initializeItemListAdapter(itemList);
		}

		itemList.setVisibility(visibility);
		findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_item_userText")).setVisibility(visibility);
		findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_item_horiz")).setVisibility(visibility);
	}

	protected void setItemListButtonEnabled(boolean enabled) {
		ImageButton button = (ImageButton) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_itemlist_button"));
		if (button != null) {
			button.setEnabled(enabled);
		}
		View text = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_itemlist_button_text"));
		if (text != null) {
			text.setEnabled(enabled);
		}
	}

	/**
	 * Launch the keypad
	 * 
	 * @param secureField - Boolean to specify whether the input edit field should be secured (to hide the data being input) 
	 * @param showKeypad - Boolean, true if the app wants the keypad to be forced open, false to just make keypad selectable
	 * @param timerDelay - If true, the keypad is shown again after a short delay.
	 * @param curScenarioHeaderText - The text shown in the header of the panel when the scenario is initiated.
	 * 
	 */
	public void onKeypadButtonClickCheckSecure(View view, boolean secureField, boolean showKeypad, boolean timerDelay, String curScenarioHeaderText) {
		Log.i("MainActivity", "onKeypadButtonClickCheckSecure()");
		// The current item area is hidden so the entry field takes its place.
		LinearLayout itemAndCustHolder = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));
		itemAndCustHolder.setVisibility(View.INVISIBLE);
		EditText keypadText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
		keypadText.setText("");
		keypadText.setEnabled(true);
		keypadText.requestFocus();

		// Secure contents now.
		if (secureField) {
			Typeface typeface = keypadText.getTypeface();
			// OR-ing in the password variation keeps the input class, so a digits-only field stays
			// numeric.
			keypadText.setInputType(keypadText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			keypadText.setTypeface(typeface); // setInputType() resets the Typeface, so we set it again.
			keypadText.setLongClickable(false); //Disable long click to avoid copying the password
			keypadText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// However, if we are not secure, set the textview as unsecure
		} else {
			if (keypadText.getTransformationMethod() instanceof PasswordTransformationMethod) {
				// Only undone when the field was masked, so a plain field keeps its long-click
				// setting and input type untouched.
				keypadText.setInputType(keypadText.getInputType() & (~InputType.TYPE_TEXT_VARIATION_PASSWORD));
				keypadText.setTransformationMethod(null);
				keypadText.setLongClickable(true);
			}
		}

		// Change the default hint text to the name of the next field associate role
		if (mAppProperties.isAssociateRole() && null == curScenarioHeaderText) {
			// For associates with no header given, the prompt currently in mob_sh_userText is used
			// as the hint only when it is the user ID, password or Wi-Fi printer prompt. The
			// printer prompt is replaced by the mob_sh_enter_wifi_printer text, and any other
			// prompt falls back to the default hint.
			TextView userView = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_userText"));
			// Get the value of our hint from the text in the userview in the panel
			curScenarioHeaderText = (String) userView.getText();
			if (null != curScenarioHeaderText) {
				String userID = mAppProperties.getReadyForUserIDText();
				String PasswordID = mAppProperties.getReadyForPWText();
				String WiFiPrinterInfo = mAppProperties.getReadyForWiFiPrinterInfoText();
				if ( !curScenarioHeaderText.equals(userID) && !curScenarioHeaderText.equals(PasswordID) && !curScenarioHeaderText.equals(WiFiPrinterInfo) ) {
					curScenarioHeaderText = null;
				} else if ( curScenarioHeaderText.equals(WiFiPrinterInfo) ) {
					curScenarioHeaderText = myGetString(
							GlobalState.getResId(getApplication(), "string", "mob_sh_enter_wifi_printer"));
				}
			}
		}
		// Null check could have changed values. Recheck to make sure still null and set the proper string if necessary.
		if (null == curScenarioHeaderText) {
			if (itemEntryState == ITEM_ENTRY_STATE_LOYALTY) {
				keypadText.setHint(GlobalState.getResId(getApplication(), "string", "mob_sh_keyed_loyalty_entry_text"));
			} else {
				keypadText.setHint(GlobalState.getResId(getApplication(), "string", "mob_sh_keyed_item_entry_text"));
			}
		} else // Override the default hint if a new value was provided (or assigned above if one was not provided)
		{
			keypadText.setHint(curScenarioHeaderText);
		}

		// The keyboard is forced open only from NORMAL, WIFI_PRINTER_INFO or PRICECHK. In other
		// states the field is only prepared and no screen state is saved.
		if (showKeypad
				&& ((screenState == SCREEN_STATE_NORMAL) || (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) || (screenState == SCREEN_STATE_PRICECHK))) {
			showCancelButton();

			// If the keypad has not already been invoked
			screenStateMinusOne = screenState; // Save the current screen state
			screenState = SCREEN_STATE_KEYPAD;

			// Bring up the keypad
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(keypadText, 0);
			// timerDelay requests the keyboard once more, 100 ms later, on the field's own message
			// queue.
			if (timerDelay) {
				final EditText keypadTextFinal = keypadText;
				// Slight pause to make sure the panel's main activity doesn't hide the entry pad
				keypadText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager innerMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						innerMgr.showSoftInput(keypadTextFinal, 0);
					}
				}, 100); // .1 seconds
			}
		}
	}

	/**
	 * Shows the field and keeps its current masking: a field that already has the password
	 * variation bit stays masked.
	 */
	public void onKeypadButtonClick(View view) {
		EditText keypadText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
		keypadText.setVisibility(View.VISIBLE);
		if (InputType.TYPE_TEXT_VARIATION_PASSWORD == (keypadText.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD)) //Keep the data secured if the field is already secured
		{
			onKeypadButtonClickCheckSecure(view, true, true, false, null);
		} else {
			onKeypadButtonClickCheckSecure(view, false, true, false, null);
		}

	} // end onKeypadButtonClick()

	/**
	 * Hides the keypad
	 */
	protected void hideKeypad() {
		// The field is disabled and hidden as well; onKeypadButtonClickCheckSecure and
		// handleEditTextKeyboards enable and show it again.
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText keypadText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
		mgr.hideSoftInputFromWindow(keypadText.getWindowToken(), 0);
		keypadText.setEnabled(false);
		keypadText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Display the back button in the nav bar. 
	 */
	private void showBackButton() {
		showBackButton(R.string.mob_sh_back_button_text);
	}

	/**
	 * Display the back button in the nav bar. 
	 * 
	 * @param textId - String resource ID of the text to display on the button. 
	 */
	private void showBackButton(int textId) {
		// Inflates the nav back button into nav_bar only when it is absent, then sets its label. A
		// layout without nav_bar gets no back button at all.
		ViewGroup rl = (ViewGroup) findViewById(R.id.nav_bar);
		if ( rl != null ) {
			Button backButton = (Button) findViewById(R.id.nav_back_button);
			if ( backButton == null ) {
				getLayoutInflater().inflate(R.layout.mob_sh_nav_back_button, rl);
				backButton = (Button) findViewById(R.id.nav_back_button);
			}
			backButton.setText(textId);
		}
	}

	/**
	 * Hide the back button in the nav bar. 
	 */
	private void hideBackButton() {
		// Removes the button view rather than hiding it, so showBackButton inflates a fresh one
		// next time.
		View backButton = findViewById(R.id.nav_back_button);
		if ( backButton != null ) {
			ViewGroup rl = (ViewGroup) findViewById(R.id.nav_bar);
			rl.removeView(backButton);
		}
	}

	/**
	 * Display the cancel button in the nav bar. 
	 */
	private void showCancelButton() {
		showBackButton(R.string.mob_sh_cancel_button_text);
	}

	/**
	 * Hide the cancel button in the nav bar. 
	 * 
	 * NOTE: The cancel Button and Back Button are the same thing -- just differently labelled.
	 */
	private void hideCancelButton() {
		hideBackButton();
	}

	/**
	 * Set the state of the Scan & Keypad buttons
	 * 
	 * @param isScanEnabled - Indicate whether the scan button should be enabled or disabled.
	 * @param isKeypadEnabled - Indicate whether the keypad button should be enabled or disabled.
	 */
	protected void setScanAndKeypadButtonEnabled(boolean isScanEnabled, boolean isKeypadEnabled) {
		// Set the state of the scanner button and corresponding scanner device use
		if (mAppProperties.isRunningOnMC40()) {
			// The MC40 trigger is only switched when EMDKDevice reports the opposite state.
			if (isScanEnabled) {
				// Activate the hardware scanner if it is not already enabled
				if (! EMDKDevice.isEnabled()) {
					setMC40HwScannerButton(true, 0);
				}
			} else {
				// Deactivate the hardware scanner if it is enabled
				if (EMDKDevice.isEnabled()) {
					setMC40HwScannerButton(false, 0);
				}
			}
		}
		this.scanButtonEnabled = isScanEnabled;
		View view = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_scan_image_button"));
		if ( null != view ) {
			view.setEnabled(isScanEnabled);
		}
		// Start or stop the barcode receiver
		if (mAppProperties.isRunningOnMC40()) {
			// The broadcast receiver follows the scan flag: it is created when scanning is enabled
			// and closed when scanning is disabled.
			if (isScanEnabled) {
				// Start decoding
				addBarcodeReceiverMC40();
			} else {
				// Stop decoding
				removeBarcodeReceiverMC40();
			}
		}

		// Set the keypad input state
		findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_keypad_image_button")).setEnabled(isKeypadEnabled);
	}

	public void onMenuButtonClick(View view) {
		Log.i("MainActivity", "onMenuButtonClick()");
		displayMenu();
	}

	/**
	 * If the keypad is up, it is closed and its saved state restored first, so the state saved for
	 * the menu is the screen under the keypad rather than KEYPAD. The menu is MenuListActivity
	 * with request 901, and the extras tell it which entries to enable.
	 */
	protected void displayMenu() {
		if (screenState == SCREEN_STATE_KEYPAD) {
			hideKeypad();
			// Restore the screen state from before the keypad was shown
			screenStateMinusOne();
		}
		screenStateMinusOne = screenState;
		screenState = SCREEN_STATE_MENU;

		Intent menuIntent = new Intent(this, MenuListActivity.class);
		menuIntent.putExtra("ItemsExist", areItemsInOrder);
		menuIntent.putExtra("RemoveEnabled", removeEnabled);
		menuIntent.putExtra("ApplyCoupons", applyCoupons);
		menuIntent.putExtra("SignoffEnabled", signoffEnabled);
		menuIntent.putExtra("PriceCheckEnabled", priceCheckEnabled);
		menuIntent.putExtra("TxnAlertsEnabled", txnAlertsEnabled);
		menuIntent.putExtra("AddCustomerEnabled", addCustomerEnabled);
		menuIntent.putExtra("WiFiPrintingEnabled", wiFiPrintingEnabled);
		menuIntent.putExtra("RequestAssistanceEnabled", mAppProperties.isRequestAssistanceEnabled());
		startActivityForResult(menuIntent, 901);
	}

	/**
	 * When offline, the user is told through notifyUserOfDisconnect and the price check button is
	 * disabled. When online, price check mode starts and button key "4" is sent.
	 */
	protected void startPriceCheck() {
		if (!mIsConnectedToMobileServer) {
			notifyUserOfDisconnect(myGetString(
					GlobalState.getResId(getApplication(), "string", "mob_sh_offline_price_check")), false);
			setPriceCheckButtonEnabled(false);
			screenState = SCREEN_STATE_NORMAL;
		} else {
			setItemEntryState(ITEM_ENTRY_STATE_PRICE_CHECK);
			showProgressDialog(myGetString(
					GlobalState.getResId(getApplication(), "string", "mob_sh_start_price_check")));

			// send button action that has code 4 to server to indicate we are starting price check
			sendButtonPressToMobileServer("4");
		}
	}

	protected void setMenuButtonEnabled(boolean enabled) {
		ImageButton button = (ImageButton) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_menu_button"));
		if (button != null) {
			button.setEnabled(enabled);
		}
		View text = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_menu_button_text"));
		if (text != null) {
			text.setEnabled(enabled);
		}
	}

	public void onAlertsButtonClick(View view) {
		invokeAlertsActivity(view, false);
	}

	/**
	 * Invokes the alerts activity and sets flags based on the category of alert
	 * 
	 * @param view
	 * @param isMenu - true to show the transaction alerts regardless of the view
	 */
	public void invokeAlertsActivity(View view, boolean isMenu) {
		// Transaction alerts (category "1", request 903, key "11") open from the menu or from the
		// transaction alerts button. Any other view, such as the advertising banner, opens
		// contextual alerts (category "0", request 904, key "15"). The key is sent to the server
		// only while online.
		screenStateMinusOne = screenState; // Save the current screen state
		screenState = SCREEN_STATE_ALERTS;
		Intent alertIntent = new Intent(this, AlertsActivity.class);
		int requestCode;
		String buttonAlertsTxn;
		if ( isMenu || ( null != view && view.getId() == GlobalState.getResId(getApplication(), "id", "mob_sh_alerts_txn_button")) ) {
			// txn alerts
			alertIntent.putExtra("CATEGORY", String.valueOf(1));
			requestCode = 903;
			buttonAlertsTxn = "11";
		} else { // contextual alerts
			alertIntent.putExtra("CATEGORY", String.valueOf(0));
			requestCode = 904;
			buttonAlertsTxn = "15";
		}

		// inform app server about the pressed button
		if (mIsConnectedToMobileServer) {
			sendButtonPressToMobileServer(buttonAlertsTxn);
		}
		this.startActivityForResult(alertIntent, requestCode);
	}

	/**
	 * Called to enable or disable the alerts button.
	 * 
	 * @param enabled boolean
	 */
	protected void setAlertsButtonEnabled(boolean enabled) {
		// The unread badge shows only when the button is enabled and the count is above 0; for
		// example, 3 unread gives "3". Disabling hides it. When transaction alerts live in the
		// menu, the new state is broadcast with action com.tcx.TxnAlertsAction.
		ImageButton button = (ImageButton) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_alerts_txn_button"));
		if (button != null) {
			button.setEnabled(enabled);
		}
		View text = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_alerts_txn_button_text"));
		if (text != null) {
			text.setEnabled(enabled);
		}
		TextView numUnread = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_alerts_txn_unread"));
		if (numUnread != null) {
			if (enabled && numberOfUnreadTxnAlerts > 0) {
				numUnread.setVisibility(View.VISIBLE);
				numUnread.setText(String.valueOf(numberOfUnreadTxnAlerts));
			} else {
				numUnread.setVisibility(View.INVISIBLE);
			}
		}
		this.txnAlertsEnabled = enabled;
		// broadcast to menu screen
		if (mAppProperties.isTxnAlertsInMenu()) {
			Intent alertsEnabledIntent = new Intent();
			alertsEnabledIntent.setAction("com.tcx.TxnAlertsAction");
			alertsEnabledIntent.putExtra("SHOW_ALERTS", txnAlertsEnabled);
			Log.i("MainActivity", "Sending bcast to menu of new txn alert");
			this.sendBroadcast(alertsEnabledIntent);
		}
	}

	public void onPriceCheckButtonClick(View view) {
		Log.i("MainActivity", "onPriceCheckButtonClick()");
		onPriceCheck();
	}

	/**
	 * Unwinds to NORMAL first, then sets PRICECHK before startPriceCheck, which sets the state
	 * back to NORMAL when offline.
	 */
	public void onPriceCheck() {
		Log.i("MainActivity", "onPriceCheck()");
		if (SCREEN_STATE_NORMAL != screenState) {
			onBackPressed(); // Use onBackPressed to unwind back to the normal state
		}
		screenState = SCREEN_STATE_PRICECHK;
		startPriceCheck();
	}

	/**
	 * Finish and sign-off share one button. With sign-off disabled, the press is sent as key "17"
	 * after a processing dialog.
	 */
	public void onFinishSignoffButtonClick(View view) {
		Log.i("MainActivity", "onFinishSignoffButtonClick()");
		// If signoff is enabled
		if (signoffEnabled) {
			sendSignoffToMobileServer();
		} else {
			// If signoff is not enabled, send a message to the server anyway
			showProgressDialog(myGetString(
					GlobalState.getResId(getApplication(), "string", "mob_sh_processing")));
			sendButtonPressToMobileServer("17");
		}
	}

	/**
	 * When price check lives in the menu, only the flag changes; displayMenu passes that flag on.
	 */
	protected void setPriceCheckButtonEnabled(boolean enabled) {
		// When the PRICE_CHECK_IN_MENU property is set, the priceCheckButton is not available on the main screen
		if (!mAppProperties.isPriceCheckInMenu()) {
			ImageButton button = (ImageButton) this.findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_pricechk_button"));
			if (button != null) {
				button.setEnabled(enabled);
			}
			View text = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_pricechk_button_text"));
			if (text != null) {
				text.setEnabled(enabled);
			}
		}
		priceCheckEnabled = enabled;
	}

    /**
     * Associate role only. The sign-off flag is saved in lastUpdateBundle so initializeUI can
     * rebuild the button. When finish is enabled, its label and image take priority: (true, true)
     * shows Finish, (false, true) shows Sign off, and (false, false) keeps the last look and only
     * disables the button.
     */
    protected void setFinishSignoffButtonEnabled(final boolean finishEnabled, final boolean signoffEnabled)
    {
        if (mAppProperties.isAssociateRole()) {
            this.signoffEnabled = signoffEnabled;
            lastUpdateBundle.putBoolean("SignoffEnabled", signoffEnabled);
            
            final boolean isEnabled = (finishEnabled || this.signoffEnabled);
                        
            // Button
            final ImageButton finishSignoffButton = (ImageButton)findViewById(GlobalState.getResId(this.getApplication(), "id", "mob_sh_finish_signoff_button"));
            if (finishSignoffButton != null) {
                final TextView button_text = (TextView)findViewById(GlobalState.getResId(this.getApplication(), "id", "mob_sh_finish_signoff_button_text"));
                
                if (finishEnabled || signoffEnabled) {
                    String buttonTextString;
                    String buttonBackgroundString;
                    
                    if (finishEnabled) {
                        buttonTextString = "mob_sh_finish_button";
                        buttonBackgroundString = "mob_sh_button_finish";
                    }
                    else {
                        buttonTextString = "mob_sh_menu_list_signoff";
                        buttonBackgroundString = "mob_sh_button_signoff";
                    }
                    
                    button_text.setText(
                        GlobalState.getResId(this.getApplication(), "string", buttonTextString));
                    finishSignoffButton.setBackgroundResource(
                        GlobalState.getResId(this.getApplication(), "drawable", buttonBackgroundString));
                }
                
                finishSignoffButton.setEnabled(isEnabled);
            }
            
            final View finishSignoffButtonText = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_finish_signoff_button_text"));
            
            if (finishSignoffButtonText != null) {
                finishSignoffButtonText.setEnabled(isEnabled);
            }
        }
    }
    
    /**
     * The cancel button shows only in price check and remove modes; every other state removes it,
     * so this call also cleans up the nav button.
     */
    public void setItemEntryState(final int state)
    {
        // Entry states 3 and 4 show the cancel button
        if((state == ITEM_ENTRY_STATE_PRICE_CHECK) || (state == ITEM_ENTRY_STATE_REMOVE_ITEM)) {
            showCancelButton();
        }
        else {
            hideCancelButton();
        }

        itemEntryState = state;
    }
    
    /**
     * Opens the alerts for the current item with request 902; the database id comes from the
     * button tag set in updateItemAlertIcon.
     */
    public void onItemAlertsButtonClick(final View view)
    {
        Log.i("MainActivity", "onItemAlertsButtonClick()");
        screenStateMinusOne = screenState;
        screenState = SCREEN_STATE_ITEM_ALERTS;
        sendItemAlertsButtonPress();
        final String item_code = (String)view.getTag();
        final Intent intent = new Intent(this, AlertsActivity.class);
        intent.putExtra("DB_ID", item_code);
        startActivityForResult(intent, 902);
    }
    
    /**
     * Same flow for a list row, with request 905; the id is read from the clicked view's tag.
     */
    public void onItemListAlertsButtonClick(final View view)
    {
        Log.i("MainActivity", "onItemListAlertsButtonClick()");
        screenStateMinusOne = screenState;
        screenState = SCREEN_STATE_ITEM_ALERTS;
        sendItemAlertsButtonPress();
        final String alerts_key = (String)view.getTag();
        final Intent intent = new Intent(this, AlertsActivity.class);
        intent.putExtra("DB_ID", alerts_key);
        startActivityForResult(intent, 905);
    }
    
    public void sendItemAlertsButtonPress()
    {
        sendButtonPressToMobileServer("12");
    }

    /*
     * ************************************************** START - Methods BELOW
     */
    /* 
     * Shows the given text to the user and puts item entry into QR barcode reading state
    */
    public void prepareForQrBarcodeWifiInfoScan(final String accessPoint)
    {
        ((TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_userText"))).setText(accessPoint);

        // Only scanning is allowed while waiting for the Wi-Fi QR code. Entry state 5 makes
        // processBarcodeData treat the next scan as connection data.
        setScanAndKeypadButtonEnabled(true, false);
        setItemEntryState(ITEM_ENTRY_STATE_SCANNING_WIFI_INFO);
    }

    /**
     This method will initiate a connection to the mobile server
        
         @param enableWiFi
         @param disableStaticIP
         */
    public void connectToMobileServer(final boolean enableWiFi, final boolean disableStaticIP)
    {
        // Works only until the initial connection completes; later calls just log a warning.
        if (!mAppProperties.isInitialConnectToMeComplete())
        {
            boolean bWifiEnabled = true;
    
            try {
    			// Defaults to true, so a key that is absent or unreadable still leads to the
    			// permission check.
    			bWifiEnabled = mAppProperties.getBundle().getConfigBoolean("mobile.wifi.enabled", true);
    		} catch (DeviceException e) {
                Log.wtf("Can't get AppProperties instance", e);
    		}
            
            // If we are running SDK version 8.1.0 or higher AND wifi is enabled AND the location permission has not been granted request it now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && 
                bWifiEnabled &&
                usesPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                // On Android 8.1 and later, when Wi-Fi is enabled and the manifest declares coarse
                // location but it is not granted, the flags are stored and request code 2 is
                // raised. onRequestPermissionsResult then calls this method again.
                mEnableWiFi = enableWiFi;
                mDisableStaticIP = disableStaticIP;
                Log.i("MainActivity", "Requesting location permission for wifi info");
                requestPermissions(new String [] {Manifest.permission.ACCESS_COARSE_LOCATION}, 2);                
            } else {
                Log.i("MainActivity", "Connecting to mobile server...");
                showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_connecting")));
                final Bundle data = new Bundle();
                // The connection request is message type 3, carrying the two flags as booleans
                // USER_DATA and USER_DATA2.
                final Message message = Message.obtain(null, 3);
                data.putBoolean("USER_DATA", enableWiFi);
                data.putBoolean("USER_DATA2", disableStaticIP);
                message.setData(data);
                sendToServer(message);
            }
        }
        else
        {
            Log.w("MainActivity", "connectToMobileServer() called after successful connection was established");
        }
    }

    /**
     * Resets the main screen to NORMAL with the entry field hidden and the instructions shown,
     * then sets the buttons from the bundle. An empty bundle, meaning nothing has been received
     * yet, disables scan, keypad, price check, finish/sign-off and coupons. A non-empty bundle
     * enables scan, keypad and price check and replays the totals and item info.
     */
    protected void initializeUI(final Bundle update)
    {
        screenState = SCREEN_STATE_NORMAL;

        // Initialize list screen data
        makeItemListVisible(false);

        // Initialize textfields
        // Item Entry TextBox
        final EditText itemEditText = 
            (EditText)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
        // This activity's onKey receives Enter and Back from the field.
        itemEditText.setOnKeyListener(this);
        itemEditText.setEnabled(false);
        itemEditText.setVisibility(View.INVISIBLE);
        
        final LinearLayout userInstructionsLayout = 
                (LinearLayout)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_userInstructions"));
        userInstructionsLayout.setVisibility(View.VISIBLE);
        
        displayState = DISPLAY_USER_MSG;
        
        // Disable Alerts Text Button
        final View alertsTextButton = 
            findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemAlertButton"));
        alertsTextButton.setEnabled(false);
        alertsTextButton.setVisibility(View.INVISIBLE);

        // Main buttons
        // Item List Button
        if (areItemsInOrder)
        {
            setItemListButtonEnabled(true);
        }
        else
        {
            setItemListButtonEnabled(false);
        }
        
        if(update.size() == 0) {
            // Buttons
            setScanAndKeypadButtonEnabled(false, false);
            setPriceCheckButtonEnabled(false);
            setFinishSignoffButtonEnabled(false, false);
            setApplyCouponsButtonEnabled(false);
        }
        else {
            // Buttons
            setScanAndKeypadButtonEnabled(true, true);
            setPriceCheckButtonEnabled(true);
            if (mAppProperties.isAssociateRole())
            {
                final boolean signoffEnabled = update.getBoolean("SignoffEnabled", false);               
                // Rebuilds the finish/sign-off button from the saved flag: a saved sign-off shows
                // Sign off, otherwise Finish.
                setFinishSignoffButtonEnabled(!signoffEnabled, signoffEnabled);
                setApplyCouponsButtonEnabled(false);
            }
            // Set the totals
            updateTotals(update);
            
            // Set the info for the item that was just entered
            updateItemInfo(update);
        }

        setMenuButtonEnabled(true);

        // BEGIN - bottom shopper advertising area
        findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_advertising")).setOnClickListener(new AdvertisingClickHandler());
        //END - advertising area

        // Give the relative layout its parent activity
        MSRelativeLayout.setParentActivity(this);

        // Alerts start disabled; initializeTxnAlerts enables them when transaction alerts exist.
        setAlertsButtonEnabled(false);
    }

	/**
	 * onClick listener for clicking on the advertising image. Invoked when
	 * clicking on that image.
	 */
	private class AdvertisingClickHandler implements View.OnClickListener {
		/**
		 * Banner taps open the contextual alerts, because the banner is not the transaction alerts
		 * button.
		 */
		@Override
		public void onClick(View view) {
			onAlertsButtonClick(view);
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}
    
    /**
     * Counts transaction alerts (category 1) whose read column is 0. The alerts button is enabled
     * when any alert exists, read or not; for example, 4 alerts with 1 unread enable the button
     * with badge 1. Query errors are logged and leave the count at 0.
     */
    protected void initializeTxnAlerts()
    {
        // Set number of unread transaction alerts - read from database
        Cursor result = null;
        try
        { 
            numberOfUnreadTxnAlerts = 0;
            String[] alertColumns = {
                    "number",
                    "read"
            };

            String[] arguments = {
                String.valueOf(1) 
            };

            result = getContentResolver().query(
                    dbColumnDefs.getAlertsTable().CONTENT_URI, 
                    alertColumns, 
                    "category=?", 
                    arguments,
                    null);

            Log.i("MainActivity", "Number of Txn Alerts = " + result.getCount());
            if (result.getCount() > 0)
            {
                result.moveToFirst();
                while (result.isAfterLast() == false)
                {
                    int readValue = result.getInt(result.getColumnIndex("read"));
                    if (readValue == 0) 
                    {
                        numberOfUnreadTxnAlerts++;
                    }
                    result.moveToNext();
                }
                setAlertsButtonEnabled(true);
            }
            else
            {
                setAlertsButtonEnabled(false);
            }
        }
        catch (Throwable t)
        {
            Log.e("MainActivity","initializeAlerts() txn alerts",t);
        }
        finally
        {
            if (result != null) result.close();
        }        
    }
    
    /**
     * Both preferences default to on; the vibration lasts 300 ms.
     */
    protected void doAlertVibrateAndSound() 
    {
        // get the vibrate setting
        boolean vibrate = mPrefs.getBoolean("mob_sh_pref_alert_vibrate_key", true);
        boolean sound = mPrefs.getBoolean("mob_sh_pref_alert_sound_key", true);
       
        if(vibrate) {
            ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300L);
        }
        
        if(sound) {
            playSound();
        }
    }

    // play sound for new alert
    void playSound() 
    {
        // The player is created once. If the alert sound is still playing, the player is stopped,
        // released and created again, so a new alert restarts the sound from the beginning.
        if(mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(),GlobalState.getResId(getApplication(), "raw", "mob_sh_alert"));
            mediaPlayer.setLooping(false);
        }
    
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(getApplicationContext(),GlobalState.getResId(getApplication(), "raw", "mob_sh_alert"));
            mediaPlayer.setLooping(false);
        }
        
        mediaPlayer.start();
    }

	/**
	 * ItemAlertData class contains alert information for an item.
	 */
	static class ItemAlertData {
		/** Does the item have received alerts? */
		boolean mHasAlerts;

		/** Alert database id for the item */
		int mDatabaseId;

		/**
		 * Number of item-alert mapping rows with read = 0; it is only computed when the item row
		 * flags alerts.
		 */
		int mNumUnreadAlerts;

		public ItemAlertData(boolean hasAlerts, int databaseId,
				int numUnreadAlerts) {
			this.mHasAlerts = hasAlerts;
			this.mDatabaseId = databaseId;
			this.mNumUnreadAlerts = numUnreadAlerts;
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		static String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}
    
    /**
     * Looks up the item by ITEMCODE and ITEMSEQ and returns null if either is absent. With several
     * matching rows the highest _id wins, because of the "_id DESC" order. With no match it
     * returns null. Otherwise alerts = 1 sets mHasAlerts, and only then are unread alerts counted.
     */
    protected ItemAlertData getItemInfoFromDatabase(Bundle updateBundle) 
    {
        String itemCode = updateBundle.getString("ITEMCODE");
        String itemSequence = updateBundle.getString("ITEMSEQ");
        ItemAlertData returnVal = null;
        if(itemCode != null && itemSequence != null) {
    
            String[] arguments = {
                itemCode,
                itemSequence
            };
            
            String[] projection = {
                 "alerts",
                 "_id"
            };
            
            String selection = "responseItemCode=? AND itemSequence=?";
            
            Cursor results = null;
            int id = -1;
            boolean newerAlerts = false;
            try 
            {
                results = getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, selection, arguments, "_id DESC");
                if(results.getCount() > 0) 
                {
                    // get the first one.
                    results.moveToFirst();
                    id = results.getInt(results.getColumnIndex("_id"));
                    newerAlerts = results.getInt(results.getColumnIndex("alerts")) == 1;
                }
            }
            finally 
            {
                if(results != null) 
                    results.close();
            }
            
            if(id != -1) {
            	int numUnreadAlerts = 0;
            	if(newerAlerts) {
            		numUnreadAlerts = getNumberOfUnreadItemAlerts(this, itemCode, Integer.valueOf(itemSequence));
            	}
            	
               returnVal = new ItemAlertData(newerAlerts, id, numUnreadAlerts);
            }
        }
        
        return returnVal;
    }
    
    /**
     * Converts the database id to code and sequence, then to an unread count; an unknown id gives
     * 0.
     */
    protected int getNumberOfUnreadItemAlerts(String itemDbId)
    {
        final ItemIdAndSequence item = getItemInfoByItemId(getBaseContext(), getContentResolver(), itemDbId);
        if (item != null) 
        {
            return getNumberOfUnreadItemAlerts(this, item.mItemId, item.mItemSequence);
        }
        else 
        {
            return 0;
        }
    }
    
    /**
     * True when the items table has at least one row; a failed query is logged and reported as
     * false.
     */
    public boolean doItemsExist() 
    {
        String[] projection = {"_id"};
        Cursor results = null;
        boolean returnVal = false;
        
        try 
        {
            results = getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, null, null, null);
            returnVal = results.getCount() > 0;
        } 
        catch(Throwable t) 
        {
            Log.e("MainActivity", "ERROR determining whether items exist.",t);
        }
        finally 
        {
            if(results != null) 
            {
                results.close();
            }
        }
        
        return returnVal;
    }
    
    /**
     * Static, so it takes the context and resolver as parameters instead of using the activity.
     * Queries one row by _id and returns null when there is no match or any error occurs.
     */
    public static ItemIdAndSequence getItemInfoByItemId(Context context, ContentResolver resolver, String itemId) 
    {
        String[] selectionArgs = {
           itemId
        };
        String[] projection = {
            "responseItemCode",
            "itemSequence",
            "description",
            "quantity",
            "qtychg"
        };
        
        Cursor results = null;
        
        ItemIdAndSequence returnVal = null;
        try 
        {
            results = resolver.query(DBColumnDefs.getInstance(context).getItemsTable().CONTENT_URI, projection, "_id=?", selectionArgs, null);
            if(results.getCount() > 0) 
            {
                results.moveToFirst();
                String responseItemCode = 
                        results.getString(results.getColumnIndex("responseItemCode"));
                int itemSequence = results.getInt(results.getColumnIndex("itemSequence"));
                String description = results.getString(results.getColumnIndex("description"));
                String quantity = results.getString(results.getColumnIndex("quantity"));
                // Any non-zero qtychg value allows a quantity change.
                boolean qtyChgAllowed = results.getInt(results.getColumnIndex("qtychg")) != 0;
                
                returnVal = new ItemIdAndSequence(responseItemCode, itemSequence, description, quantity, qtyChgAllowed);
            }
        } 
        catch(Throwable t) 
        {
            Log.e("MainActivity", "ERROR getting item code and sequence.", t);
        }
        finally 
        {
            if(results != null) 
                results.close();
        }
        
        return returnVal;
    }
    
    /**
     * Counts mapping-table rows for the item code and sequence whose read column is 0; for
     * example, three rows with read 1, 0, 0 give 2. On an error the count reached so far is
     * returned.
     */
    protected static int getNumberOfUnreadItemAlerts(final Context context, String itemCode, int transSeq) 
    {
    	String[] columns = {
    		"_id",
    		"read"
    	};
    	
    	String selection = "responseItemCode=? AND itemSequence=?";
    	
    	String arguments[] = {
    			itemCode,
    			String.valueOf(transSeq)
    	};
    	
    	int numberUnread = 0;
    	
    	Cursor results = null;
    	
    	try {
    		results = context.getContentResolver().query(DBColumnDefs.getInstance(context).getItemAlertsMappingTable().CONTENT_URI, columns, selection, arguments, null);
    		if(results.getCount() > 0) {
    			results.moveToFirst();
    			
    			while(results.isAfterLast() == false) {
    				boolean read = results.getInt(results.getColumnIndex("read")) != 0;
    				if(read == false) {
    					numberUnread++;
    				}
                                
    				results.moveToNext();
    			}
    		}
    	}
        catch(Throwable t) {
            Log.e("MainActivity", "get unread item alerts",t);
        }
    	finally {
    		if(results != null) {
    			results.close();
    		}
    	}
    	
    	return numberUnread;
    }
    

    /**
     * Restores the saved state and clears it, treating a saved 0 as NORMAL. Calling it twice in a
     * row therefore lands on NORMAL.
     */
    protected void screenStateMinusOne()
    {
        screenState = screenStateMinusOne;
        screenStateMinusOne = 0;

        if (screenState == 0)
        {
            screenState = SCREEN_STATE_NORMAL;
        }
    }

    /**
     * Camera devices only, where hwScanner is set. The activation file must have exactly the size
     * given by properties, otherwise fatal dialog 8 ends the app. With a file of the right size,
     * it requests camera permission (code 1) on Android 6.0 and later, or activates the decoder at
     * once.
     */
    protected void activateScanner()
    {
        if (hwScanner != null)
        {
            // Initialize the camera
            byte[] activationFileByteArray = mAppProperties.getHwActivationFile();

            if (activationFileByteArray != null)
            {
                // verify that the ActivationFile file sent from the ME is correct
                if (activationFileByteArray.length != mAppProperties.getActivationFilesize())
                {
                    displayErrorAndEndApp("ERROR - The Activation.bin file sent from the ME to the phone is the wrong size.  The file should be " + mAppProperties.getActivationFilesize() + " bytes but the ME filesize is " + activationFileByteArray.length + ".  Please extract the current Activation.bin file from CMVC and rebuild.");
                }
                else {
                    // If we are running SDK version 6.0.0 or higher and the camera permission has not been granted request it now.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                        Log.i("MainActivity", "Requesting camera permission from user");
                        requestPermissions(new String [] {Manifest.permission.CAMERA}, 1);                
                    } else {
                        hwScanner.activate(mainActivity, activationFileByteArray, mAppProperties.getTotalInactivityTimeoutSecs());
                    }
                }
            }
        }
    }

    /**
     * Dialog 8 offers only an Exit button, and creating it also disables alerts, the menu and the
     * scanner.
     */
    protected void displayErrorAndEndApp(final String errorText)
    {
        final Bundle b = new Bundle();
        b.putString("ERROR_TEXT", errorText);
        myShowDialog(8, b);
    }
	
	
	/**
	 * Called by OS as it prepares each dialog to be displayed
	 * @see android.app.Activity#onCreateDialog(int, Bundle)
	 */		
	@SuppressWarnings("unused")
	public Dialog onCreateDialog(int id, Bundle args) {
		// Builds the dialogs requested through myShowDialog; args carry STATE and ERROR_TEXT for
		// every type. Apart from id 13, each dialog is created through createNewDialog, which
		// cancels the previously tracked one. Buttons that message the server use a
		// buttonClickProcessed flag, so a double tap sends only once.
		AlertDialog.Builder builder;
		
		Dialog dialog = null;
		String state=null;
		String dialogTitle=null;
		String errorText=null;
		String firstXChars=null;
		// Only the first 50 characters of the text are logged: 120 characters are cut to 50, while
		// 30 are kept whole.
		int iNumberOfCharsToShow = 50;

		if(args!=null) {
			state = args.getString("STATE");
			errorText = args.getString("ERROR_TEXT"); //using same parm names so we can do this here and use in all dialogs 
			int iEnd = errorText.length();
			if(iEnd>iNumberOfCharsToShow) {
				iEnd = iNumberOfCharsToShow;
			}
			firstXChars = errorText.substring(0, iEnd); 
		}
	    switch (id) {
	    // Id 14, logged as OK_HELP. OK closes the dialog for states "6" and "3". Help opens
	    // offline.html for state "3" and qrwifi.html otherwise. State "3" also gets the disconnect
	    // title.
	    case 14:
			{
		        builder = new AlertDialog.Builder(this);
		        
		        Log.i("MainActivity", "onCreateDialog()-OK_HELP, " + firstXChars);
		        
		        final String ospState = state;
		        
	            builder.setMessage(errorText)
	            .setCancelable(false)
	            .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() 
	            {
	            	boolean buttonClickProcessed = false;
	                public void onClick(DialogInterface dialog, int id) {
	                	if(buttonClickProcessed == false){
	                		buttonClickProcessed=true;
		                	if ((ospState != null) 
		                		    			&& 
		                		  ((ospState.equals("6"))	|| 
		                			(ospState.equals("3")))) {
		                		MainActivity.this.myRemoveDialog(14);
		                	} 
	                	}
	                	
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            })
	            .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		            		"mob_sh_help_button_text")), new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int id) {
	                	Intent i = new Intent(mainActivity, HelpActivity.class);
	                	if (ospState != null  && 
	                			(ospState.equalsIgnoreCase(
	                					"3"))) {
	                		i.putExtra("HELP_PAGE", "offline.html");
	                	} else {
	                		i.putExtra("HELP_PAGE", "qrwifi.html");
	                	}	                	
	                	displayHelpScreen(i);
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });
	            dialog = createNewDialog(builder);
	            if (state != null  && 
            			(state.equalsIgnoreCase(
            					"3"))) {
					dialog.setTitle(mAppProperties.getDisconnectDialogTitle());
            	}
			}
			break;
	    // Id 3, the SSS wait dialog. Its only button is Cancel, which sends the cancel key.
	    // mShowingSSSDialog lets dismissProgressDialog remove it.
	    case 3:
			{
		        mShowingSSSDialog = true; 

		        builder = new AlertDialog.Builder(this);
		        
		        Log.i("MainActivity", "onCreateDialog()-SSS_DIALOG, " + firstXChars);
		        
	            builder.setMessage(errorText)
		        		.setCancelable(false)
		        		.setNeutralButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        				"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
		        	boolean buttonClickProcessed = false;
		            public void onClick(DialogInterface dialog, int id) {
		            	if(buttonClickProcessed == false){
		            		buttonClickProcessed=true;
		            		//user wants to cancel the wait
							sendCancelToMobileServer();
		            	}
		            	
		            }
					
					String copyright() {
						return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
					}
		        });
			dialog = createNewDialog(builder);
			}
			break;
	    // Id 4, the quantity dialog. Title and message are split from ERROR_TEXT, and a
	    // NumberPicker is set from MINQTY, MAXQTY and QUANTITY.
	    case 4:
			{
				mShowingQtyDialog = true;
		        builder = new AlertDialog.Builder(this);
		        String quantity = null;
		        String msgText=null;
		        String titleText=null;
		        
		        Log.i("MainActivity", "onCreateDialog()-QTY_DIALOG, " + firstXChars);
		        
		        if (errorText != null) {
		        	// StringTokenizer treats each character of "\n\n" as a delimiter, so any run
		        	// of newlines separates tokens. "Change qty\n\nHow many?" gives the title
		        	// "Change qty" and the message "How many?". A third token drops the title and
		        	// uses the whole text; with a single token, msgText stays null and the whole
		        	// text is used.
		        	StringTokenizer layoutSt = new StringTokenizer(errorText, "\n\n");
		        	int counter = 0;
		        	while (layoutSt.hasMoreElements()) {
		        		if (counter == 0) {
		        			titleText = (String)layoutSt.nextElement();
		        		} else if (counter == 1) {
		        			msgText = (String)layoutSt.nextElement();
		        		} else {
		        			Log.e("MainActivity", "ERROR - Too many tokens in qty dialog, >" + errorText + "<");
		        			titleText = null;
		        			msgText = errorText;
		        			break;
		        		}
		        		counter++;
		        	}
		        }
		        
		        if (msgText == null) {
		        	titleText = null;
		        	msgText = errorText;
		        }
		        
		        String itemCode=null;
		        String itemSeq=null;
		        String minQty=null;
		        String maxQty=null;
		        if (args != null) {
		        	quantity = args.getString("QUANTITY");
		        	itemCode = args.getString("ITEMCODE");
		        	itemSeq = args.getString("ITEMSEQ");
		        	minQty = args.getString("MINQTY");
		        	maxQty = args.getString("MAXQTY");
		        }
		        
		        if (titleText != null) {
		        	builder.setTitle(titleText);
		        }
				
		        
	            builder.setMessage(msgText);  
	            final NumberPicker numPicker = new NumberPicker(this, null, 0);
	            // Range or quantity values that do not parse are logged, and the picker keeps its
	            // defaults.
	            if (!isValueNull(minQty) && !isValueNull(maxQty)) {
		        	try {
		        		numPicker.setRange(Integer.parseInt(minQty), Integer.parseInt(maxQty));
		        	} catch (Throwable e) {
		        		Log.e("MainActivity", "Invalid min/max minQty=" + minQty + " maxQty=" + maxQty, e);
		        	}
		        }
	            if (!isValueNull(quantity)) {	
		        	try {
		        		numPicker.setCurrent(Integer.parseInt(quantity));	        		
		        	} catch (Throwable e) {
		        		Log.e("MainActivity", "Invalid quantity=" + quantity, e);
		        	}		        	
	            }
	            
	            final String final_itemCode = itemCode;
	            final String final_itemSeq  = itemSeq;
	            final String final_quantity = quantity;
	            
	            builder.setView(numPicker);
	            builder.setCancelable(false)
	            .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	//When we are here, the user has made a valid selection in the qty dialog
	                	//so we can prepare to send the response back to the server
	                	
	                	if (mReconnectInProgress) {
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		    	            		"mob_sh_comms_reestablished")));
	                	} else {
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		    	            		"mob_sh_quantity_status")));
	                	}

	                	Bundle bundle;
		                Message msg;
		        		bundle = new Bundle();
		        		msg = Message.obtain(null, 11);
		        		// The chosen value is read back from the picker's
		        		// mob_sh_number_picker_input view and sent as "QUANTITY=n" in a type 11
		        		// message. ITEMCODE and ITEMSEQ are added when the dialog was opened for a
		        		// specific item.
		        		bundle.putString("USER_DATA", "QUANTITY=" + ((TextView)((AlertDialog)dialog).
		        				findViewById(GlobalState.getResId(getApplication(), "id", 
		            		"mob_sh_number_picker_input"))).getText());
		        		if (final_itemCode != null) {
		        			bundle.putString("ITEMCODE", final_itemCode);
		        			bundle.putString("ITEMSEQ", final_itemSeq);
		        		}			         		
		                msg.setData(bundle);
		                sendToServer(msg);
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            })
	            .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	//user wants to stop input qty
	                	
	                	if (final_quantity != null) {
	                		// With a QUANTITY in the args, Cancel only closes the dialog; without
	                		// one, a cancel key is sent instead.
	                		myRemoveDialog(4);
	                	} else {
	                		sendCancelToMobileServer();
	                	}
	                	
	                	if (mReconnectInProgress) {
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		    	            		"mob_sh_comms_reestablished")));
	                	}
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }      
	            });
		    dialog = createNewDialog(builder);
		    }
			break;
	    // Id 5, the OK dialog. States "7" (used by displayOkDialogThenDismiss) and "10" only close
	    // it, and "10" while offline also raises the disconnect notice. Any other state sends the
	    // localized OK text as type 11 USER_DATA.
	    case 5:
			{
			final String ospState = state;
		    
		    builder = new AlertDialog.Builder(this);
		    
		    Log.i("MainActivity", "onCreateDialog()-OK, " + firstXChars);
		    
            builder.setMessage(errorText).setCancelable(false)
	            .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
	            	boolean buttonClickProcessed = false;
	                public void onClick(DialogInterface dialog, int id) {
	                	if(buttonClickProcessed == false){
	                		buttonClickProcessed=true;
		                	if(ospState!=null&&(ospState.equals("7") 
		                			|| ospState.equals("10"))) {
		                		myRemoveDialog(5);
								if (ospState.equals("10") && !mIsConnectedToMobileServer) {
									Log.i("MainActivity", "Notifying user of disconnect as a result of a STATE_INVALID_MESSAGE_RECEIVED");
									notifyUserOfDisconnect(null, false);
									//reconnect option in case user wants it
									mReconnectInProgress = false;
								}
		                	} else {
				            	Bundle bundle;
				                Message msg;
		                		showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
				            		"mob_sh_processing_ok_status")));
				        		bundle = new Bundle();
				        		msg = Message.obtain(null, 11);
				        		bundle.putString("USER_DATA", myGetString(GlobalState.getResId(getApplication(), "string", 
						            		"mob_sh_ok_button_text")));
				                msg.setData(bundle);
				                sendToServer(msg);
					            
		                	}	            	
	                	}
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });
		    dialog = createNewDialog(builder);
		}
		    break;
	    // Id 11, OK_EQUALS_YES: leaves the price check state, and OK goes to
	    // okEqualsYesButtonPressed with the dialog's state.
	    case 11:
	    	{
	    		if (screenState == SCREEN_STATE_PRICECHK) {
	    			screenState = SCREEN_STATE_NORMAL;
	    		}
	    		
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-OK_EQUALS_YES, " + firstXChars);
			    
			    final String final_state = state;
			    

	    		
			    builder.setMessage(errorText).setCancelable(false)
			    .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
			            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
			                boolean buttonClickProcessed = false;
				                public void onClick(DialogInterface dialog, int id) {
				                if(buttonClickProcessed == false){
				                   		buttonClickProcessed=true;
				                   		okEqualsYesButtonPressed(final_state);	                		
				                	}
				                }
				                String copyright() {
				                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
				                }
			            });
			    dialog = createNewDialog(builder);    		
	    	}
	    	break;
	    // Id 2, the yes/no dialog. State "11" is the local cancel-transaction confirmation and is
	    // handled without asking the server. Other states send Yes (key "7") or No (key "8").
	    case 2:
	    	{
	    		Log.i("MainActivity", "onCreateDialog()-USER_MESSAGE_DIALOG_YES_NO");
	    		if (screenState == SCREEN_STATE_PRICECHK) {
	    			screenState = SCREEN_STATE_NORMAL;
	    		}
	    		
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-YES_NO, " + firstXChars);
			    
			    final String final_state2 = state;
			    
	            builder.setMessage(errorText)
	                   .setCancelable(false)
	                   .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	   			            		"mob_sh_yes_button_text")), new DialogInterface.OnClickListener() 
	                   {
	                    	boolean buttonClickProcessed = false;
	                    	public void onClick(DialogInterface dialog, int id) 
	                    	{
	                    		if(buttonClickProcessed == false)
	                    		{
	                    			buttonClickProcessed=true;
	                    			if ("11".equals(final_state2)) {
	                    				// During a reconnect, the confirmation is only closed
	                    				// rather than voiding the transaction.
	                    				if (mReconnectInProgress) {
	                    					myRemoveDialog(2);
	                    				} else {
	                    					sendVoidTxnToMobileServer(true);
	                    				}
	                    			} else {
	                    				yesNoDialogYesButtonPressed();
	                    			}
	                    		}                		
	                    	}
	                    	String copyright() {
	                    		return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                    	}
	                    })
	                    .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	   			            		"mob_sh_no_button_text")), new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int id) 
	                        {	 
	                        if ("11".equals(final_state2)) {
	                        	myRemoveDialog(2);
                			} else {
                				yesNoDialogNoButtonPressed();
                			}
	                        }
	                        String copyright() {
	                        	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                        }      
	                    });
			    
			    dialog = createNewDialog(builder);    		
	    	}
	    	break;

	    // Id 6, OK_CANCEL. The auto-connect checkbox is shown only for state "13", but both
	    // buttons read it. OK connects with flags chosen by state: "1" enables Wi-Fi, "8" disables
	    // the static IP, and "3" and "13" use neither. Cancel exits.
	    case 6:
			{
		        builder = new AlertDialog.Builder(this);
		        
		        final String ospState = state;
		        
                final LayoutInflater factory = LayoutInflater.from(this);
                LinearLayout layout = (LinearLayout) factory.inflate
		          (GlobalState.getResId(getApplication(), "layout",
	            	"mob_sh_checkbox"), null);
                final CheckBox checkBox = (CheckBox)layout.findViewById(GlobalState.getResId(getApplication(), "id", "auto_connect"));
                if (state.equalsIgnoreCase("13")) {
		            builder.setView(layout);                 
                }	
		        Log.i("MainActivity", "onCreateDialog()-OK_CANCEL, " + firstXChars);
		        
	            builder.setMessage(errorText)
		            	.setCancelable(false)
		        		.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        				"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
		        	boolean buttonClickProcessed = false;
		            public void onClick(DialogInterface dialog, int id) {	            	
		            	if(buttonClickProcessed == false){
		            		buttonClickProcessed=true;
		            		//Remember the auto-connect choice
		            		if (checkBox.isChecked()) {
		            			mAppProperties.setAutoConnectWiFi(true);
		            		}
		            		if (ospState.equalsIgnoreCase("1")) {
		            			Log.i("MainActivity", "User wants Wifi enabled.");
		            			connectToMobileServer(true, false);
		            		} else if (ospState.equalsIgnoreCase("8")) {
		            			Log.i("MainActivity", "User wants static IP disabled.");
		            			connectToMobileServer(false, true);
		            		} else if (ospState.equalsIgnoreCase("3")) {
		            			connectToMobileServer(false, false);
		            		} else if (ospState.equalsIgnoreCase("13") ) {
		            			Log.i("MainActivity", "Customer is in a store location and is ready to use the app");
		            			connectToMobileServer(false, false);
		            		} else {
		            			Log.e("MainActivity", "Unexpected else() in USER_MESSAGE_DIALOG_OR_CANCEL, state = " + ospState);
		            		}	                		           		

		            	}		            	
		            }
					
					String copyright() {
						return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
					}
		        })
		        .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
			            		"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	//user wants to cancel either WIFI establish or static IP take effect
		            	if (checkBox.isChecked()) {
	            			mAppProperties.setAutoConnectWiFi(true);
	            		}
		            	exitApplication();	
		            }
		            String copyright() {
		            	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
		            }      
		        });
		    dialog = createNewDialog(builder);
			}
			break;

	    // Id 7, the CANCEL dialog: sends USER_DATA "10", using message type 110 instead of 11 when
	    // the state is "4".
	    case 7:
			{
		        builder = new AlertDialog.Builder(this);
		        
		        Log.i("MainActivity", "onCreateDialog()-CANCEL, " + firstXChars);
		        
		        final String ospState = state;
		        
	            builder.setMessage(errorText)
	            		.setCancelable(false)
		        		.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        				"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
		        	boolean buttonClickProcessed = false;
		            public void onClick(DialogInterface dialog, int id) {
		            	if(buttonClickProcessed == false){
		            		buttonClickProcessed=true;
		                	Bundle bundle;
		                	Message msg;
		                	
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		            				"mob_sh_canceling_status")));
			        		bundle = new Bundle();
			        		
			        		if (ospState != null && ospState.equalsIgnoreCase("4")) {
			        			Log.i("MainActivity", "Session unavailable error.");
			        			msg = Message.obtain(null, 110);
			        			
			        		} else {
			        			msg = Message.obtain(null, 11);
			        		}
			        		bundle.putString("USER_DATA", "10");
			                msg.setData(bundle);
			                sendToServer(msg);
		            	}
		            }
					
					String copyright() {
						return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
					}
		        });
		    dialog = createNewDialog(builder);
			}
			break;

	    // Id 9, FATAL_INIT_ERROR: Exit and Retry are always offered, and the dialog can be
	    // cancelled. A third button is added when dialogTitle is set: Settings for state "3", Scan
	    // QR when the QR button option is on, and Settings for associates or an initial
	    // connection. That button opens settings for associates or state "3", and otherwise
	    // prepares the Wi-Fi QR scan.
	    case 9:
			{
    			final String ospStateFIER = state;
				if(mAppProperties.isShowScanQRButton()){
					if(ospStateFIER!=null&&ospStateFIER.equalsIgnoreCase("3")){
			    		dialogTitle = myGetString(GlobalState.getResId(getApplication(), "string", 
			    				"mob_sh_menu_list_settings"));
					} else {
						dialogTitle = myGetString(GlobalState.getResId(getApplication(), "string", 
		            			"mob_sh_scan_qr_code_button_text"));
					}
				}
				else{
		            	if(mAppProperties.isAssociateRole() ||
		            			(!mAppProperties.isAssociateRole() &&
		            					mAppProperties.isInitialConnection())) {
				    		dialogTitle = myGetString(GlobalState.getResId(getApplication(), "string", 
				    				"mob_sh_menu_list_settings"));
				    	}
			    	
				}
				
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-FATAL_INIT_ERROR, " + firstXChars);
			    
	            builder.setMessage(errorText);
	            builder.setCancelable(true);
	            
		        builder.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        		"mob_sh_exit_button_text")), new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int id) {
	                	exitApplication();
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });
		        
		        builder.setNeutralButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        		"mob_sh_retry_button_text")), new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int id) {
	                	connectToMobileServer(false, false);
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });		        
		        if(dialogTitle != null){
			        final String ospState3 = state;
			        builder.setNegativeButton(dialogTitle, new DialogInterface.OnClickListener() {
		            	
		                public void onClick(DialogInterface dialog, int id) {
		                	if(mAppProperties.isAssociateRole()
		                			|| (ospState3 != null && ospState3.equalsIgnoreCase("3"))) {
		                		displaySettingsScreen();
		                	}
		                	else{
		                		prepareForQrBarcodeWifiInfoScan(myGetString(GlobalState.getResId(getApplication(), "string", 
		                				"mob_sh_scan_security_barcode")));
		                	}
		                }
		                String copyright() {
		                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
		                }
		            });
		        }
		        
		        dialog = createNewDialog(builder);
			}
            break;	
	    // Id 8, SESSION_ENDED: turns alerts, the menu and the camera scanner off and hides the
	    // totals. Exit sets mExiting first, so exitApplication finishes instead of cancelling.
	    case 8:
			{
		    //Disable the alerts and menu buttons; only the Exit button is offered
		    setAlertsButtonEnabled(false);
		    setMenuButtonEnabled(false);
	    	numberOfUnreadTxnAlerts = 0;
	    	
			// make sure hardware scanner button deactivated
			if (hwScanner != null) {
				hwScanner.deactivate(true);
			}
			    
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-SESSION_ENDED, " + firstXChars);
			    
	                builder.setMessage(errorText)
	                .setCancelable(false)
			        		.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
			        				"mob_sh_exit_button_text")), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	mExiting = true;
			            	exitApplication();
			            }
			            
			            String copyright() {
			            	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
			            }
			        });
			    
			    dialog = createNewDialog(builder); 
			    View totalsView = findViewById(R.id.mob_sh_totalsArea); 
			    if(totalsView != null)
			    {
			    	totalsView.setVisibility(View.INVISIBLE);
			    }
			}
			    break;
	    // Id 13 returns the item actions menu at once, so it is neither tracked by createNewDialog
	    // nor given MC40 listeners.
	    case 13:
	    	{
				Log.i("MainActivity", "onCreateDialog()-USER_MESSAGE_ITEM_ACTIONS_LIST");
				return itemActionsMenu.createMenu(myGetString(GlobalState.getResId(getApplication(), "string", 
			            		"mob_sh_item_context_menu_title")));
	    	}
	    default:
	    	break;
	    }
		
		// On MC40 devices the hardware trigger is off while one of these dialogs shows and back on
		// when it is dismissed, provided the trigger was enabled when the dialog appeared.
		if (dialog != null) {
			if (mAppProperties.isRunningOnMC40()) {
				final Dialog myDialog = dialog;
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface dialog) {
		            	if (EMDKDevice.isEnabled()) {
		            		// make sure hardware scanner button disabled while dialog is up
							setMC40HwScannerButton(false, 0);
							
							myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									// make sure hardware scanner button enabled when dialog disappears
									setMC40HwScannerButton(true, 0);
								}
							});
		            	}
					}
				});
			}
		}

		return dialog;
	}
    
    /**
     * State "9" also starts an exit, but key "7" is sent in every case, with a progress text
     * chosen by the reconnect flag.
     */
    protected void okEqualsYesButtonPressed(final String dialogState) {
		if (dialogState != null && dialogState.equals("9")) {
			exitApplication();
		} else if (mReconnectInProgress) {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_comms_reestablished")));
		} else {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_ok_status")));
		}
		sendButtonPressToMobileServer("7");
	}
    
    /**
     * Yes sends the same key "7" as OK does.
     */
    protected void yesNoDialogYesButtonPressed() {
		if (mReconnectInProgress) {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_comms_reestablished")));
		} else {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_yes_status")));
		}
		sendButtonPressToMobileServer("7");
	}
    
    /**
     * No sends key "8". It also leaves the Wi-Fi printer prompt and clears mExiting, so a refused
     * exit keeps the app running.
     */
    protected void yesNoDialogNoButtonPressed() {

		if (mReconnectInProgress) {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_comms_reestablished")));
		} else {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_no_status")));
		}
		
		// Change screenState to normal
		if (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) {
			screenState = SCREEN_STATE_NORMAL;
		}
		if (mExiting) {
			mExiting = false;
		}
		sendButtonPressToMobileServer("8");
	}
 
    /**
     * True when an activity with exactly that package and class answers the action with the
     * default category.
     */
    public boolean isIntentAvailable(final Context context, final String action, final String packageName, final String className) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(packageName, className));
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * Handles two sources. With the soft-scan dialog up, the result ends that scan and restores
     * the state saved by decode(). Otherwise it came from the hardware trigger and is accepted
     * only on the main, price check, keypad or Wi-Fi printer screens; from keypad or price check,
     * the saved state is restored first.
     */
    @Override
    public void onMC40ScanResult(Intent mIntent) {
     	boolean acceptScanData = true;
    	if(mc40ProgressDialog != null) {
    	    mc40ProgressDialog.dismiss();
            mc40ProgressDialog = null;
    		screenStateMinusOne();
    	} else {
    		Log.i("MainActivity", "Received EMDK scanner data due to the hardware button being pushed");
    		
    		// Only accept scanner data in the screen states that allow scanning
    		if (screenState != SCREEN_STATE_NORMAL && screenState != SCREEN_STATE_PRICECHK && screenState != SCREEN_STATE_KEYPAD && screenState != SCREEN_STATE_WIFI_PRINTER_INFO) {
    		    Log.i("MainActivity", "Ignoring EMDK scanner data due to invalid state, screenState="   +
                        screenState);          
    			acceptScanData = false;
    		} else {
    		    if (screenState == SCREEN_STATE_KEYPAD) {
    		        hideKeypad();
    		    }
                if (screenState == SCREEN_STATE_PRICECHK || screenState == SCREEN_STATE_KEYPAD) {  
                    screenStateMinusOne();
                }
    		}
    	    
		}
    	
    	if (acceptScanData) {
    		// DataWedge delivers the data and label type as string extras, and the symbology
    		// mapping needs both.
    		String mRawData = mIntent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
    		String mSymbology = mIntent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
    		// Item entry state 5 expects the wifi security QR code, whose content is not logged
    		Log.i("MainActivity", "EMDK ScannerSymbology = " + mSymbology + " data >"
                    + (itemEntryState == ITEM_ENTRY_STATE_SCANNING_WIFI_INFO ? "<hidden>" : mRawData) + "<");
    		String mMsSymbology = mapMotorolaMC40BarcodeSymbology(mSymbology, mRawData);
    		
            processBarcodeData(mMsSymbology, mRawData, null);
    	}
    }
    
    /**
     * Does nothing on camera devices. While the receipt list is open the trigger is always
     * switched off, whatever mEnable says.
     */
    protected void setMC40HwScannerButton(boolean mEnable, int delayMillis) {
        if (mAppProperties.isRunningOnMC40()){
        	boolean mIsReceiptShowing = (screenState == SCREEN_STATE_RECEIPT) ? true : false;
        	if(mIsReceiptShowing){
        		mEnable = false;
        	}
            
            Log.i("MainActivity", "Set EMDK HW Scanner Button, enable=" + mEnable + " screenState=" + screenState);
            MC40Device.setScannerHardware("MainActivity", getApplication(), mEnable, delayMillis);
        }
    }
    
    /**
     * Maps a DataWedge label type to the code sent to the server, falling back to "0" with an
     * error log. The text after "LABEL-TYPE-" is compared, and for UPC/EAN types the data length
     * picks between two codes. For example, EAN13 with 13 characters gives "9" and with 15 gives
     * "23"; UPCA with 12 gives "1" and with 14 gives "20".
     */
    protected String mapMotorolaMC40BarcodeSymbology(String mSymbology, String mData) {
    	String retval = "0";
    	if (mSymbology != null &&  mData != null) {
	    	int indx = mSymbology.indexOf("LABEL-TYPE-");
	    	if(indx != -1) { 
	    		// A value that is only the prefix, such as "LABEL-TYPE-", has no type and maps to
	    		// "0".
	    		if (mSymbology.length() > "LABEL-TYPE-".length()) {
		    		
		    		String mSubString = mSymbology.substring(indx + "LABEL-TYPE-".length());
		    		if(mSubString.equals("UPCA")) {
		    			retval = mData.length() > 12 ? "20" : "1";
		    		}  else if(mSubString.equals("UPCE0") || mSubString.equals("UPCE1") ) {
		    			retval = mData.length() > 8 ? "21" : "2";
		    		} else if(mSubString.equals("EAN8")) {
		    			retval = mData.length() > 8 ? "22" : "8";
		    		} else if(mSubString.equals("EAN13")) {
		    			retval = mData.length() > 13 ? "23" : "9";
		    		} else if(mSubString.equals("CODE39")) {	    			
		    			retval = "11";//CODE39
		    		} else if(mSubString.equals("CODE93")) {
		    			retval = "19"; 
		    		} else if(mSubString.equals("PDF417")) {
		    			retval = "13"; 
		    		} else if(mSubString.equals("CODABAR")) {
		    			retval = "18"; 
		    		} else if(mSubString.equals("MAXICODE")) {
		    			retval = "26"; 
		    		} else if(mSubString.equals("MSI")) {
		    			retval = "27"; 
		    		} else if(mSubString.equals("CODE128")) {
		    			retval = "12";// CODE128
		    		} else if(mSubString.equals("EAN128")) {
		    			retval = "15";
		    		} else if(mSubString.equals("I2OF5") || mSubString.equals("Interleaved 2of5") ) {
		    			retval = "10"; 
		    		} else if(mSubString.equals("QRCODE")) {
		    			retval = "16"; 
		    		} else if ((mAppProperties.isRssExpanSymbologyEnabled()) &&
		    			(mSubString.startsWith("GS1-DATABAR-EXP") || mSubString.startsWith("GS1 DataBar Expanded"))) {
		    		    			// The expanded DataBar test runs before the general DataBar
		    		    			// prefixes, which also match "GS1-DATABAR-EXP..."; with the
		    		    			// feature off, such labels map to "14".
		    		    			retval = "29";
		    		} else if (mSubString.startsWith("GS1-DATABAR") || mSubString.startsWith("GS1 DATABAR")) {
						retval = "14";
	    			} else {
		    			Log.e("MainActivity", "ERROR: UNKNOWN EMDK Scanner Symbology (" + mSymbology + ")");
		    		}
		    		
	    		} else {
	    			Log.e("MainActivity", "ERROR: EMDK Scanner Symbology (" + mSymbology + ") missing symbology type");
	    		}
	    	} else {
	    		Log.e("MainActivity", "ERROR: EMDK Scanner Symbology (" + mSymbology + ") missing prefix LABEL-TYPE-");
	    	}
    	} else {
    		Log.e("MainActivity", "Either EMDK scanner symbology or data is null...Symbology = " +  mSymbology + " data >" + mData + "<");
		}
	    return retval;
    }
    
    /**
     * Factory for the broadcast receiver, which a subclass can override.
     */
    protected MC40Device createRetailDevice() {
		return new MC40Device(getApplicationContext());
	}
    
    /**
     * Creates the receiver once and points its callback at this activity; repeated calls keep the
     * existing receiver.
     */
    protected void addBarcodeReceiverMC40(){
        if ( mc40BcastReceiver == null) {
        	mc40BcastReceiver = createRetailDevice();
        	mc40BcastReceiver.setOnMC40ScanResultCallback(this);
        }
    }
    
    /**
     * Closes the receiver and sets the field to null, so the next add creates a new one.
     */
    protected void removeBarcodeReceiverMC40(){
        if (mc40BcastReceiver != null) {
             mc40BcastReceiver.close();
        	 mc40BcastReceiver = null;
        }
    }
	
	// Implementation of DecodeResultListener.onHSMDecodeResult() interface method.
    @Override
    public void onHSMDecodeResult( HSMDecodeResult[] rawResults)
    {
    	// Restores the pre-scan state first, then uses only the first result. Decoding is switched
    	// off after a read, and processing is queued on mResumedRunner so it runs once the
    	// activity is resumed.
    	boolean isBarcodeRead = true;
    	screenStateMinusOne();
    	String mMsSymbology = null;
    	String mScannedData = null;
    
        if (rawResults != null && rawResults.length > 0 )
        {
            if (rawResults.length > 1) {
            	Log.e("MainActivity", "Received multiple barcodes");
            }

            mScannedData = rawResults[0].getBarcodeData();          
            mMsSymbology = mapHoneywellBarcodeSymbology(rawResults); 
        }
        else {
        	Log.e("MainActivity", "Barcode read not successful.");
        	isBarcodeRead = false;
        }
        
        if (isBarcodeRead) {
            HSMDecoder.getInstance(this).enableDecoding(false);  
            // Fetched once per activity instance; CRLF becomes a space so the version fits on one
            // log line.
            if (decoderVersion == null) {
	            decoderVersion = HSMDecoder.getInstance(this).getDecoderVersion();
	        	decoderVersion = decoderVersion.replace("\r\n", " ");
            }
            
            Log.i("MainActivity", "Scanned data, symbology = " + mMsSymbology + ", data="
                    + (itemEntryState == ITEM_ENTRY_STATE_SCANNING_WIFI_INFO ? "<hidden>" : mScannedData) + " version=" + decoderVersion);
            final String barcodeSymbology = mMsSymbology;
            final String scannedData = mScannedData;
            // The values are copied into final locals because the runnable may run later, after
            // the activity resumes.
            mResumedRunner.addRunnable(new Runnable() {
				@Override
				public void run() {
					processBarcodeData(barcodeSymbology, scannedData, decoderVersion);
				}
            });
        }
    }
    
    /**
     * Maps the first result's Honeywell symbology name to the server code, with "0" for unknown
     * names. UPC/EAN/JAN is split by modifier id: for example, 65 gives "1", 66 or 67 give "2",
     * and 48 or 97 give "20". An unlisted modifier is logged and treated as "1".
     */
    protected String mapHoneywellBarcodeSymbology(HSMDecodeResult[] rawResults ){
    	String mHwSymbology =  rawResults[0].getSymbology();
    	String retval;
    	if ( mHwSymbology.equals("UPC/EAN/JAN")) {
    		int mModifier = rawResults[0].getModifierId();
    		switch(mModifier) {
    		case 65:  retval = "1"; break;
    		case 66: 
    		case 67:  retval = "2"; break;
    		case 68:  retval = "8"; break;
    		case 69:  retval = "9"; break;
    		case 48:  retval = "20"; break;
    		case 49:
    		case 50:  retval = "21"; break;
    		case 51:  retval = "22"; break;
    		case 52:  retval = "23"; break;
    		case 97:  retval = "20"; break;
    		case 98: 
    		case 99:  retval = "21"; break;
    		case 100: retval = "22"; break;
    		case 101: retval = "23"; break;
    		default: 
    			Log.e("MainActivity", "Unable to determine symbology=" + mHwSymbology + " data=" + rawResults[0].getBarcodeData() + " modifier=" + mModifier);
    		  	retval = "1"; // UPC-A
    			break; 
    		}
    	} else if (mHwSymbology.equals("Code 39")) {
    		retval = "11"; // Code 39
    	} else if (mHwSymbology.equals("Code 93")) {
    	    retval = "19"; // Code 93
    	} else if (mHwSymbology.equals("PDF417")) {
    	    retval = "13"; // PDF 417
    	} else if (mHwSymbology.equals("Codabar")) {
    	    retval = "18"; // Codabar
    	} else if (mHwSymbology.equals("OCR-A")) {
    	    retval = "24"; // OCR-A
    	} else if (mHwSymbology.equals("OCR-B")) {
    	    retval = "25"; // OCR-B
    	} else if (mHwSymbology.equals("MaxiCode")) {
    	    retval = "26"; // MaxiCode
    	} else if (mHwSymbology.equals("MSI Plessey")) {
    	    retval = "27"; // MSI
    	} else if (mHwSymbology.equals("Code 128")) {
    	    // Code 128 with code id 'I' maps to "15"; any other code id maps to "12".
    	    retval = rawResults[0].getCodeId() == 'I'? "15" : "12"; // EAN 128 or Code 128
    	} else if (mHwSymbology.equals("Interleaved 2 of 5")) {
    	    retval = "10"; // Interleaved 2 of 5
    	} else if (mHwSymbology.equals("Straight 2 of 5") || mHwSymbology.equals("Straight 2 of 5(with three bar start/stop codes)")) {
    	    retval = "17"; // Straight 2 of 5
    	} else if (mHwSymbology.equals("QR code")) {
    	    retval = "16"; // QR Code
    	} else if ( mAppProperties.isRssExpanSymbologyEnabled() && mHwSymbology.startsWith("RSS Expanded")) {
    	    retval = "29"; // RSS Expanded
    	} else if (mHwSymbology.startsWith("RSS")) {
    	    retval = "14"; // RSS
    	} else {
			Log.e("MainActivity", "ERROR: Setting symbology to unknown, Honeywell symbology=" + mHwSymbology + " data=" + rawResults[0].getBarcodeData()); 
    	    retval = "0"; // Unknown
    	}
    	
    	return retval;
    }
    
    /**
     * Common end point of both scan paths. In Wi-Fi info mode the scan configures the connection;
     * otherwise it is given a category and sent, or refused while offline.
     */
    public void processBarcodeData(String mScannedBarcodeSymbology, String mScannedData, String decoderVersion) {
        
        // Each 0x1D control character is written as the two characters "^]", so "A<0x1D>B" becomes
        // "A^]B" before logging and sending.
        mScannedData = mScannedData.replaceAll("\\x1d", "^]");
        
        // Item entry state 5 expects the wifi security QR code, whose content is not logged
        Log.i("MainActivity", "Scanned data, symbology = " + mScannedBarcodeSymbology + ", data="
                + (itemEntryState == ITEM_ENTRY_STATE_SCANNING_WIFI_INFO ? "<hidden>" : mScannedData) + " version=" + decoderVersion);      
        
        if(itemEntryState == ITEM_ENTRY_STATE_SCANNING_WIFI_INFO) {
            // Only a QR code ("16") is accepted. Its text is stored in
            // mob_sh_pref_wifi_security_info, the ME address and SSID are cleared, and a
            // connection starts. Any other symbology shows dialog 14 with state "6", whose OK
            // closes it.
            if (mScannedBarcodeSymbology.equals("16")) { //16 = QR Code
	            setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
	            setScanAndKeypadButtonEnabled(false, false);
	            SharedPreferences.Editor editor = mPrefs.edit();
	            editor.putString("mob_sh_pref_wifi_security_info", mScannedData);
	            editor.commit();
	            mAppProperties.setMeAddress(null);
	            MobileServerConnection.saveQRStartTimestamp(this);
	            mAppProperties.setSsid(null);
	            connectToMobileServer(false, false);
            } else {
                final Bundle mBundle = new Bundle();
                mBundle.putString("ERROR_TEXT", myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_security_barcode_not_qr")));
                mBundle.putString("STATE", "6");
                // barcode is not a security QR code
                myShowDialog(14, mBundle);
            }	    
        } else {       
        
	        String mBarcodeCategory;
	        
	        try {
	        	if (screenState != SCREEN_STATE_WIFI_PRINTER_INFO) {
	            // On the Wi-Fi printer prompt the scan is always "ipaddress". Elsewhere
	            // ScanProcessorImpl classifies it, and if that throws the category falls back to
	            // "item".
	            mBarcodeCategory = ScanProcessorImpl.getInstance().getLabelCategory(mScannedBarcodeSymbology, mScannedData);
	        	} else {
	        		mBarcodeCategory = "ipaddress";
	        	}
	        } catch (final Throwable mErr) {
	            if (mScannedData.length() > 20) {
	            	String mShortData = mScannedData.substring(0,19) + "...";
	            }
	            Log.e("MainActivity", "ERROR getting barcode category, symbology=" + mScannedBarcodeSymbology + " data=" + mScannedData, mErr);      
	            mBarcodeCategory = "item";
	        }
        
	        boolean mIsProperBarcodeCategory = false;
			// Online, every category is sent. Offline, only item, long_barcode, loyaltyCard and
			// ipaddress are sent, and any other category shows the invalid-barcode dialog.
			if (mIsConnectedToMobileServer ) {
				mIsProperBarcodeCategory = true;
			} else if ("item".equals(mBarcodeCategory) ||
		        		"long_barcode".equals(mBarcodeCategory) ||
                        "loyaltyCard".equals(mBarcodeCategory) || 
                        "ipaddress".equals(mBarcodeCategory)) {
				mIsProperBarcodeCategory = true;	
			}
	        
	        if (mIsProperBarcodeCategory) {
                if (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) {
                	screenState = SCREEN_STATE_NORMAL;
                }
                sendScanOrTextData(mScannedData, mScannedBarcodeSymbology, mBarcodeCategory, false);
            } else {
    			displayOkDialogThenDismiss(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_offline_barcode_invalid")));
            } 
        }
    }
    
    /*
     * This method is called when the sub-Activity returns control to this Activity.
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Routes results by request code: 906 details and 909 preferences, 901 menu, 903
        // transaction alerts, 902 and 905 item alerts, 908 help, 912 HTML dialogs and 913 the
        // callback screen. Most branches first restore the screen state saved when the sub-screen
        // opened.
        Log.i("MainActivity", "onActivityResult...requestCode = " + requestCode + " resultCode = " + resultCode);
     
        if (requestCode == 909 || requestCode == 906) {
                screenStateMinusOne();
                if (requestCode == 909) {
	                 // A store-id change reported by advanced preferences (the AdvancedPrefs
	                 // extra) reconnects when offline; when online, it asks for a restart through
	                 // the fatal dialog.
	                 boolean isStoreIdModified = false;
	                 if (resultCode == Activity.RESULT_OK && data != null) {
	    	            isStoreIdModified = data.getBooleanExtra("AdvancedPrefs", false);
	    	         }
	                 
	                 if (isStoreIdModified) {
	                     if (!mIsConnectedToMobileServer) {
	                         setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
	                         connectToMobileServer(false, false);
	                     }
	                     else if (resultCode == Activity.RESULT_OK) {
	                    	 displayErrorAndEndApp("You must restart app. to use the changes you made to the advanced settings.");
	                     } 
	                 }
                }
        } else if (requestCode == 901) {
            //a menu item was picked
            screenStateMinusOne();
            // Leaving the menu without a choice only restores the state.
            if (resultCode != RESULT_OK) {
   	            return;
   	        } 
            final String mWhichMenuItemPicked = data.getStringExtra("MenuEntryPicked");
            Log.i("MainActivity", "Menu entry picked = " + mWhichMenuItemPicked);
            // The picked entry is identified by its localized label, compared without case against
            // each menu string resource.
            if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_signoff")))) {
                sendSignoffToMobileServer();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_add_customer")))) {
                sendAddCustomerToMobileServer();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_apply_all_coupons")))) {
                sendApplyCouponsMobileServer();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_cancel_txn")))) {
                cancelTransaction(false);
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_settings")))) {
                displaySettingsScreen();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_error_report")))) {
                captureErrorReport();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_about")))) {
                displayAboutScreen();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_help")))) {
                final Intent intent = new Intent(this, HelpActivity.class);
                displayHelpScreen(intent);
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_instructional_video")))) {
                try {
                	WebViewActivity.start(this, mAppProperties.getHelpVideoURL());
                } catch (Throwable mErr) {
                	displayOkDialogThenDismiss(getString(GlobalState.getResId(getApplication(), "string", "mob_sh_url_invalid")) + mAppProperties.getHelpVideoURL());
                }
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_price_check")))) {
            	onPriceCheck();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_alerts")))) {
    			invokeAlertsActivity(null, true);
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_remove_item")))) {
                if(screenState == SCREEN_STATE_RECEIPT) {
                	screenState = SCREEN_STATE_RECEIPT;
                	onBackPressed();
                }
                // Remove item closes the receipt list first if it is open, then enters remove mode
                // and sends key "3".
                setItemEntryState(ITEM_ENTRY_STATE_REMOVE_ITEM);
    	        showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_start_remove")));
                sendButtonPressToMobileServer("3");
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_wifi_printer_info")))) {
            	// call sendButtonPressToMobileServer with "20"
            	if(SCREEN_STATE_NORMAL !=  screenState) {
            		onBackPressed();
            	}
            	// Unwinds to NORMAL first, then enters the printer prompt state and sends key
            	// "20".
            	screenState = MainActivity.SCREEN_STATE_WIFI_PRINTER_INFO;
                setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
    	        showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing")));
                sendButtonPressToMobileServer("20");
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_request_assistance")))) {
				// The request is sent over HTTP by the fragment, not through the connection
				// service.
				new RequestAssistanceDialogFragment().show(getFragmentManager(), "RequestAssistanceDialog");
            } else {
                Log.e("MainActivity", "ERROR: Unknown menu list entry picked = " + mWhichMenuItemPicked);
            }
        } else if (requestCode == 903) {
        	//when coming back from the home alert screen, get the count and update the number
        	initializeTxnAlerts();
        	// Refreshes the badge after the alerts screen, where alerts may have been read; at 0
        	// the badge is hidden.
        	TextView txView = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_alerts_txn_unread"));
			if ( txView != null) {		
				if (numberOfUnreadTxnAlerts > 0) {
					txView.setText(String.valueOf(numberOfUnreadTxnAlerts));
				} else {
					txView.setVisibility(View.INVISIBLE);
				}
			}
        } else if (requestCode == 902) {	
			// back from the alerts of the current item, update its unread count
			final LinearLayout ll = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item")); 
			String itemDbId = (String)ll.getTag();
			
			if (itemDbId != null) {
				
				// The current item's unread badge is recomputed from its database id before any
				// buy request is handled.
				int nItemCnt = getNumberOfUnreadItemAlerts(itemDbId);
				TextView mAlertTextView = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_cur_item_alert_unread"));

				if (nItemCnt > 0) {
					mAlertTextView.setVisibility(View.VISIBLE);
					mAlertTextView.setText(String.valueOf(nItemCnt));
				} else {
					mAlertTextView.setVisibility(View.INVISIBLE);
				}
			}
			
			handleAlertItemBuy(resultCode, data);

        } else if (requestCode == 905) {
            handleAlertItemBuy(resultCode, data);
        } else if (requestCode == 908) {
			screenStateMinusOne();        	
        } else if (requestCode == 912) {
			// result of the HtmlActivity dialog
			screenStateMinusOne();
			// HtmlActivity reports which dialog it stood for (HTML_BUTTON_INFO) and which button
			// was pressed. 11 maps to OK, 2 to Yes when the button is 1 and to No otherwise, and
			// 16 (About) needs no action. A result without data arrives as 0 and is logged.
			int aDialog = 0;
			int aButton = 0;
			if (resultCode == Activity.RESULT_OK && data != null) {
				aDialog = data.getIntExtra("HTML_BUTTON_INFO", 0);
				aButton = data.getIntExtra("HTML_BUTTON_PRESSED", 0);
				Log.i("MainActivity", "REQ_CODE_HTML, aDialog=" + aDialog + " buttonPressed=" + aButton);
			}
			switch (aDialog) {
			case 11:
				okEqualsYesButtonPressed(null);
				break;
			case 2:
				if (aButton == 1) {
					yesNoDialogYesButtonPressed();
				} else {
					yesNoDialogNoButtonPressed();
				}
				break;
			case 16:
				break;
			default:
				Log.e("MainActivity", "ERROR: Unexpected result returned from HtmlActivity, aDialog=" + aDialog + " buttonPressed=" + aButton);
				break;
			}
        } else if (requestCode == 913) {
        	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing")));
			Log.d("MainActivity", "requestCode == Constants.REQ_CODE_CALLBACK");
			Message register = Message.obtain(null, 1); // the callback screen took the service's one client place
			register.replyTo = mMessenger;
			sendToServer(register);
			
			// callback message to the mobile server
			Message msg = Message.obtain(null, 122);
			// Type 122 is sent right after the new registration, so any reply goes to this
			// activity's messenger.
			sendToServer(msg);
		}
    }

    /**
     * Collects this process's logcat output and sends it to the server as an error report,
     * together with a description entered by the user.
     */
    void captureErrorReport() {
    	// Collects this app's logcat lines, or every line in ROCM mode, then asks for a
    	// description. OK sends both as message type 12; Cancel sends nothing. The MC40 trigger
    	// stays off the whole time, and either button restores its earlier state.
    	final boolean oldScanButtonEnabled = scanButtonEnabled;
    	captureErrorReportHardwareScannerButtonDisable();
		try {
			showProgressDialog(
					getString(GlobalState.getResId(getApplication(), "string", "mob_sh_generating_error_report")));
			Thread.yield();

			String line_separator = System.getProperty("line.separator");
	        String pidStr = String.valueOf(android.os.Process.myPid());
			final StringBuilder log = new StringBuilder();
			// "logcat -d" dumps the current buffer and exits, so the read loop ends and waitFor
			// returns.
			Process process = Runtime.getRuntime().exec("logcat -v time -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// A line is kept when it contains the process id as text, and is prefixed with "
				// er-".
				if (line.contains(pidStr) || mAppProperties.isROCM() ) {
					log.append("  er-" + line + line_separator);
				}
			}

			bufferedReader.close();
			process.waitFor();

			dismissProgressDialog();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_error_report_get_description")));

			// Create EditText for entry
			final EditText input = new EditText(this);
			input.setLines(4);
            input.setGravity(Gravity.TOP);
            input.setHint(GlobalState.getResId(this.getApplication(), "string", "mob_sh_error_report_enter_description"));
			input.setInputType(
					InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
					InputType.TYPE_TEXT_FLAG_MULTI_LINE);

			alert.setView(input);
			
			alert.setPositiveButton(myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_ok_button_text")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

						// The description is wrapped in brackets and followed by the retailer, app
						// and Android API versions, for example "[scan froze], RetailerVersion =x
						// Version =y Android API Version=N".
						String userText = "[" + input.getText().toString() + "], RetailerVersion =" + Version.getRetailerVersion(MainActivity.this) +  " Version =" + Version.getVersion() + " Android API Version="+ Build.VERSION.SDK_INT;
						Bundle bundle = new Bundle();
						Message msg = Message.obtain(null, 12);
						bundle.putString("USER_DATA", log.toString());
						bundle.putString("USER_DATA2", userText);
						Log.i("MainActivity", "Sending error report");
						msg.setData(bundle);
						sendToServer(msg);

						displayOkDialogThenDismiss(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_error_report_generated")));
						captureErrorReportHardwareScannerButtonRestore(oldScanButtonEnabled);
					}  // method onClick
				});
			
			
			alert.setNegativeButton(myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_cancel_button_text")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						
						captureErrorReportHardwareScannerButtonRestore(oldScanButtonEnabled);
					}
				});
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Forces the soft keyboard open for the description field.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			
			AlertDialog dialog = alert.show();
			Button b = dialog.getButton(dialog.BUTTON_POSITIVE);
			if (b != null) {
				Log.i("MainActivity", b.toString());
			}
			
		} catch (Throwable t) {
			Log.e("MainActivity", "Unable to generate error report", t);
		}
	}

	/**
	 * Disable the MC40 hardware scanner button
	 */
	protected void captureErrorReportHardwareScannerButtonDisable() {
		if (mAppProperties.isRunningOnMC40()) {
			scanButtonEnabled = false;
			setMC40HwScannerButton(this.scanButtonEnabled, 0);
		}	
	}
	
	/**
	 * Restore the MC40 hardware scanner button to the given state
	 */
	protected void captureErrorReportHardwareScannerButtonRestore(final boolean enabled) {
		if (mAppProperties.isRunningOnMC40()) {
			scanButtonEnabled = enabled;
			setMC40HwScannerButton(this.scanButtonEnabled, 0);
		}	
	}

	/**
	 * Opens advanced preferences directly in the associate role. Otherwise asks for a
	 * password: if the user enters the correct password advanced settings are opened,
	 * if the password is empty or incorrect the regular settings screen is opened.
	 */    
    void advancedPreferences() {
    	
    	if (mAppProperties.isAssociateRole() ) {
    		startAdvancedPreferences();
    	} else {
    		try {
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    			alert.setTitle(myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_pref_enter_advanced_settings")));
    			// Create EditText for entry
    			final EditText input = new EditText(this);
    			input.setLines(1);
    			input.setMaxLines(1); 
    			input.setGravity(Gravity.TOP);
    			input.setHint(myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_pref_enter_password")));
    			input.setInputType(
    					InputType.TYPE_CLASS_TEXT |
    					InputType.TYPE_TEXT_VARIATION_PASSWORD);

    			alert.setView(input);

    			alert.setPositiveButton(myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_ok_button_text")),
    					new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

    					// Get the password value
    					final String password = input.getText().toString();

    					// Save which view the preference activity was called from
    					screenStateMinusOne = screenState;
    					// Set the new screen state
    					screenState = SCREEN_STATE_PREFERENCES;

    					Intent intent = null;
    					// The typed text is compared with the configured password. A match opens
    					// advanced settings with request 910; anything else, including empty text,
    					// opens normal settings with request 909. The screen state was saved above
    					// for either path.
    					if (password.equals(mAppProperties.getAdvancedSettingsPassword())) {
    						startAdvancedPreferences();
    					} else {
    						intent = new Intent(mainActivity,  Preferences.class);
    						startActivityForResult(intent, 909);
    					}
    				}
    			});

    			alert.setNegativeButton(myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_cancel_button_text")),
    					new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    				}
    			});

    			
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    			
    			AlertDialog dialog = alert.show();
    			Button b = dialog.getButton(dialog.BUTTON_POSITIVE);
    			if (b != null) {
    				Log.i("MainActivity", b.toString());
    			}
    		} catch (Throwable t) {
    			Log.e("MainActivity", "Unable to start advanced preferences", t);
    		}
    	}
    }
    void startAdvancedPreferences() {
		startActivityForResult(new Intent(mainActivity, PreferencesAdvanced.class), 910);
    }

	   /**
	    * Going offline also resets the entry field to digits only through
	    * setEditTextToNormal(null).
	    */
	   protected void setOnline(final boolean isOnline) {
		   final String TAG2 = "setOnline()";
		   Log.i("MainActivity", TAG2 + " isOnline=" + isOnline);
		   
		   mIsConnectedToMobileServer = isOnline;
		   
		   if (!isOnline) {
				// Clear error text
				setEditTextToNormal(null);
			}
	   }

	   protected boolean isOnline() {
		   return mIsConnectedToMobileServer;
	   }
	   
		/**
		 * Sends only when the result is OK and carries AlertMkPicked: a type 11 message with
		 * USER_DATA set to the CATEGORY extra, plus ALERT_ID.
		 */
		protected void handleAlertItemBuy(final int resultCode, final Intent data) {
			String alertId = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				alertId = data.getStringExtra("AlertMkPicked");
				if (alertId != null) {
					final String params = data.getStringExtra("CATEGORY");
					Log.i("MainActivity", "Alert item picked = " + alertId);
					showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_yes_status")));

					final Bundle bundle = new Bundle();
					final Message msg = Message.obtain(null, 11);
					bundle.putString("USER_DATA", params);
					bundle.putString("ALERT_ID", alertId);
					msg.setData(bundle);
					sendToServer(msg);
				}
			}
		}
		
		/**
		 * Messages are dropped without any error while the service is not bound; a RemoteException
		 * is logged.
		 */
		public void sendToServer(final Message msg) {
			if(mConnection.mobileServerMessenger != null && mConnection.mServiceConnected) {
				try {
					mConnection.mobileServerMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e("MainActivity","ERROR - Sending message to Mobile Server Messenger Service.", e);
				}
		   }
		}


	    /**
	     * Shows either the totals area or the offline area with the disconnect texts.
	     */    
	   protected void showTotalsOrOffline(boolean showTotals) {
		   // Switches between the totals area and the offline area and records the choice as the
		   // OFFLINE key of lastUpdateBundle. The offline texts come from the disconnect lines in
		   // properties.
		   final String TAG2 = "showTotalsOrOffline() - ";
		   Log.i("MainActivity", TAG2 + (showTotals ? "showing totals" : "showing offline"));

		   final LinearLayout offlineLayout = (LinearLayout)findViewById(
				   GlobalState.getResId(this.getApplication(), "id",  "mob_sh_offlineLayout"));
		   final LinearLayout totalsLayout = (LinearLayout)findViewById(
				   GlobalState.getResId(this.getApplication(), "id",  "mob_sh_totalsArea"));

		   if (showTotals) {
			   offlineLayout.setVisibility(View.GONE);

			   lastUpdateBundle.remove("OFFLINE");

			   totalsLayout.setVisibility(View.VISIBLE);
		   }
		   else {
			   totalsLayout.setVisibility(View.GONE);

			   // Set up the offline layout with the relevant texts
			   AutoResizeTextView tv = (AutoResizeTextView) findViewById(GlobalState.getResId(this.getApplication(),
					   "id",  "mob_sh_offlineText"));
               
               String txnTotalsLine1 = mAppProperties.getDisconnectTxnTotalsLine1();
               tv.setText(txnTotalsLine1);
               tv = (AutoResizeTextView) findViewById(GlobalState.getResId(this.getApplication(),
                       "id",  "mob_sh_offlineText2"));
               String txnTotalsLine2 = mAppProperties.getDisconnectTxnTotalsLine2();
               tv.setText(txnTotalsLine2);
               
			   offlineLayout.setVisibility(View.VISIBLE);
			   lastUpdateBundle.putString("OFFLINE", "true");
		   }
	   }

	   /**
	    * Update the screen with the savings, balance and user text from the bundle.
	    * 
	    * @param bundle
	    */
	   protected void updateTotals(Bundle bundle) {
		   // Savings show only when present and not "0.00", and the totals area is always brought
		   // back. Each value is mirrored into lastUpdateBundle so initializeUI can replay it.
		   Log.i("MainActivity", "updateTotals(), bundle=" + bundle);
		   
		   final String savings = bundle.getString("SAVINGS");
		   final String balance = bundle.getString("BALANCE");

		   final TextView totalsSavings = (TextView)findViewById(
				   GlobalState.getResId(this.getApplication(), "id",  "mob_sh_psSavingsValue"));
		   if(isValueNull(savings) || savings.equalsIgnoreCase("0.00")){
				lastUpdateBundle.remove("SAVINGS");
				totalsSavings.setVisibility(View.INVISIBLE);
		   }
		   else{
			   lastUpdateBundle.putString("SAVINGS", savings);

			   totalsSavings.setText(
					   myGetString(GlobalState.getResId(this.getApplication(), "string", "mob_sh_total_savings")) +
					   "  " + savings);
			   totalsSavings.setVisibility(View.VISIBLE);
		   }
		   showTotalsOrOffline(true);
		   
		   // A zero or absent balance only removes the saved key; the balance text is written for
		   // any other value, such as "12.50".
		   if(isValueNull(balance) || balance.equalsIgnoreCase("0.00")) {
			   lastUpdateBundle.remove("BALANCE");
		   }
		   else {
			   lastUpdateBundle.putString("BALANCE", balance);

			   TextView totalBalance = (TextView)findViewById(
					   GlobalState.getResId(this.getApplication(), "id",  "mob_sh_psBalanceValue"));
			   totalBalance.setText(balance);
		   }

			// A non-empty ERROR_TEXT replaces the user prompt; MSG_CB_DATABASE_DELETED passes a
			// single space to blank it.
			final String errorText = bundle.getString("ERROR_TEXT");
			if(!isValueNull(errorText)) {
				TextView userText = (TextView) findViewById(
						GlobalState.getResId(this.getApplication(), "id",
								"mob_sh_userText"));
				userText.setText(bundle.getString("ERROR_TEXT"));
				
				lastUpdateBundle.putString("ERROR_TEXT", errorText);
			} else {
				lastUpdateBundle.remove("ERROR_TEXT");
			}
	   }

	/**
	 * Coming back online only shows the totals. Going offline hides savings. A shopper with
	 * validated loyalty who is not in loyalty entry keeps scan and keypad with the stored offline
	 * prompt; everyone else gets both disabled and the initializing prompt.
	 */
	protected void setTotalsToOffline(boolean disconnect) {
		
		final String TAG2 = "setTotalsToOffline()";
		Log.i("MainActivity", TAG2 + ", isOffline=" + disconnect);

		if (disconnect==false) {
			// We're back online
			setOnline(true);
			showTotalsOrOffline(true);
		} else {
			// We're disconnecting
			setOnline(false);
			showTotalsOrOffline(false);

			TextView totalSavings = (TextView)findViewById(
					GlobalState.getResId(this.getApplication(), "id",  "mob_sh_psSavingsValue"));
			totalSavings.setVisibility(View.GONE);
			
			TextView userText = (TextView)findViewById(
					GlobalState.getResId(this.getApplication(), "id",  "mob_sh_userText"));

			String offlineText = mPrefs.getString("mob_sh_pref_offline_user_text", null);

			// Change the text
			if (offlineText!=null && itemEntryState!=ITEM_ENTRY_STATE_LOYALTY &&
					!mAppProperties.isAssociateRole() && mAppProperties.isLoyaltyValidated()) {
				userText.setText(offlineText);
				if (areItemsInOrder)
				    setItemListButtonEnabled(true);
				setScanAndKeypadButtonEnabled(true,true);
			} else {
				setScanAndKeypadButtonEnabled(false,false);
				userText.setText(GlobalState.getResId(this.getApplication(), "string", "mob_sh_system_initializing"));
			}
		}
	}

	// Shows an OK dialog with the given text.
	protected void displayOkDialogThenDismiss(final String errorText) {
		// State "7" makes the OK button only close the dialog rather than reply to the server.
		final Bundle bundle = new Bundle();
		bundle.putString("ERROR_TEXT",errorText);
		bundle.putString("STATE", "7");
		myShowDialog(5, bundle);
	}

	// Removes any existing yes/no dialog and shows a new one with the given text and state.
	protected void displayYesNoDialog(final String errorText,final String dialogState) {
		final Bundle bundle = new Bundle();
		bundle.putString("ERROR_TEXT", errorText);
		if (dialogState!=null) {
			bundle.putString("STATE", dialogState);
		}

		// Removes any yes/no dialog already present; the error raised when there is none is
		// ignored.
		try {myRemoveDialog(2);} catch (Throwable t){};  //destroy it
		myShowDialog(2, bundle);
	}
	
	protected void displayHelpScreen(final Intent intent) {
		// Save which view the activity was called from
		screenStateMinusOne = screenState;
		screenState = SCREEN_STATE_HELP;
		
		// Request 908 restores the saved state on return.
		startActivityForResult(intent, 908);
	}
	
	/**
	 * Check qty chg allowed for the passed item
	 * Produces a dialog to get the quantity (if qty chg is allowed), or an error dialog
	 * 
	 * @param itemId
	 */
	protected void displayQtyChgDialog(final String itemId) {
		// The prompt is the mob_sh_pref_qty_chg_text preference formatted with the description as
		// {0}; for example "Change quantity of {0}" with "Milk" gives "Change quantity of Milk".
		// Items that cannot change show the mob_sh_pref_qty_chg_not_allowed text, and an unknown
		// id does nothing.
		ItemIdAndSequence foundItem = getItemInfoByItemId(this.getBaseContext(), MainActivity.this.getContentResolver(), itemId);
		if (foundItem != null) {
			// Show qty chg dialog
			if (foundItem.mQtyChgAllowed) {
				// Display the qty chg dialog
				final String formatString = mPrefs.getString("mob_sh_pref_qty_chg_text", null);
				final String qtyChgText = MessageFormat.format(formatString, foundItem.mItemDescription);
				final Bundle bundle = new Bundle();
				bundle.putString("ERROR_TEXT", qtyChgText);
				bundle.putString("QUANTITY", foundItem.mItemQuantity);
				bundle.putString("ITEMCODE", foundItem.mItemId);
				bundle.putString("ITEMSEQ",  String.valueOf(foundItem.mItemSequence));
				myShowDialog(4, bundle);
			} else {
				// Display a warning dialog
				String text = mPrefs.getString("mob_sh_pref_qty_chg_not_allowed", null);
				displayOkDialogThenDismiss(text);
			}
		}
	}
	
	/**
	 * Display user settings screen
	 */
	protected void displaySettingsScreen() {
		// Save which view the preference activity was called from
		screenStateMinusOne = screenState;
		// Set the new screen state
		screenState = SCREEN_STATE_PREFERENCES;
		
		final Intent intent = new Intent(this,  Preferences.class);
		startActivityForResult(intent, 909);
	}
	
	/**
	 * Close the progress dialog and display a message to the user that we lost connection.
	 * 
	 * @return whether processing of the server message should continue
	 */
	protected boolean notifyUserOfDisconnect(final String disconnectMsg, final boolean forceToDisplayDisconnectMsg) {

		// The disconnect notice is shown once. After that, unless forced, only disconnectMsg (if
		// any) is shown as an OK dialog, and false tells the caller to stop. Otherwise it switches
		// to offline totals and shows a state "3" dialog. Before loyalty validation or for
		// associates, its text is the "lost before item entry" string; otherwise it is the
		// configured disconnect message followed by disconnectMsg after a blank line.
		final boolean continueProcessMsg;
		Log.i("MainActivity", "notifyUserOfDisconnect hasBeenNotified=" + mUserHasBeenNotifiedOfDisconnect);

		if (mUserHasBeenNotifiedOfDisconnect && !forceToDisplayDisconnectMsg) {

			// user has already been notified so just show any error message
			// and stop further processing of the message
			continueProcessMsg = false;
			if (null != disconnectMsg) {
				displayOkDialogThenDismiss(disconnectMsg);
			}
		} else {

			continueProcessMsg = true;
			// Close the progress dialog so the user sees the disconnect message

			dismissProgressDialog();
			mUserHasBeenNotifiedOfDisconnect = true;

			// Get ready for offline processing
			setTotalsToOffline(true);

			// change the prompt to indicate we're in offline mode
			final Bundle bundle = new Bundle();

			if (!mAppProperties.isLoyaltyValidated() || mAppProperties.isAssociateRole()) {
				// Loyalty has not been validated yet or in associate role:
				// disconnected before submitting any items in the transaction 					
				String msgStr = myGetString(GlobalState.getResId(this.getApplication(), "string",  "mob_sh_connection_lost_before_item_entry"));
				bundle.putString("ERROR_TEXT", msgStr);
				
				
			} else {
				// next change the user prompt to communicate to the user that
				// we have lost connection with the scan server

				String msgStr = mAppProperties.getDisconnectDialogMsg();

				if (null != disconnectMsg) {
					String fullMsg = msgStr + "\n\n" + disconnectMsg;
					bundle.putString("ERROR_TEXT", fullMsg);
				} else {
					bundle.putString("ERROR_TEXT", msgStr);
				}
			}
			
			bundle.putString("STATE", "3");

			doShowLostWiFiDialog(bundle);
		}

		return continueProcessMsg;
	}

	/**
	 * Associates get the plain OK dialog 5; others get dialog 14, which has Help, and its state
	 * "3" opens the offline help page.
	 */
	protected void doShowLostWiFiDialog(final Bundle bundle) {
		if (mAppProperties.isAssociateRole()) {
			myShowDialog(5, bundle);
		} else { 
			myShowDialog(14, bundle);
		}
	}

    /**
    * According to the ItemInfo (updateItemInfo) string transmitted from the
    * mobile server, shows the QUANTITY field and all _ITEM FIELDS_ in one section
    * of the screen that shows information for the "Current Item" that is being rung up
    */
    protected void updateItemInfo(Bundle infoBundle) {
        // Redraws the current item from an item-entered bundle and mirrors each shown value into
        // lastUpdateBundle. OFFLINE, REMOVED and DISP_ONLY are flags read from their first
        // character, where 't' means true.
        Log.i("MainActivity", "updateItemInfo(), bundle=" + infoBundle);

        String itemCodeString = infoBundle.getString("ITEMCODE");
        String itemDescString = infoBundle.getString("DESC");
        String priceString = infoBundle.getString("PRICE");
        String savingsString = infoBundle.getString("SAVINGS");
        String removedString = infoBundle.getString("REMOVED");
        String dispOnlyString = infoBundle.getString("DISP_ONLY");
        String quantity = infoBundle.getString("QUANTITY");
        String weight = infoBundle.getString("WEIGHT");
        String offlineString = infoBundle.getString("OFFLINE");

        boolean isOffline = false;
        // Offline data raises the disconnect notice and hides the alert icon; the item code is
        // also blanked below.
        if (!isValueNull(offlineString) && offlineString.charAt(0) == 't') {
            isOffline = true;
            lastUpdateBundle.putString("OFFLINE", offlineString);
            notifyUserOfDisconnect(null, false);
        } else {
            lastUpdateBundle.remove("OFFLINE");
        }


        Log.i("MainActivity",
              "updateItemInfo..." +
              itemCodeString +
              " " +
              itemDescString +
              " " +
              priceString +
              " " +
              savingsString);

        TextView itemCodeTextView =
            (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_main_ItemUPC"));
        TextView itemDescTextView =
            (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_main_ItemDesc"));
        View itemImage =
            findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemImage"));
        TextView itemSavingsTextView =
            (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_main_ItemSavingsValue"));

        ItemAlertData alertData;
        if (isOffline == false) {

            boolean playAlertSound;

            // Display-only updates refresh the alert icon silently; other updates vibrate and play
            // the sound when the item has alerts.
            if (isValueNull(dispOnlyString) || dispOnlyString.charAt(0) != 't') {
                playAlertSound = true;
                lastUpdateBundle.remove("DISP_ONLY");
            } else {
                playAlertSound = false;
                lastUpdateBundle.putString("DISP_ONLY", dispOnlyString);
            }
            alertData = updateItemAlertIcon(infoBundle, playAlertSound);

        } else {

            View itemAlertBtn =
                findViewById(GlobalState.getResId(getApplication(), "id",
                                                  "mob_sh_main_ItemAlertButton"));
            TextView itemAlertUnreadText =
                (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                             "mob_sh_cur_item_alert_unread"));

            itemAlertBtn.setEnabled(false);
            itemAlertBtn.setVisibility(View.GONE);
            itemAlertUnreadText.setVisibility(View.GONE);
            alertData = null;
        }

        // If the item was removed, show the removed message instead of the savings.
        if (!isValueNull(removedString) && removedString.charAt(0) == 't') {
            // A removed item shows the removed text and image instead of savings, and
            // areItemsInOrder is read from the table again, since the removed item may have been
            // the last one.
            lastUpdateBundle.putString("REMOVED", removedString);
            findViewById(GlobalState.getResId(getApplication(), "id",
                                              "mob_sh_main_ItemAlertButton")).setVisibility(View.INVISIBLE);

            itemImage.setVisibility(View.VISIBLE);
            displayItemRemovedFields(
                myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_remove_item")));
            if (doItemsExist() == true) {
                areItemsInOrder = true;
            } else {
                areItemsInOrder = false;
            }
        } else {
            lastUpdateBundle.remove("REMOVED");
            areItemsInOrder = true;
            itemImage.setVisibility(View.INVISIBLE);
            hideItemRemovedFields();

            if (!isValueNull(savingsString) && !savingsString.equalsIgnoreCase("0.00")) {
                lastUpdateBundle.putString("SAVINGS", savingsString);
                itemSavingsTextView.setText(myGetString(GlobalState.getResId(getApplication(),
                                                                             "string",
                                                                             "mob_sh_item_savings")) +
                                                        "  " + savingsString);
                itemSavingsTextView.setVisibility(View.VISIBLE);
            } else {
                lastUpdateBundle.remove("SAVINGS");
                itemSavingsTextView.setVisibility(View.INVISIBLE);
            }
        }

        if (!isValueNull(itemCodeString) && !isOffline) {
            lastUpdateBundle.putString("ITEMCODE", itemCodeString);
            itemCodeTextView.setText(itemCodeString);

            // So the barcode that does not fit in the space will scroll
            itemCodeTextView.setSelected(true);
        } else {
            lastUpdateBundle.remove("ITEMCODE");
            itemCodeTextView.setText(" ");
        }

        if (!isValueNull(itemDescString)) {
            lastUpdateBundle.putString("DESC", itemDescString);
            itemDescTextView.setText(itemDescString);
        } else {
            lastUpdateBundle.remove("DESC");
            itemDescTextView.setText(" ");
        }

        TextView priceTextView =
            (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_main_itemPrice"));

        if (!isValueNull(priceString)) {
            lastUpdateBundle.putString("PRICE", priceString);

            // We need to make it multi-line if we are showing the disconnect phrase
            if (priceString.equals(mAppProperties.getDisconnectItemInfo())) {
                // The disconnect text may wrap; ordinary prices stay on one line.
                priceTextView.setSingleLine(false);
            } else {
                // back to single line
                priceTextView.setSingleLine(true);
            }

            priceTextView.setVisibility(View.VISIBLE);

            getResources();
            // Prices shorter than 11 characters are shown as prices, with the quantity or weight
            // in front. Quantity "3" with "$5.00" gives "3 <for> $5.00", where <for> is the
            // mob_sh_for_string text; quantity "1" or "-1" adds nothing. Longer strings are shown
            // as exception text.
            if (priceString.length() < 11) {

                // If there is weight/quantity, we may need to prefix with the
                // "1 for $2.00" or "1 lb. at .98"
                if (!isValueNull(quantity) && !quantity.equals("1") && !quantity.equals("-1")) {
                    lastUpdateBundle.putString("QUANTITY", quantity);
                    priceString =
                            quantity +
                        " " +
                        myGetString(GlobalState.getResId(getApplication(), "string",
                                                         "mob_sh_for_string")) + " " +
                        priceString;

                } else if (!isValueNull(weight) && weight.length() > 0) {
                    lastUpdateBundle.remove("QUANTITY");
                    lastUpdateBundle.putString("WEIGHT", weight);
                    priceString =
                            weight +
                        " " +
                        myGetString(GlobalState.getResId(getApplication(), "string",
                                                         "mob_sh_for_string")) + " " +
                        priceString;
                } else {
                    lastUpdateBundle.remove("WEIGHT");
                }

                priceTextView.setText(priceString);
            } else {
                displayItemExceptionFields(priceString);
            }
        } else {
            lastUpdateBundle.remove("PRICE");

            /*
                     Setting the price to invisible instead of "" is to avoid all the text being on the right side but
                     keep the upc number staying where it is at.
                     */

            priceTextView.setVisibility(View.INVISIBLE);
        }

        Log.i("MainActivity", "In updateItemInfo...setting curItem to visible");
        LinearLayout item =
            (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id",
                                                             "mob_sh_main_Item"));
        item.setVisibility(View.VISIBLE);
        // Show the layout wrapping the item portion, if there is one.
        View mainItemWrapper =
            findViewById(R.id.mob_sh_main_Item_wrapper);
        if (mainItemWrapper != null) {
            mainItemWrapper.setVisibility(View.VISIBLE);
        }
        item.setOnClickListener(new CurrentItemClickHandler());

        // The database id goes into the layout tag only for items that have alert data and are not
        // removed; CurrentItemClickHandler and displayCurrentItem read it back.
        if (alertData != null && (isValueNull(removedString) || removedString.charAt(0) == 'f')) {
            // Info regarding alerts database row gets stored in linear layout tag,
            // so that it can be retrieved when the onClick() method gets invoked.
            item.setTag(String.valueOf(alertData.mDatabaseId));
        } else {
            item.setTag(null);
        }


        // The current item is now displayed.
        displayState = DISPLAY_CURRENT_ITEM;

        // While there is no connection to the server, keep the item list
        // reachable once the order holds items.
        if (mIsConnectedToMobileServer == false && areItemsInOrder == true) {
            setItemListButtonEnabled(true);
        }
    }

    /**
    * If there are items alerts, present the yellow triangle to the right of the item
    * that can be accessed for item alert info via a click.
    * Returns the alert data of the item, or null if it was not found.
    */
    protected ItemAlertData updateItemAlertIcon(Bundle infoBundle, boolean playAlertSound) {
        // Shows the alert button when the item's row flags alerts, with an unread badge when the
        // count is above 0, and stores the database id in the button tag for
        // onItemAlertsButtonClick. Returns the lookup result, which can be non-null even when the
        // icon is hidden.
        ItemAlertData alertData;
        View itemAlertBtn =
            findViewById(GlobalState.getResId(getApplication(), "id",
                                              "mob_sh_main_ItemAlertButton"));
        TextView itemAlertUnreadText =
            (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_cur_item_alert_unread"));

        alertData = getItemInfoFromDatabase(infoBundle);

        if (alertData != null && alertData.mHasAlerts) {
            itemAlertBtn.setEnabled(true);
            itemAlertBtn.setVisibility(View.VISIBLE);
            if (alertData.mNumUnreadAlerts > 0) {
                itemAlertUnreadText.setVisibility(View.VISIBLE);
                itemAlertUnreadText.setText(String.valueOf(alertData.mNumUnreadAlerts));
            } else {
                itemAlertUnreadText.setVisibility(View.INVISIBLE);
            }

            if (playAlertSound) {
                doAlertVibrateAndSound();
            }

            // Info regarding alerts database row gets stored in button tag,
            // so that it can be retrieved when the onClick() method gets invoked.
            itemAlertBtn.setTag(String.valueOf(alertData.mDatabaseId));
        } else {
            itemAlertBtn.setEnabled(false);
            itemAlertBtn.setVisibility(View.INVISIBLE);
            itemAlertUnreadText.setVisibility(View.INVISIBLE);
        }


        return alertData;
    }


    // This method enables or disables the buttons per the device control payload
    protected void updateButtonState(DeviceControlPayload updatePayload) {

        // If status is receipt, don't ever disable the list button
        if (updatePayload.isButtonEnabled("5") ||
            screenState == SCREEN_STATE_RECEIPT) {
            // Maps server button keys to controls: "5" item list, "4" price check, "3" remove,
            // "16" coupons, "19" add customer, and, for associates only, "17", "18" and "20". The
            // scanner flag drives both scan and keypad. The item list button stays enabled while
            // the list is open.
            setItemListButtonEnabled(true) ;
        } else {
            setItemListButtonEnabled(false);
        }

        setScanAndKeypadButtonEnabled(updatePayload.isScannerEnabled(), updatePayload.isScannerEnabled());
        setPriceCheckButtonEnabled(updatePayload.isButtonEnabled("4"));
        removeEnabled = updatePayload.isButtonEnabled("3");
        setApplyCouponsButtonEnabled(updatePayload.isButtonEnabled("16"));

        // Finish/sign-off and Wi-Fi printing are only updated for the associate role
        if (mAppProperties.isAssociateRole()) {
            setFinishSignoffButtonEnabled(updatePayload.isButtonEnabled("17"),
                                          updatePayload.isButtonEnabled("18"));
            wiFiPrintingEnabled = updatePayload.isButtonEnabled("20");
        }
        addCustomerEnabled = updatePayload.isButtonEnabled("19");
    }


    /**
    * Leaves the edit text field open for digits only.
    *
    * @param updatePayload
    */
    protected void setEditTextToNormal(DeviceControlPayload updatePayload) {
        // A null payload (going offline) or an input request type of "0" or "1" resets the field
        // to digits only; other types leave the field unchanged.
        if (updatePayload == null ||
            "0".equals(updatePayload.getInputRequestType()) ||
            "1".equals(updatePayload.getInputRequestType())) {
            setItemEditTextToDigitsOnly();
        }
    }

    /**
     * Phone input class plus a digits listener: only 0-9 can be entered, even if the keyboard
     * offers more keys.
     */
    protected EditText setItemEditTextToDigitsOnly() {
        EditText et =
            (EditText) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_main_ItemEditText"));
        et.setInputType(InputType.TYPE_CLASS_PHONE);
        et.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        return et;
    }

    /**
    * Returns true if the passed in parameter is null or 'null' as a string!
    *
    * @param str - string to test
    * @return true if the value is null or "null"
    */
    private static boolean isValueNull(final String str) {
        // The text "null" in any case counts as absent: "NULL" gives true, while an empty string
        // gives false.
        if (str == null)
            return true;

        if (str.equalsIgnoreCase("null"))
            return true;

        return false;
    }


    /**
     * Hides the item wrapper and shows msg as the prompt; msg must not be null, because toString
     * is called on it.
     */
    public void displayUserInstructions(CharSequence msg) {
        View mainItemWrapper =
            findViewById(R.id.mob_sh_main_Item_wrapper);
        if (mainItemWrapper != null) {
            mainItemWrapper.setVisibility(View.INVISIBLE);
        }

        TextView userTv =
            (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_userText"));
        userTv.setText(msg.toString());
        userTv.invalidate();
        displayState = DISPLAY_USER_MSG;
    }

    /**
     * Clears the "user was told" flag, so the next disconnect is announced again.
     */
    protected void setOfflineFalse() {
        mUserHasBeenNotifiedOfDisconnect = false;
        setTotalsToOffline(false);
    }

    /**
    * Creates a state which indicates that the Mobile Server connectivity is established.
    */
    protected void appOnline() {
        // Marks the app online. If a reconnect had been announced, it also leaves offline mode and
        // shows the "reconnected" dialog.
        setOnline(true);

        if (mReconnectInProgress) {
            mReconnectInProgress = false;

            // Only display reconnected if we've told the user we were disconnected.
            if (mUserHasBeenNotifiedOfDisconnect) {
                Log.i("MainActivity", "User was notified of disconnect...displaying reconnected dialog");
                setOfflineFalse();
                doServerCommsRestored();
            }
        }
    }

    protected void doServerCommsRestored() {
        displayOkDialogThenDismiss(myGetString(GlobalState.getResId(getApplication(), "string",
                                                                    "mob_sh_reconnected")));
    }

    /**
    * Provides an implementation for the Connection Status Listener.  This gets invoked when
    * connectivity to the mobile server changes.
    *
    */
    public void connectionStatusChanged(int status) {
        // On connect: the menu is enabled, the app goes online, alerts and the item flag are
        // refreshed, and the change-quantity and cancel entries are added to the item menu
        // according to properties. On disconnect: offline, with scan and keypad off. The progress
        // dialog is dismissed in either case.
        switch (status) {
        case IncomingHandler.MSG_CB_SERVER_CONNECTED:
            setMenuButtonEnabled(true);
            appOnline();
            // Refresh the txn alerts, in case its a reconnect.
            initializeTxnAlerts();

            if (doItemsExist()) {
                areItemsInOrder = true;
            } else {
                areItemsInOrder = false;
            }

            // Dynamically add change item qty menu
            if (mAppProperties.isQtyChangeAllowed()) {
                String currentItemTitle =
                    myGetString(GlobalState.getResId(getApplication(), "string",
                                                     "mob_sh_item_context_menu_change_item_qty"));
                int currentItemIcon =
                    GlobalState.getResId(getApplication(), "drawable", "mob_sh_qty_icon");
                itemActionsMenu.addItem(1,
                                        getResources(),
                                        currentItemTitle,
                                        currentItemIcon,
                                        ITEM_MENU_ACTION_CHG_QTY);
            }

            // Dynamically add cancel transaction menu option.
            // Only show if back button is enabled.
            if (mAppProperties.isBackButtonEnabled()) {
                String cancelTitle =
                    myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_cancel_button_text"));
                int cancelIcon = GlobalState.getResId(getApplication(), "drawable", "mob_sh_cancel");
                itemActionsMenu.addItem(getResources(),
                                        cancelTitle,
                                        cancelIcon,
                                        ITEM_MENU_ACTION_CANCEL);
            } else {
                itemActionsMenu.removeItem(ITEM_MENU_ACTION_CANCEL);
            }

            break;

        case IncomingHandler.MSG_CB_SERVER_DISCONNECTED:
            setOnline(false);

            // Since we don't know if we're in the running txn or not,
            // disable the barcode scanner button.
            setScanAndKeypadButtonEnabled(false, false);
            break;

        default:
            Log.w("MainActivity", "Unknown connection status: Status = " + status);
            break;


        }

        dismissProgressDialog();
    }


    /**
    * Displays aDialog, or shows a progress message stored in aBundle
    */
    protected void myShowDialog(int aDialog, Bundle aBundle, boolean urgent) {
        // Queues the request on mHandler. arg1 is the dialog id; arg2 is 1 for urgent, which
        // removes the dialog first so it is rebuilt with the new args; obj is the args bundle.
        // Ignored once the activity is finishing.
        Log.i("MainActivity", "myShowDialog(" + aDialog + ", " + aBundle + ", " + urgent);

        if (!MainActivity.this.isFinishing()) {
            Message msg = new Message();
            msg.arg1 = aDialog;
            if (urgent) {
                msg.arg2 = 1;
            } else {
                msg.arg2 = 0;
            }
            msg.obj = aBundle;
            mHandler.sendMessage(msg);
        }
    }

    /**
    * Displays aDialog not urgent without a last update bundle.
    */
    protected void myShowDialog(int aDialog) {
        myShowDialog(aDialog, null, false);
    }

    /**
    * Displays aDialog not urgent with a last update bundle
    */
    protected void myShowDialog(int aDialog, Bundle aBundle) {
        myShowDialog(aDialog, aBundle, false);
    }

    /**
    * Stores a reference to the dialog just created by the Dialog Builder, so that
    * mDialogBeingDisplayed refers to the dialog being displayed.
    * Cancels the previously displayed dialog if there is one.
    *
    * @param builder - AlertDialog.Builder containing the builder object
    * @return the dialog created by the builder.
    */
    public synchronized Dialog createNewDialog(AlertDialog.Builder builder) {

        // Only one builder-made dialog is tracked. The previous one is cancelled before the new
        // one replaces it, so a new prompt closes the old one.
        if (mDialogBeingDisplayed != null) {
            mDialogBeingDisplayed.cancel();
        }

        mDialogBeingDisplayed = builder.create();

        return mDialogBeingDisplayed;
    }

    /**
     * Drops the tracked reference without cancelling that dialog, then lets removeDialog destroy
     * the managed dialog with this id.
     */
    public synchronized void myRemoveDialog(int aDialog) {
        if (mDialogBeingDisplayed != null) {
            mDialogBeingDisplayed = null;
        }
        this.removeDialog(aDialog);
    }

    /**
    * Displays a progress dialog with the text passed in
    *
    * @param _msg
    */
    public synchronized void showProgressDialog(String _msg) {

        // Never open a dialog over the top of an existing one.
        if (mProgressDialog != null) {
            // This also removes dialogs 3 and 4 if they are up, because dismissProgressDialog
            // handles them as well.
            dismissProgressDialog();
        }
        if (!MainActivity.this.isFinishing()) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(appName);
            dialog.setMessage(_msg);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            // On MC40 devices the trigger is off while the progress dialog shows and back on after
            // it closes, when EMDK was enabled at show time.
            if (mAppProperties.isRunningOnMC40()) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (EMDKDevice.isEnabled()) {
                            setMC40HwScannerButton(false, 0);
                            ProgressDialog progressDialog = mProgressDialog;
                            if (progressDialog != null) {
                                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        setMC40HwScannerButton(true, 0);
                                    }
                                });
                            }
                        }
                    }
                });
            }
            mProgressDialog = dialog;
            mProgressDialog.show();
            // Reports the dialog to GlobalState together with the current entry state;
            // dismissProgressDialog reports it closed.
            GlobalState.getInstance().setProgressDialogState(true, false, itemEntryState);

            // This consumes the search button while the progress dialog is shown.
            mProgressDialog.setOnKeyListener(new ProgressDialog.OnKeyListener() {
                @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the first SEARCH key event; repeats and other keys pass
                    // through.
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }
            });
        }
    }

    /**
    * Dismisses any main progress dialog that is being displayed from within the application.
    */
    public synchronized boolean dismissProgressDialog() {
        // Closes the wait dialog (3), the quantity dialog (4) and the progress dialog, and returns
        // true if any of them was open; callers use this to tell whether the user was waiting on
        // something.
        boolean dismissedAnyDialog = false;

        try {
            if (mShowingSSSDialog) {
                removeDialog(3);
                mShowingSSSDialog = false;
                dismissedAnyDialog = true;
            } else {
                dismissedAnyDialog = false;
            }

            if (mShowingQtyDialog) {
                removeDialog(4);
                mShowingQtyDialog = false;
                dismissedAnyDialog = true;
            }

            if (mProgressDialog != null) {
                GlobalState.getInstance().setProgressDialogState(false, false, 0);
                mProgressDialog.dismiss();
                mProgressDialog = null;
                dismissedAnyDialog = true;
            }
        } catch (Throwable t) {
            Log.e("MainActivity", "dismissProgressDialog", t);
        }

        return dismissedAnyDialog;
    }


    /**
    * Handles an alert notification according to its category.
    *
    * @param np - notification payload of the alert.
    */
    protected void processAlert(NotificationPayload np) {
        // Three categories. An advertisement updates the banner text and alternates its
        // background. A transaction alert recounts and signals. An item alert updates the icon
        // only when the alert's item is the one shown. The category string must parse as an int.
        int category = Integer.parseInt(np.getCategory());

        if (category == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ADVERTISEMENT_VALUE) {
            TextView tv =
                (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_adText"));
            LinearLayout adbanner =
                (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id",
                                                                 "mob_sh_advertising"));

            tv.setText(np.getTitle());
            if (toggleAdvertisementBackground) {
                if (mAdBackgndSilver == true) {
                    mAdBackgndSilver = false;
                    adbanner.setBackgroundResource(GlobalState.getResId(getApplication(),
                                                                        "drawable",
                                                                        "mob_sh_ad_banner_reverse"));
                } else {
                    mAdBackgndSilver = true;
                    adbanner.setBackgroundResource(GlobalState.getResId(getApplication(), "drawable",
                                                                        "mob_sh_ad_banner"));
                }
            }
            adbanner.setVisibility(View.VISIBLE);
        } else if (category == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_TRANSACTION_VALUE) {
            // Transaction Alert
            Log.i("MainActivity", "Got txn Alert");
            initializeTxnAlerts();
            doAlertVibrateAndSound();
        } else if (category == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE) {

            Bundle bundle = new Bundle();

            String itemCodeString = np.getOrginalItemId();
            String itemSeqString = np.getSequenceId();

            bundle.putString("ITEMCODE", itemCodeString);
            bundle.putString("ITEMSEQ", itemSeqString);

            ItemAlertData itemAlertData = getItemInfoFromDatabase(bundle);
            if (itemAlertData != null) {
                LinearLayout item =
                    (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id",
                                                                     "mob_sh_main_Item"));
                String curItemTag = (String) item.getTag();

                Log.i("MainActivity",
                      "Received item level alert for itemcode = " + itemCodeString + " and sequence = " +
                      itemSeqString + ".  Alert item ID = " + itemAlertData.mDatabaseId +
                      ", currentListViewItem = " +
                      currentListViewItem);

                if (curItemTag != null) {
                    // The tag holds the shown item's database id, which is compared with the alert
                    // item's row id.
                    int curItemAlertDatabaseId = Integer.valueOf(curItemTag);
                    if (itemAlertData.mDatabaseId == curItemAlertDatabaseId) {
                        updateItemAlertIcon(bundle, true);
                    }
                }
            } else {
                Log.e("MainActivity", "ERROR: Got item alert for item that does not exist.");
            }
        }
    }


    /**
    * Changes the existing progress dialog text.  Queues the dialog text change request
    * to be run in the UI thread.
    *
    * @param _newText - String containing the new text that should be placed on the existing dialog
    */
    protected void changeProgressDialogText(final String _newText) {
        // Posted to mHandler, so the text changes on that handler's thread after any work already
        // queued; a dialog that is null by then is ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.setMessage(_newText);
                }
            }

            String copyright() {
                return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
            }
        });
    }

    /**
    * Check the message ID to determine if MainActivity should handle the message
    *
    * @param	aMessageID ID which has been passed to the handler
    * @param	updateBundle bundle holding the message data
    * @return   boolean indicating if the message has been consumed and further assessment should be interrupted.
    */
    public boolean handleDialogMessage(int aMessageID, Bundle updateBundle) {
        // Maps a SHOW_DIALOG id from the server to a dialog. Ids 2 and 11 whose text contains
        // "<html>" open HtmlActivity unless one is already showing. Ids 3 to 9, 14, and non-HTML 2
        // and 11 are shown urgently with the bundle. Any other id, including 0, is not consumed,
        // and the caller shows the text as instructions.
        boolean consumed = true;
        String dlgTxt = null;
        switch (aMessageID) {
        // Dialog.BUTTON_POSITIVE is passed on as a dialog id, with no args.
        case Dialog.BUTTON_POSITIVE:
            myShowDialog(aMessageID, null, true);
            break;
        case 2:
        case 11:
            dlgTxt = updateBundle.getString("ERROR_TEXT");
            if (dlgTxt.contains("<html>")) {
                if (screenState != SCREEN_STATE_HTML) {
                    showHtmlDialog(aMessageID, dlgTxt);
                }
            } else {
                myShowDialog(aMessageID, updateBundle, true);
            }
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 14:
            myShowDialog(aMessageID, updateBundle, true);
            break;

        default:
            consumed = false; // message not consumed here
        }

        Log.d("MainActivity", "handleDialogMessage() returning " + consumed);
        return consumed;
    }

    /**
    * Displays an HTML dialog
    *
    * @param aDialogId       ID of the dialog the HTML belongs to
    * @param htmlStringRaw   HTML text to display
    */

    protected void showHtmlDialog(int aDialogId, String htmlStringRaw) {
        // HTML state is set before launching, so further HTML dialogs are not stacked; request 912
        // routes the answer back by HTML_BUTTON_INFO.
        screenState = SCREEN_STATE_HTML;

        Log.i("MainActivity", "showHtmlDialog, aDialog=" + aDialogId);
        Intent htmlDlg = new Intent(mainActivity, HtmlActivity.class);

        htmlDlg.putExtra("HTML_TO_DISPLAY", htmlStringRaw);
        htmlDlg.putExtra("HTML_BUTTON_INFO", aDialogId);
        startActivityForResult(htmlDlg, 912);

    }

    /* Text display block start */
    protected void displayItemRemovedFields(String msg) {
        // disable alert button if shown (Item Removed)
        findViewById(GlobalState.getResId(getApplication(), "id",
                                          "mob_sh_main_ItemAlertButton")).setVisibility(View.INVISIBLE);

        // The item image will display now because of the item being removed fields is coming on.
        findViewById(GlobalState.getResId(getApplication(), "id",
                                          "mob_sh_main_ItemImage")).setVisibility(View.VISIBLE);

        // Clear the savings because the item is removed.
        TextView itemSavingsTV =
            (TextView) findViewById(GlobalState.getResId(getApplication(), "id",
                                                         "mob_sh_main_ItemSavingsValue"));
        // The savings text is blanked but left visible, the void text is shown, and the exception
        // text is removed from the layout.
        itemSavingsTV.setText("");
        itemSavingsTV.setVisibility(View.VISIBLE);

        TextView voidTextView =
            (TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id",
                                                         "mob_sh_main_item_void_text"));
        voidTextView.setText(msg);
        voidTextView.setVisibility(View.VISIBLE);
        TextView exceptionTextView =
            (TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id",
                                                         "mob_sh_main_item_exception_text"));
        exceptionTextView.setVisibility(View.GONE);

    }


    public void hideItemRemovedFields() {
        TextView tv =
            (TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id",
                                                         "mob_sh_main_item_void_text"));
        tv.setVisibility(View.GONE);
    }

	/**
	 * Binding callbacks for the connection service. On connect it registers this activity's
	 * messenger (type 1) and sends type 6. It then marks itself connected even if a send failed.
	 */
	protected class MobileServerServiceConnection implements ServiceConnection {
		// the IPC Messenger
		public Messenger mobileServerMessenger;

		//boolean to be set on service connect.
		private boolean mServiceConnected = false;

		public MobileServerServiceConnection() {}

		/**
		 * Wraps the binder in a Messenger, which sendToServer uses for every later message.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			String LOG_TAG = "MainActivity";
			mobileServerMessenger = new Messenger(service);
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mConnection.mobileServerMessenger.send(msg);
				// register for callbacks.
				Message msg2 = Message.obtain(null, 6);
				mConnection.mobileServerMessenger.send(msg2);
			} catch (Exception e) {
				Log.e(LOG_TAG, "ERROR - onServiceConnected ", e);
			}

			// Set after the sends, so sendToServer refuses messages until registration has been
			// attempted.
			mServiceConnected = true;
			Log.i(LOG_TAG, "Service Connected to the MobileServerConnection!");
		}

		/**
		 * Clearing both makes sendToServer drop messages until the next connect.
		 */
		public void onServiceDisconnected(ComponentName className) {
			mobileServerMessenger = null;
			mServiceConnected = false;
		}
		
		String copyright()
		{
		    return "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Retail Group Ltd. (NRG)\n" +
		           "COPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.  All Rights Reserved.\n" +
		           "US Government Users Restricted Rights - Use, duplication or\n" +
		           "disclosure restricted by GSA ADP Schedule Contract with NRG Ltd.\n\n";
		}
	}

	/**
	 * onClick listener for clicking on the Current Item. Invoked when clicking
	 * on the Current Item text area or it's related image area.
	 */
	private class CurrentItemClickHandler implements View.OnClickListener {
		/**
		 * Works only while online: a current item with a stored database id opens the item actions
		 * menu for it. Offline, the "no actions offline" text is shown instead.
		 */
		@Override
		public void onClick(View view) {
			if (isOnline()) {
				// view is the clicked layout itself, and findViewById also checks a view's own id,
				// so this returns the same view.
				LinearLayout parentLayout = (LinearLayout) view
						.findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));
				currentListViewItem = (String) parentLayout.getTag();
				if (currentListViewItem != null) {
					myShowDialog(13);
				}
			} else {
				displayOkDialogThenDismiss(myGetString(GlobalState
						.getResId(getApplication(), "string", "mob_sh_item_offline_item_actions")));
			}
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	/**
	 * Collects a message and a location, posts them as JSON over HTTP to the ME address on a
	 * background task, and reports the outcome in an OkDialogFragment.
	 */
	public static class RequestAssistanceDialogFragment
			extends DialogFragment {
		public static final String TAG = "RequestAssistanceDialog";

		private MainActivity mMainActivity;
		private boolean		 mButtonClicked;
		private Dialog   	 mDialog;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mMainActivity = (MainActivity) activity;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// The dialog is fetched here because AlertDialog creates its buttons only once it is
			// shown.
			final AlertDialog alertDialog = (AlertDialog) getDialog();
			try {
                @SuppressWarnings("deprecation")
                AEFBundle bundle = new AEFBundle("mobileserver", null);
                // Demo mode pre-fills both fields.
                if (bundle.getConfigBoolean("request.assistance.demo.mode", false)) {
                	EditText editText;
                	editText = (EditText) alertDialog.findViewById(R.id.location);
                	editText.setText("Near the refrigerators");
                	editText = (EditText) alertDialog.findViewById(R.id.message);
                	editText.setText("Where can I find microwave ovens?");                	
                }
            } catch (AEFException aefe) {
                Log.e(TAG, "Can't read 'request.assistance.demo.mode' value from [*]mobileserver.properties", aefe);
            }
			
			Button saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Replacing the positive button's listener keeps the dialog open while sending;
			// mButtonClicked makes both buttons work only once.
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mButtonClicked) {
						mButtonClicked = true;
						alertDialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

						// Build the message text
						StringBuilder sb = new StringBuilder();
						// The message text comes first, then " @" and the location when one is
						// given: "Need help" with "Aisle 4" gives "Need help @Aisle 4". An empty
						// message with a location gives " @Aisle 4", which is still sent.
						Editable text = ((EditText) alertDialog.findViewById(R.id.message)).getText();
						if (text != null) {
							sb.append(text.toString().trim());
						}
						text = ((EditText) alertDialog.findViewById(R.id.location)).getText();
						if (text != null && !text.toString().trim().isEmpty()) {
							sb.append(" @");
							sb.append(text.toString());
						}
						String msg = sb.toString();

						// If we have a message to send, then send it
						if (!msg.isEmpty()) {
							// Send the message in the background
							new AsyncTask<String, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(String... args) {
									HttpURLConnection connection = null;
									try {
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("msg", args[0]);    // From the first arg
										jsonObject.put("from", mMainActivity.mAppProperties.getDeviceId());
										jsonObject.put("id", mMainActivity.mAppProperties.getNextElevateMsgId());
										jsonObject.put("callDirection", false);
										jsonObject.put("importance", "low");
										jsonObject.put("type", "customer_help");
										Log.i(TAG, "Request Assistance: message=" + jsonObject.toString(2).replace("\\/", "/"));

										// JSONObject escapes '/' as '\/', and the replace undoes
										// that before UTF-8 encoding; the byte length sets the
										// fixed streaming size.
										byte[] message = jsonObject.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
										String elvBase = mMainActivity.mAppProperties.getMeAddress();
										URL url = new URL("http://" + elvBase + ":" + new AEFBundle("mobileserver", null).getConfigInteger("request.assistance.port", 8080) + "/elevate_comm/post_notification");
										connection = (HttpURLConnection) url.openConnection();
										connection.setDoOutput(true);
										connection.setFixedLengthStreamingMode(message.length);
										connection.setRequestMethod("POST");
										connection.setRequestProperty("Content-Type", "application/json");
										connection.setConnectTimeout(10000);

										// Send the message
										connection.connect();
										OutputStream os = connection.getOutputStream();
										os.write(message);
										os.flush();
										Log.i(TAG, "Request Assistance: wrote message");

										// See if we're successful
										int code = connection.getResponseCode();
										String msg = connection.getResponseMessage();
										// Non-200 responses are read from the error stream, so the
										// body can still be logged.
										InputStream is = (code == 200) ? connection.getInputStream() : connection.getErrorStream();
										BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
										StringBuilder body = new StringBuilder();
										char[] buf = new char[1024];
										for (int len; (len = br.read(buf, 0, buf.length)) != -1; ) {
											body.append(buf, 0, len);
										}
										Log.i(TAG, "Request Assistance response: code=" + code + ", message=" + msg + ", body=" + body.toString());
										return (code != 200) ? false : true;			// Successful
									}
									catch (Exception e) {
										Log.e(TAG, "Request Assistance: Send failed: " + e.getMessage());
										return false;
									}
									finally {
										if (connection != null) {
											connection.disconnect();
										}
									}
								}

								// Back on the UI thread: closes this dialog, clears the activity's
								// tracked dialog if it is still this one, and shows the sent or
								// not-sent message.
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									dismiss();
									if (mMainActivity.mDialogBeingDisplayed == mDialog) {
										mMainActivity.mDialogBeingDisplayed = null;
									}
									if (result) {
										OkDialogFragment.newInstance(R.string.mob_sh_request_assistance_sent)
												.show(getFragmentManager(), OkDialogFragment.TAG);

									} else {
										OkDialogFragment.newInstance(R.string.mob_sh_request_assistance_not_sent)
												.show(getFragmentManager(), OkDialogFragment.TAG);
									}
								}
							}.execute(msg);
						} else {
							// With nothing to send, the dialog closes without posting.
							dismiss();
							if (mMainActivity.mDialogBeingDisplayed == mDialog) {
								mMainActivity.mDialogBeingDisplayed = null;
							}
						}
					}
				}
			});
		}

		/**
		 * Built with a null positive listener so that onResume can install one that does not
		 * auto-dismiss. Registered through createNewDialog, which cancels any other tracked
		 * dialog.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Inflate the layout to use as dialog or embedded fragment
			View layout = View.inflate(getActivity(), R.layout.mob_sh_request_assistance, null);
			final ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progress_bar);

			// Define the dialog.
			setCancelable(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(layout)
				   .setPositiveButton(R.string.mob_sh_send_button_text, null)			// Don't want auto-dismiss
				   .setNegativeButton(getString(GlobalState.getResId(getActivity(), "string", "mob_sh_cancel_button_text")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (!mButtonClicked) {
									mButtonClicked = true;
									dialog.cancel();
									if (mMainActivity.mDialogBeingDisplayed == mDialog) {
										mMainActivity.mDialogBeingDisplayed = null;
									}
								}
							}
						});
			mDialog = mMainActivity.createNewDialog(builder);
			return mDialog;
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	/**
	 * One-button message dialog. A non-zero resource id argument takes precedence over a message
	 * string.
	 */
	public static class OkDialogFragment
			extends DialogFragment {
		private static final String TAG = "OkDialogFragment";
		private static final String ARG_MESSAGE_RESID = "ARG_MESSAGE_RESID";
		private static final String ARG_MESSAGE = "ARG_MESSAGE";
		private MainActivity mMainActivity;
		private Dialog mDialog;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mMainActivity = (MainActivity) activity;
		}

		/**
		 * Return a new instance of the dialog pre-initialized with the message
		 *
		 * @param message The message to be displayed in the dialog
		 * @return Initialized instance of the fragment
		 */
		public static OkDialogFragment newInstance(String message) {
			OkDialogFragment fragment = new OkDialogFragment();

			Bundle args = new Bundle();
			args.putString(ARG_MESSAGE, message);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Return a new instance of the dialog pre-initialized with the resource id
		 * of a message.
		 *
		 * @param messageResId The resource id of the message to be displayed in
		 *						the dialog
		 * @return Initialized instance of the fragment
		 */
		public static OkDialogFragment newInstance(int messageResId) {
			OkDialogFragment fragment = new OkDialogFragment();

			Bundle args = new Bundle();
			args.putInt(ARG_MESSAGE_RESID, messageResId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get this fragment's arguments.
			Bundle args = getArguments();

			setCancelable(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Use a message resource id when passed to this fragment
			int messageResId = args.getInt(ARG_MESSAGE_RESID, 0);
			if (messageResId != 0) {
				builder.setMessage(messageResId);               // Message from res/values/strings.xml

				// Use passed-in message
			} else {
				String message = args.getString(ARG_MESSAGE);
				if (message != null) {
					builder.setMessage(message);
				}
			}

			builder.setPositiveButton(R.string.mob_sh_ok_button_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Clears the activity's tracked dialog only if it still points at this
							// one, so a newer dialog stays tracked.
							if (mMainActivity.mDialogBeingDisplayed == mDialog) {
								mMainActivity.mDialogBeingDisplayed = null;
							}
						}
					});

			mDialog = mMainActivity.createNewDialog(builder);
			return mDialog;
		}

		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	/**
	 * DialogBufferingHandler buffers Messages that include a dialog Id to show
	 * when the mainActivity Activity is paused. These messages are displayed
	 * when the mainActivity Activity is resumed.
	 */
	public class DialogBufferingHandler extends Handler {
		// this messageBuffer is used when we are paused
		final Vector<Message> messageBuffer = new Vector<Message>();

		// used to indicate that the Activity.onPause has been called
		private boolean mIsPaused;

		/**
		 * Only checked for null. processMessage calls showDialog and removeDialog on the enclosing
		 * MainActivity, and onDestroy's setActivity(null) stops those calls.
		 */
		protected Activity mainActivity;

		/**
		 * Empties the buffer, keeping only the newest request, and sends that one; older dialogs
		 * requested during the pause are dropped. For example, requests for 5 and then 9 show only
		 * 9.
		 */
		public void resume() {
			mIsPaused = false;

			// only interested in saving the last dialog to show...
			Message msg = null;
			while (messageBuffer.size() > 0) {
				msg = messageBuffer.remove(0);
			}

			if (msg != null) {
				sendMessage(msg);
			}
		}

		/**
		 * From here on, handleMessage buffers requests instead of showing them.
		 */
		public final void pause() {
			mIsPaused = true;
		}

		/**
		 * processMessage
		 * 
		 * @param msg
		 *            - the message
		 */
		protected final void processMessage(Message msg) {
			// arg2 = 1 removes the managed dialog first, so onCreateDialog runs again with the new
			// args; otherwise showDialog can reuse a dialog built earlier for the same id.
			if (mainActivity != null) {
				int whichDialog = msg.arg1;
				boolean dismissFirst = msg.arg2 == 1;
				Bundle args = (Bundle) msg.obj;

				if (dismissFirst) {
					removeDialog(whichDialog);
				}
				if (args == null) {
					showDialog(whichDialog);
				} else {
					showDialog(whichDialog, args);
				}
			}
		}

		@Override
		public final void handleMessage(Message msg) {
			// The message is copied because the Looper recycles the original once handleMessage
			// returns.
			if (mIsPaused) {
				Log.d("MainActivity", "DialogBufferingHandler: buffering dialog");
				Message msgWrapper = new Message();
				msgWrapper.copyFrom(msg);
				messageBuffer.add(msgWrapper);
			} else {
				Log.d("MainActivity", "DialogBufferingHandler: showing dialog");
				processMessage(msg);
			}
		}

		protected void setActivity(Activity activity) {
			this.mainActivity = activity;
		}
	}

	/**
	 * Shows a long price text in the exception field instead of the price. The exception text
	 * stays hidden when the void text is already visible, so a removed item keeps its removed
	 * message.
	 */
	protected void displayItemExceptionFields(String message) {
		TextView Price = (TextView) findViewById(GlobalState.getResId(
				getApplication(), "id", "mob_sh_main_itemPrice"));
		Price.setText("");
		findViewById(GlobalState.getResId(getApplication(), "id",
				"mob_sh_main_ItemAlertButton")).setVisibility(View.INVISIBLE);
		findViewById(
				GlobalState.getResId(getApplication(), "id",
						"mob_sh_main_ItemImage")).setVisibility(View.VISIBLE);
		TextView savings = (TextView) findViewById(GlobalState.getResId(
				getApplication(), "id", "mob_sh_main_ItemSavingsValue"));
		savings.setText("");
		savings.setVisibility(View.VISIBLE);

		TextView exception = (TextView) findViewById(GlobalState.getResId(
				getApplicationContext(), "id", "mob_sh_main_item_exception_text"));
		exception.setText(message);
		// The disconnect text may wrap onto several lines.
		if (message.equals(mAppProperties.getDisconnectItemInfo())) {
			exception.setSingleLine(false);
		}
		TextView voidTextView = (TextView) findViewById(GlobalState.getResId(
				getApplicationContext(), "id", "mob_sh_main_item_void_text"));
		if (voidTextView.getVisibility() != View.VISIBLE) {
			exception.setVisibility(View.VISIBLE);
		} else {
			exception.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true if the app requires the permission named by 'permission' from
	 * the manifest, false otherwise.
	 */
	protected boolean usesPermission(String permission) {
		// Checks the permissions requested in the manifest; a failed package lookup is logged and
		// treated as not used.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] requestedPermissions = pInfo.requestedPermissions;
			if (requestedPermissions != null) {
				for (String p : requestedPermissions) {
					if (p.equals(permission)) {
						return true;
					}
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MainActivity", "Can't determine if app uses permission " + permission + ": " + e.getMessage(), e);
		}
		return false;
	}

	static String copyright() {
		return "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Retail Group Ltd. (NRG)\n" +
		       "COPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.  All Rights Reserved.\n" +
		       "US Government Users Restricted Rights - Use, duplication or\n" +
		       "disclosure restricted by GSA ADP Schedule Contract with NRG Ltd.\n\n";
	}

//=================================================================================================
  /**
   * Handles the callback messages sent to this activity.
   */
  //-----------------------------------------------------------------------------------------------
  class IncomingHandler extends Handler {
    /**
     * Message ids the connection service sends back to this activity; each case in handleMessage
     * handles one of them.
     */
    private static final String TAG = "MainActivity";

    private static final int END_SESSION_MESSAGE_TYPE = 7;
    private static final int MSG_CB_SERVER_CONNECTED = 104;
    private static final int MSG_CB_SERVER_CONNECTION_LOST = 120;
    private static final int MSG_CB_NO_BUTTON_PRESS_WHILE_OFFLINE = 119;
    private static final int MSG_CB_CANCEL_TXN_OFFLINE = 123;
    private static final int MSG_CB_OPERATION_COMPLETE = 107;
    private static final int MSG_CB_DISCOVERED_SERVER = 116;
    private static final int MSG_CB_ITEM_ENTERED = 108;
    private static final int MSG_CB_TOTALS_UPDATED = 105;
    private static final int MSG_CB_LOYALTY_INFO_VALID = 117;
    private static final int MSG_CB_READY_TO_CONNECT = 109;
    private static final int MSG_CB_SERVER_DISCONNECTED = 103;
    private static final int MSG_CB_SESSION_ENDED = 124;
    private static final int MSG_CB_CONTROL_INFO = 111;
    private static final int MSG_CB_NOTIFICATION_INFO = 112;
    private static final int MSG_CB_ALERT_INFO = 113;
    private static final int MSG_CB_DATABASE_DELETED = 114;
    private static final int MSG_CB_CALLBACK = 121;
    private static final int MSG_CB_SERVER_RECONNECTED = 118;
    private static final int MSG_CB_CONNECTED_TO_WIRELESS_NETWORK = 115;

    /**
     * Handles service callbacks on the UI thread. Each exception is caught and logged, so one bad
     * message does not stop later ones.
     */
    @Override
    public void handleMessage(Message msg) {
      try {
        switch (msg.what) {
          case END_SESSION_MESSAGE_TYPE:
            Log.i(TAG, "handleMessage() END_SESSION_MESSAGE_TYPE");

            // When a session ends, associates leave any sub-screen and lose the exception and void
            // texts.
            if (mAppProperties.isAssociateRole()) {
              findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_exception_text")).setVisibility(View.GONE);
              findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_void_text")).setVisibility(View.GONE);

              if (screenState != SCREEN_STATE_NORMAL)
                onBackPressed();
            }
            break;

          case MSG_CB_READY_TO_CONNECT: {
            Log.i(TAG, "handleMessage() MSG_CB_READY_TO_CONNECT");
            connectToMobileServer(false, false);
            break;
          }
          case MSG_CB_SERVER_DISCONNECTED: {
            Log.i(TAG, "handleMessage() MSG_CB_SERVER_DISCONNECTED");
            connectionStatusChanged(MSG_CB_SERVER_DISCONNECTED);
            break;
          }
          case MSG_CB_SERVER_RECONNECTED: {
            Bundle data = msg.getData();
            String state = data.getString("STATE");
            Log.i(TAG, "handleMessage() MSG_CB_SERVER_RECONNECTED, state=" + state);

            // A reconnect while the keypad is open closes it and announces the disconnect first.
            // State "12" also counts as notified. Only a notified user gets the "re-established"
            // progress dialog and the reconnect flag that appOnline later clears.
            if (screenState == SCREEN_STATE_KEYPAD) {
              hideKeypad();
              screenStateMinusOne();
              notifyUserOfDisconnect(null, false);
            }

            if ("12".equals(state))
              mUserHasBeenNotifiedOfDisconnect = true;

            if (mUserHasBeenNotifiedOfDisconnect) {
              Log.i(TAG, "User was notified of disconnect...displaying reestablished progress dialog");

              showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_comms_reestablished")));
              mReconnectInProgress = true;
            }
            break;
          }
          case MSG_CB_DISCOVERED_SERVER: {
            Log.i(TAG, "handleMessage() MSG_CB_DISCOVERED_SERVER");

            // If the ME Address is null...we have discovered the mobile server while OFFLINE...
            if (mAppProperties.getMeAddress() == null) {
              // A null ME address means the server was discovered while offline; otherwise the
              // address is already known.
              changeProgressDialogText(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_mobileServerDiscovered")));
            } else {
              // We are currently ONLINE...
              changeProgressDialogText(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_mobileServerConnected")));
            }
            break;
          }
          case MSG_CB_CONNECTED_TO_WIRELESS_NETWORK: {
            Log.i(TAG, "handleMessage() MSG_CB_CONNECTED_TO_WIRELESS_NETWORK");
            if (mAppProperties.getMeAddress() == null) {
              changeProgressDialogText(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_connectedToWifi")));
            } else {
              // We are currently ONLINE...
              changeProgressDialogText(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_connectingToServer")));
            }
            break;
          }
          case MSG_CB_SERVER_CONNECTED: {
            Log.i(TAG, "handleMessage() MSG_CB_SERVER_CONNECTED");
            connectionStatusChanged(MSG_CB_SERVER_CONNECTED);

            // The camera decoder is activated after every connect message.
            activateScanner();
            break;
          }
          case MSG_CB_OPERATION_COMPLETE: {
            // Dismiss the Progress Dialog...since the operation is now completed...
            boolean dialogDisplayed = dismissProgressDialog();
            // Whether anything was dismissed decides below whether an offline error is still
            // shown.
            boolean displayErrorMessage = true;
            if (msg.peekData() != null) {
              TextView itemExceptionTextView = (TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_exception_text"));
              itemExceptionTextView.setVisibility(View.GONE);

              TextView itemVoidTextView = (TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_void_text"));
              itemVoidTextView.setVisibility(View.GONE);

              Bundle data = msg.getData();
              String errorText = data.getString("ERROR_TEXT");
              String state = data.getString("STATE");
              // The printer prompt state is set before the keyboard handling, because
              // onKeypadButtonClickCheckSecure allows the keypad in that state.
              if (state != null && state.equals("readyForWiFiPrinterInfo"))
                screenState = SCREEN_STATE_WIFI_PRINTER_INFO;

              handleEditTextKeyboards(data, errorText);

              Log.i(TAG, "handleMessage() MSG_CB_OPERATION_COMPLETE, state=" + state);

              // STATE chooses the next entry state. "5" goes online in loyalty mode; the user ID,
              // password and printer prompts go online; "readyToRemoveItem" enters remove mode;
              // "6" waits for the Wi-Fi QR code; anything else returns to NORMAL. A failed order
              // transfer allows scanning but not the keypad.
              if (state != null) {
                if (state.equals("transferringTransactionToTerminalFailed")) {
                  setScanAndKeypadButtonEnabled(true, false);
                }
                else if (state.equals("5")) {
                  appOnline();
                  setItemEntryState(ITEM_ENTRY_STATE_LOYALTY);
                }
                else if ("readyForUserID".equals(state)
                    || "readyForPW".equals(state)
                    || "readyForWiFiPrinterInfo".equals(state)) {
                  appOnline();
                }
                else if (state.equals("readyToRemoveItem"))
                  setItemEntryState(ITEM_ENTRY_STATE_REMOVE_ITEM);
                else if (state.equals("6")) {
                  prepareForQrBarcodeWifiInfoScan(data.getString("ERROR_TEXT")); //state = notify and error text = prompt for OK
                }
                else
                  setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
              }

              // The error is skipped only when nothing was dismissed and STATE is "10"; STATE "10"
              // with a progress dialog open is still shown.
              if (dialogDisplayed || state == null || state.equals("10") == false) {
                // If the server is not down...display error message...
              } else {
                // We are offline currently...and the message that came across is an error message...
                // We assume this is because we have not reconnected yet - so we ignore the error...
                Log.i(TAG, "Skipping display of error due to invalid message.");
                displayErrorMessage = false;
              }

              // If the server is not down...display error message...
              if (displayErrorMessage) {
                String display = data.getString("SHOW_DIALOG");
                int dialogId = 0;
                // SHOW_DIALOG picks the dialog id. Without it, or with an id handleDialogMessage
                // does not take, an associate's open dialog is cancelled and the text becomes the
                // prompt.
                if (display != null) {
                   dialogId = Integer.valueOf(display);
                }
                boolean dialogDisplayedBoolean = handleDialogMessage(dialogId, data);
                if (dialogId == 0 || dialogDisplayedBoolean == false) {
                  if (mDialogBeingDisplayed != null && mAppProperties.isAssociateRole()) {
                    mDialogBeingDisplayed.cancel();
                  }
                  displayUserInstructions(errorText);
                }
              }
            } else
              Log.e(TAG, "handleMessage() MSG_CB_OPERATION_COMPLETE, no data");

            break;
          }
          case MSG_CB_CONTROL_INFO: {
            Log.i(TAG, "handleMessage() MSG_CB_CONTROL_INFO");
            // Buttons and the entry field follow the control payload carried in msg.obj.
            updateButtonState((DeviceControlPayload) msg.obj);
            setEditTextToNormal((DeviceControlPayload) msg.obj);
            break;
          }
          case MSG_CB_TOTALS_UPDATED: {
            Log.i(TAG, "handleMessage() MSG_CB_TOTALS_UPDATED");
            Bundle data = msg.getData();
            updateTotals(data);
            break;
          }
          case MSG_CB_ITEM_ENTERED: {
            Log.i(TAG, "handleMessage() MSG_CB_ITEM_ENTERED");
            setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            Bundle data = msg.getData();
            updateItemInfo(data);
            break;
          }
          case MSG_CB_LOYALTY_INFO_VALID: {
            Log.i(TAG, "handleMessage() MSG_CB_LOYALTY_INFO_VALID");
            setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            break;
          }
          case MSG_CB_DATABASE_DELETED: {
            Log.i(TAG, "handleMessage() MSG_CB_DATABASE_DELETED");
            setAlertsButtonEnabled(false);

            // After the database is cleared, zero totals hide the savings and a single space
            // blanks the prompt.
            Bundle b = new Bundle();
            b.putString("BALANCE", "0.00");
            b.putString("SAVINGS", "0.00");
            b.putString("ERROR_TEXT", " "); // Use a space so that UpdateMenuItems doesn't substitute
                                            // localized string

            updateTotals(b);
            break;
          }

          case MSG_CB_NOTIFICATION_INFO:
          case MSG_CB_ALERT_INFO: {
            if (msg.what == MSG_CB_NOTIFICATION_INFO)
              Log.i(TAG, "handleMessage() MSG_CB_NOTIFICATION_INFO");

            NotificationPayload np = (NotificationPayload) msg.obj;
            processAlert(np);
            break;
          }
          case MSG_CB_CALLBACK: {
            dismissProgressDialog();
            Log.d(TAG, "handleMessage() MSG_CB_CALLBACK");
            // When the callback screen returns, it is handled as request 913 in onActivityResult.
            Intent i2 = new Intent(getApplicationContext(), CallbackMEActivity.class);
            startActivityForResult(i2, 913);
            break;
          }
          case MSG_CB_SERVER_CONNECTION_LOST: {
            Log.i(TAG, "handleMessage() MSG_CB_SERVER_CONNECTION_LOST itemEntryState =" + itemEntryState);
            // Price check and remove modes show their own offline message and return to NORMAL.
            // Otherwise, an order being transferred keeps the dialog, unvalidated loyalty forces
            // the notice, and a void in progress (progress text "canceling txn") suppresses it.
            mReconnectInProgress = false;
            setOnline(false);
            if (itemEntryState == ITEM_ENTRY_STATE_PRICE_CHECK) {
              notifyUserOfDisconnect(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_offline_price_check")), false);
              setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
              screenState = SCREEN_STATE_NORMAL;
            } else if (itemEntryState == ITEM_ENTRY_STATE_REMOVE_ITEM) {
              notifyUserOfDisconnect(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_offline_remove")), false);
              setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            } else {
              boolean dismissProgressDialog = true;
              boolean reEstablishing = false;

              if ("order.being.transferred".equals(msg.getData().getString("STATE"))) {
                dismissProgressDialog = false;
              } else {
                if (mAppProperties.isLoyaltyValidated() == false) {
                  notifyUserOfDisconnect(null, true);
                  dismissProgressDialog = false;
                } else {
                  // Keep the progress dialog up during cancel txn
                  if (mProgressDialog != null) {
                    // Reads the progress text from the platform's android:id/message view inside
                    // the dialog.
                    String progressMessage = (String) ((TextView) mProgressDialog.findViewById(getResources().getIdentifier("message", "id", "android"))).getText();
                    if (myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_canceling_txn")).equals(progressMessage)) {
                      Log.i(TAG, "Skipping notifying user of disconnect due to cancel txn in progress");
                      reEstablishing = true;
                    }
                  }
                }
              }

              // Update screen to reflect OFFLINE mode...
              if (reEstablishing == false) {
                // The notice shows only when a dialog was actually dismissed, so a loss with
                // nothing pending stays silent until the next action.
                if (dismissProgressDialog && dismissProgressDialog()) {
                  notifyUserOfDisconnect(null, false);
                }
              }
            }
            break;
          }

          case MSG_CB_NO_BUTTON_PRESS_WHILE_OFFLINE: {

            Log.i(TAG, "handleMessage() MSG_CB_NO_BUTTON_PRESS_WHILE_OFFLINE");
            // An offline button press produces the notice only when the user was waiting on a
            // progress dialog.
            boolean progressDialogWasDisplayed = dismissProgressDialog();
            setItemEntryState(ITEM_ENTRY_STATE_NORMAL);
            if (progressDialogWasDisplayed) {
              Bundle data = msg.getData();
              notifyUserOfDisconnect(data.getString("ERROR_TEXT"), false);
            }
            break;
          }

          case MSG_CB_CANCEL_TXN_OFFLINE: {
            Log.i(TAG, "handleMessage() MSG_CB_CANCEL_TXN_OFFLINE");
            // Dismiss the progress dialog and cancel the transaction on the client.
            dismissProgressDialog();
            // Set the app as being offline...
            setOnline(false);
            // donotEnableUI = true makes cancelTransaction ask through the yes/no confirmation
            // rather than void at once.
            cancelTransaction(true);
            break;
          }

          case MSG_CB_SESSION_ENDED: {
            Log.i(TAG, "handleMessage() MSG_CB_SESSION_ENDED");

            // Brings the sub-screen now on top back with TERMINATE so that it can close, then
            // exits; mExiting makes exitApplication finish instead of cancelling.
            Intent i = null;
            if (screenState == SCREEN_STATE_HTML) {
              i = new Intent(mainActivity, HtmlActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              i.putExtra("TERMINATE", "true");
            }
            else if (screenState == SCREEN_STATE_MENU) {
              i = new Intent(mainActivity, MenuListActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              i.putExtra("TERMINATE", "true");
            }
            else if (screenState == SCREEN_STATE_ITEM_DETAILS) {
              i = new Intent(mainActivity, ItemDetailsActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              i.putExtra("TERMINATE", "true");
            }
            else if (screenState == SCREEN_STATE_PREFERENCES) {
              i = new Intent(mainActivity, Preferences.class);
              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              i.putExtra("TERMINATE", "true");
            }
            else if (screenState == SCREEN_STATE_ALERTS) {
              i = new Intent(mainActivity, AlertsActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              i.putExtra("TERMINATE", "true");
            }
            else if (screenState == SCREEN_STATE_HELP) {
              i = new Intent(mainActivity, HelpActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              i.putExtra("TERMINATE", "true");
            }

            if (i != null)
              startActivity(i);
            mExiting = true;
            exitApplication();
            break;
          }
          default: {
            Log.i(TAG, "handleMessage() msg.what=" + msg.what);
            super.handleMessage(msg);
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "IncomingHandler.handleMessage() failed: " + e.getMessage(), e);
      }
    } // handleMessage();
    /**
     * Sets up the entry field from keyboard flags in the bundle. Auto numeric or auto alphanumeric
     * open the keyboard with scanning off and the keypad on. An alphanumeric request only prepares
     * a hidden text field. No flag resets it to hidden digits only. An INPUT_SECURE value masks
     * the entry, and errorText becomes the hint.
     */
    private void handleEditTextKeyboards(Bundle data, String errorText) {
      // look for new AUTO_NUMERIC_KEYBOARD
      if (data.getString("AUTO_NUMERIC_KEYBOARD") != null) {
        setScanAndKeypadButtonEnabled(false, true);

        LinearLayout itemLayoutTemp = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));

        EditText itemEditText = setItemEditTextToDigitsOnly();
        itemEditText.setVisibility(View.VISIBLE);

        String secure = data.getString("INPUT_SECURE");
        if (secure != null) {
          // Call onKeypadButtonClickCheckSecure to display the proper keypad...
          // Note - onKeypadButtonClickCheckSecure is used so that we can differentiate between secure and non-secure data entry.
          onKeypadButtonClickCheckSecure(itemLayoutTemp, true, true, true, errorText);
        } else
          onKeypadButtonClickCheckSecure(itemLayoutTemp, false, true, true, errorText);
      }
      // look for new ALPHA_NUMERIC_INPUT_REQUESTED
      else if (data.getString("ALPHA_NUMERIC_INPUT_REQUESTED") != null) {
        // We want to change the EditText parameters to allow for alphanumeric data entry...
        LinearLayout itemLayoutTemp = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));

        EditText itemEditText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
        itemEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        itemEditText.setKeyListener(TextKeyListener.getInstance());
        itemEditText.setVisibility(View.INVISIBLE);
        String secure = data.getString("INPUT_SECURE");
        if (secure != null) {
          // Call onKeypadButtonClickCheckSecure to display the proper keypad...
          // Note - onKeypadButtonClickCheckSecure is used so that we can differentiate between secure and non-secure data entry.
          onKeypadButtonClickCheckSecure(itemLayoutTemp, true /* secure */, false, false, errorText);
        } else
          onKeypadButtonClickCheckSecure(itemLayoutTemp, false /* insecure */, false, false, errorText);

      }
      // look for new AUTO_ALPHANUMERIC_KEYBOARD
      else if (data.getString("AUTO_ALPHANUMERIC_KEYBOARD") != null) {
        setScanAndKeypadButtonEnabled(false, true);

        LinearLayout itemLayoutTemp = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));
        EditText itemEditText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
        itemEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        itemEditText.setKeyListener(TextKeyListener.getInstance());
        itemEditText.setVisibility(View.VISIBLE);
        String secure = data.getString("INPUT_SECURE");
        if (secure != null) {
          // Call onKeypadButtonClickCheckSecure to display the proper keypad...
          // Note - onKeypadButtonClickCheckSecure is used so that we can differentiate between secure and non-secure data entry.
          onKeypadButtonClickCheckSecure(itemLayoutTemp, true, true, true, errorText);
        } else
          onKeypadButtonClickCheckSecure(itemLayoutTemp, false, true, true, errorText);

      }
      // else look for digits only
      else {
        EditText itemEditText = setItemEditTextToDigitsOnly();
        itemEditText.setVisibility(View.INVISIBLE);

      }
    }

    String copyright() {
      return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
    }
  } //class IncomingHandler extends Handler;

//=================================================================================================
  /**
   * Handles clicks and long clicks on the item list.
   */
  //-----------------------------------------------------------------------------------------------
  private class ItemListOnClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Rows whose price equals the disconnect text cannot be acted on. For other rows the row's
     * database id is stored and the item actions menu opens.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
      TextView itemPriceTextView = (TextView) view.findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemPrice"));
      if (!mAppProperties.getDisconnectItemInfo().equals(itemPriceTextView.getText())) {
        TextView itemIdText = (TextView) view.findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemId"));
        currentListViewItem = itemIdText.getText().toString();
        myShowDialog(13);
      } else {
        // Indicate no actions can be done when offline
        displayOkDialogThenDismiss(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_item_offline_item_actions")));
      }
    } //onItemClick();

    /**
     * A long click does the same as a tap and consumes the event.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
      onItemClick(adapter, view, position, id);
      return true;
    }

    String copyright()      { return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n"; }
  } //class ItemListOnClickListener;
}// end-class
