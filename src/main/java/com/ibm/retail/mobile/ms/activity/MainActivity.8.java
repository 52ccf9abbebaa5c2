package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.device.msg.DeviceControlPayload;
import com.ibm.retail.mobile.device.msg.NotificationPayload;
import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.emdk.EMDKDevice;

/**
* Main activity of the application.
*/
public class MainActivity extends Activity
    implements		View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback,
                    LoaderManager.LoaderCallbacks<Cursor> {
    /**
    * Handler for display dialog messages
    */
    protected DialogBufferingHandler mHandler;

    /**
    * Dialog which is being displayed currently
    */
    protected Dialog mDialogBeingDisplayed = null;

    /**
    * Utility class for accessing the application properties
    */
    protected AppProperties mAppProperties;

    /**
    * Main progress dialog for the application.  Displayed on top of all other screens.
    */
    protected ProgressDialog mProgressDialog = null;

    /**
    * Flag for keeping track if SSSDialog is being displayed
    */
    protected boolean mShowingSSSDialog = false;

    /**
    * Flag for keeping track if QtyChangingDialog is being displayed
    */
    protected boolean mShowingQtyDialog = false;

    /**
    * Maintains a history of the last update sent to the user so display
    * can be reconstructed when any dialogs return.
    */
    protected Bundle lastUpdateBundle;

    /**
    * The highest level main activity for the application.
    */
    protected MainActivity mainActivity;

    /**
    * Variables used to keep track of what is displayed on the "Main Screen".
    */
    protected static int DISPLAY_USER_MSG = 1;
    protected static int DISPLAY_CURRENT_ITEM = 2;
    protected int displayState;

    /**
    * The last item that the user clicked on from the item list.
    */
    protected String currentListViewItem;

    /**
    * This variable keeps track if the toggle background image for
    * the advertising field per properties file
    */
    protected boolean toggleAdvertisementBackground;

    /**
    * This variable keeps track if Wi-Fi Printing is enabled
    */
    protected boolean wiFiPrintingEnabled = false;

    /**
    * This variable keeps track if the Add Customer button is enabled
    */
    protected boolean addCustomerEnabled = false;

    /**
    * This variable keeps track if the remove button is enabled
    */
    protected boolean removeEnabled;

    /**
    * This variable keeps track if advertising background is silver or not
    */
    protected boolean mAdBackgndSilver;

    /**
    * This variable keeps track if the order holds items
    */
    protected boolean areItemsInOrder = false;

    /**
    * This variable keeps track of what state the screen state is
    */
    protected int screenState;
    protected static int SCREEN_STATE_HTML = 13;
    protected static int SCREEN_STATE_RECEIPT = 2;

    /**
    * Variable keeps track of what state the Item is in.
    */
    protected int itemEntryState;

    /**
    * mIsConnectedToMobileServer variable keeps track if the mobile server
    * is connected.
    */
    protected boolean mIsConnectedToMobileServer;

    /**
    * This boolean keeps track if the user was notified that the server connection was lost.
    * If the user was already notified, do not display another popup again.
    */
    protected boolean mUserHasBeenNotifiedOfDisconnect = false;

    protected String appName;

    /**
    * This boolean keeps track if a reconnect to the server is in progress.
    */
    protected boolean mReconnectInProgress = false;

    static class ItemAlertData {
        boolean mHasAlerts;
        int mDatabaseId; // - txn DB ID stored in Alerts database table
        int mNumUnreadAlerts;

        public ItemAlertData(boolean hasAlerts, int databaseId, int numUnreadAlerts) {
            mHasAlerts = hasAlerts;
            mDatabaseId = databaseId;
            mNumUnreadAlerts = numUnreadAlerts;
        }


        static String copyright() { return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n"; }
    }


    /*
    * Local class variables
    */
    private IconContextMenu itemActionsMenu;

    /**
    * According to the ItemInfo (updateItemInfo) string transmitted from the
    * mobile server, shows the QUANTITY field and all _ITEM FIELDS_ in one section
    * of the screen that shows information for the "Current Item" that is being rung up
    */
    protected void updateItemInfo(Bundle infoBundle) {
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
            lastUpdateBundle.putString("REMOVED", removedString);
            findViewById(GlobalState.getResId(getApplication(), "id",
                                              "mob_sh_main_ItemAlertButton")).setVisibility(View.INVISIBLE);

            itemImage.setVisibility(View.VISIBLE);
            String remove_string =
                myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_remove_item"));
            displayItemRemovedFields(remove_string);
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
                priceTextView.setSingleLine(false);
            } else {
                // back to single line
                priceTextView.setSingleLine(true);
            }

            priceTextView.setVisibility(View.VISIBLE);

            getResources();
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
        if (updatePayload == null ||
            "0".equals(updatePayload.getInputRequestType()) ||
            "1".equals(updatePayload.getInputRequestType())) {
            setItemEditTextToDigitsOnly();
        }
    }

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
        if (str == null)
            return true;

        if (str.equalsIgnoreCase("null"))
            return true;

        return false;
    }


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

    protected void setOfflineFalse() {
        mUserHasBeenNotifiedOfDisconnect = false;
        setTotalsToOffline(false);
    }

    /**
    * Creates a state which indicates that the Mobile Server connectivity is established.
    */
    protected void appOnline() {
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
        switch (status) {
        case 104:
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
                                        3);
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
                                        4);
            } else {
                itemActionsMenu.removeItem(4);
            }

            break;

        case 103:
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
    * @param _dialogBeingDisplayed - AlertDialog.Builder containing the builder object
    * @return the dialog created by the builder.
    */
    public synchronized Dialog createNewDialog(AlertDialog.Builder _dialogBeingDisplayed) {

        if (mDialogBeingDisplayed != null) {
            mDialogBeingDisplayed.cancel();
        }

        mDialogBeingDisplayed = _dialogBeingDisplayed.create();

        return mDialogBeingDisplayed;
    }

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
            dismissProgressDialog();
        }
        if (!MainActivity.this.isFinishing()) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(appName);
            dialog.setMessage(_msg);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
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
            GlobalState.getInstance().setProgressDialogState(true, false, itemEntryState);

            // This consumes the search button while the progress dialog is shown.
            mProgressDialog.setOnKeyListener(new ProgressDialog.OnKeyListener() {
                @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }
            });
        }
    }

    /**
    * Dismisses any main progress dialog that is being displayed from within the application.
    */
    public synchronized boolean dismissProgressDialog() {
        boolean dismissedOptionsList = false;

        try {
            if (mShowingSSSDialog) {
                removeDialog(3);
                mShowingSSSDialog = false;
                dismissedOptionsList = true;
            } else {
                dismissedOptionsList = false;
            }

            if (mShowingQtyDialog) {
                removeDialog(4);
                mShowingQtyDialog = false;
                dismissedOptionsList = true;
            }

            if (mProgressDialog != null) {
                GlobalState.getInstance().setProgressDialogState(false, false, 0);
                mProgressDialog.dismiss();
                mProgressDialog = null;
                dismissedOptionsList = true;
            }
        } catch (Throwable t) {
            Log.e("MainActivity", "dismissProgressDialog", t);
        }

        return dismissedOptionsList;
    }


    /**
    * Handles an alert notification according to its category.
    *
    * @param np - notification payload of the alert.
    */
    protected void processAlert(NotificationPayload np) {
        int category = Integer.parseInt(np.getCategory());

        if (category == 0) {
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
        } else if (category == 1) {
            // Transaction Alert
            Log.i("MainActivity", "Got txn Alert");
            initializeTxnAlerts();
            doAlertVibrateAndSound();
        } else if (category == 2) {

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
        boolean consumed = true;
        String dlgTxt = null;
        switch (aMessageID) {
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


}
