package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

public class MainActivity extends Activity
implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback,
LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is the master list of states in which the screen can be.
     */
    protected static int SCREEN_STATE_NORMAL = 1;//This works in tandem with the itemEntryState attribute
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

    /**
     * Ways in which the home screen can be configured.
     */
    protected static int DISPLAY_CURRENT_ITEM = 2;

    protected int screenState;
    protected int screenStateMinusOne;
    protected int displayState;

    protected HWScannerSingleton hwScanner;

    protected MediaPlayer mediaPlayer;

    /**
     * scanButtonEnabled is the logical state of our scan button.
     */
    protected boolean scanButtonEnabled;

    /**
     * mExiting represents the fact that we have initiated an exit of the application.
     * A call to the finish() method directly or indirectly should set this value to true.
     */
    protected boolean mExiting = false;

    protected int itemEntryState;

    protected String currentListViewItem;

    protected boolean signoffEnabled;
    protected boolean applyCoupons;

    // The DialogBufferingHandler is used to queue up the popping of dialogs to the UI.
    protected DialogBufferingHandler mHandler;

    /**
     * Messenger backed by the IncomingHandler class.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    protected MobileServerServiceConnection mConnection;
    protected Intent serviceIntent;

    /**
     * Set while a re-connection to the mobile server is in progress.
     */
    protected boolean mReconnectInProgress;

    // Indicates whether we are connected to the mobile server at the current time.
    protected boolean mIsConnectedToMobileServer;

    // Set once the user has been notified of a disconnect from the mobile server.
    protected boolean mUserHasBeenNotifiedOfDisconnect;

    protected MainActivity mainActivity;

    protected AppProperties mAppProperties;

    private final ResumedRunner mResumedRunner;

    static class ItemIdAndSequence {
        String mItemId;
        int mItemSequence;
        String mItemDescription;
        String mItemQuantity;
        boolean mQtyChgAllowed;

        /**
         * Returns the copyright string.
         */
        static String copyright() {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
        }

        public ItemIdAndSequence(String id, int seq, String itemDescription, String itemQty, boolean qtyChgAllowed){
            mItemId = id;
            mItemSequence = seq;
            mItemDescription = itemDescription;
            mItemQuantity = itemQty;
            mQtyChgAllowed = qtyChgAllowed;
        }
    }

    @Override
    protected void onResume() {
        Log.i("MainActivity", "onResume()");
        super.onResume();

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

        setScreenOrientation(false);

        mExiting = false;
        if (SCREEN_STATE_ALERTS == screenState || SCREEN_STATE_ITEM_ALERTS == screenState || SCREEN_STATE_SCANNING == screenState) {
            screenStateMinusOne();
        } else if (screenState == 0) {
            screenState = SCREEN_STATE_NORMAL;
        }

        /* remember the base activity for the handler */
        mHandler.setActivity(mainActivity);
        mHandler.resume();
        hasLanguageChanged();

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
        mResumedRunner.onPause();
        Log.i("MainActivity", "onPause()");
        super.onPause();

        //--Disable menu button while paused
        setMenuButtonEnabled(false);

        mHandler.pause();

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

        if (this.mAppProperties.isRunningOnMC40()) {
            // Disable listening to physical hardware scan button
            setMC40HwScannerButton(false, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("MainActivity", "Destroying MainActivity.");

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
        Log.i("MainActivity", "handleContextItemSelected()");
        switch (menuChoice) {
            case 1:
                showItemDetails(currentListViewItem);
                break;
            case 2:
                sendItemRemove(currentListViewItem);
                break;
            case 3:
                displayQtyChgDialog(currentListViewItem);
                break;
        }
        return true;
    }

    protected void showItemDetails(String dbId) {
        screenStateMinusOne = screenState;
        screenState = SCREEN_STATE_ITEM_DETAILS;
        Intent launchIntent = new Intent(MainActivity.this, ItemDetailsActivity.class);
        launchIntent.putExtra("DB_ID", dbId);
        startActivityForResult(launchIntent, 906);
    }

    // Handles the "ok" button by going back.
    public void onOkButtonClick (View v) {
        onBackPressed();
    }

    /**
     * Sends a request to the server to remove an item from the transaction.
     */
    protected void sendItemRemove(String itemCode) {
        ItemIdAndSequence iis;

            if (null != itemCode) {
                if (screenState == SCREEN_STATE_RECEIPT) {
                    onBackPressed();
                }
                iis = getItemInfoByItemId(getBaseContext(), getContentResolver(), itemCode);
                if (iis != null) {
                    setItemEntryState(4);

                    Bundle data = null;
                    Message msg2NativeUI;

                    showProgressDialog(myGetString(
                            GlobalState.getResId(
                                    getApplication(),
                                    "string",
                                    "mob_sh_remove_status")));

                    data = new Bundle();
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
            if (SCREEN_STATE_NORMAL == screenState && (itemEntryState == 1 || itemEntryState == 5 || itemEntryState == 2)) {
                if (mIsConnectedToMobileServer) {
                    if(signoffEnabled && mAppProperties.isAssociateRole()) {
                        if (mAppProperties.isCustomerLoyaltyIDRequired()) {
                            sendSignoffToMobileServer();
                        }else {
                            sendCancelToMobileServer();
                        }
                    } else {
                        if(itemEntryState == 2) {
                            sendCancelToMobileServer();
                        } else {
                            cancelTransaction(false);
                        }
                    }
                } else {
                    // Don't send a cancel if we're not connected to the mobile server.
                    cancelTransaction(false);
                }
                setItemEntryState(1);
            } else if (SCREEN_STATE_FATAL_INIT_ERROR == screenState) {
                connectToMobileServer(false, false);
                screenState = SCREEN_STATE_NORMAL;
                screenStateMinusOne = 0;
            } else if ((screenState != SCREEN_STATE_PRICECHK) && (itemEntryState != 3) && (itemEntryState != 4)) { // regular case
                if (SCREEN_STATE_NORMAL != screenState) {
                    hideKeypad();

                    makeItemListVisible(false);

                    if (displayState == DISPLAY_CURRENT_ITEM) {
                        displayCurrentItem();
                    } else {
                        LinearLayout layout = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_userInstructions"));
                        layout.setVisibility(View.VISIBLE);
                    }
                    findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_lowSectionLayout")).setVisibility(View.VISIBLE);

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
                    if (screenState != SCREEN_STATE_KEYPAD && screenState != SCREEN_STATE_SCANNING) {
                        screenState = SCREEN_STATE_NORMAL;
                        screenStateMinusOne = 0;
                    } else {
                        // Return to the previous screen state.
                        screenStateMinusOne();
                    }
                }
            } else {
                hideKeypad();
                sendCancelToMobileServer();
                screenState = SCREEN_STATE_NORMAL;
                screenStateMinusOne = 0;
                setItemEntryState(1);
            }
        }
    }

    /**
     * This will populate the large top item section with the last item used.
     */
    protected void displayCurrentItem() {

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
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Handle a Manual entry event here:
            EditText editText = null;
            String editStr = null;
            boolean pwset = false;
            int inputType = -1;
            if (screenState == SCREEN_STATE_KEYPAD) {
                screenStateMinusOne();
            }
            editText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
            editStr = editText.getText().toString();
            editText.setText("");
            editText.setEnabled(false);
            editText.setVisibility(View.INVISIBLE);

            if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                pwset = true;
            }

            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            //Ensure the soft keypad is hidden
            mgr.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            inputType = editText.getInputType();
            if (TextUtils.isEmpty(editStr)) {
                if(Log.isLoggable("MainActivity", Log.INFO)){
                    Log.i("MainActivity", "No item code entered.");
                }
                //If there are items then show the current item
                if(doItemsExist()){
                    displayCurrentItem();
                }
            } else if (InputType.TYPE_CLASS_NUMBER == (inputType & InputType.TYPE_CLASS_NUMBER)) {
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
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, 7);
        bundle.putString("ITEM_CODE", data);
        bundle.putString("ITEM_CODE_FORMAT", dataFormat);
        if("item".equals(scanCategory) &&
                (itemEntryState == 3 ||
                itemEntryState == 4 )) {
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
        String message;
        // ...Display the appropriate Processing message for the current item entry state
        switch (itemEntryState) {
        case 2:// loyalty
            message =
                    myGetString(GlobalState.getResId(getApplication(), "string",
                            "mob_sh_loyalty_info_status"));
            break;
        case 3:
            message =
                    myGetString(GlobalState.getResId(getApplication(), "string",
                            "mob_sh_price_check_status"));

            // Return to the idle state.
            setItemEntryState(1);
            break;

        case 4:// RMI
            message =
                    myGetString(GlobalState.getResId(getApplication(), "string",
                            "mob_sh_remove_status"));

            // Return to the idle state.
            setItemEntryState(1);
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
        if(SCREEN_STATE_NORMAL != screenState || 4 == itemEntryState) {
            onBackPressed();
        }
        if (!mExiting && mIsConnectedToMobileServer && !donotEnableUI) {
            sendVoidTxnToMobileServer(false);
        } else {
            displayYesNoDialog(mAppProperties.getConfirmCancelTxnText(), "11");
        }
    }

    protected void exitApplication(){
        if (!mExiting && mIsConnectedToMobileServer) {
            cancelTransaction(false);
        } else {
            mExiting = true;
            finish();
        }
    }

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

    protected void sendAddCustomerToMobileServer() {
        if(SCREEN_STATE_NORMAL != screenState) {
            onBackPressed();
        }
        screenState = SCREEN_STATE_NORMAL;
        setItemEntryState(2);
        showProgressDialog(myGetString(
                GlobalState.getResId(
                        getApplication(), "string", "mob_sh_processing")));
        sendButtonPressToMobileServer("19");
    }

    protected void sendButtonPressToMobileServer(String key) {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, 11);
        bundle.putString("USER_DATA", key);
        msg.setData(bundle);
        sendToServer(msg);
    }
}
