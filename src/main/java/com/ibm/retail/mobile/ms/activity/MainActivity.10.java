package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.device.msg.DeviceControlPayload;
import com.ibm.retail.mobile.device.msg.NotificationPayload;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.util.ArrayList;
import java.util.List;

/**
 * The MainActivity lets the user interact with the application.
 */
//*************************************************************************************************
public class MainActivity extends Activity implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback,
LoaderManager.LoaderCallbacks<Cursor> 

{
  protected boolean mExiting = false;

  protected static int SCREEN_STATE_NORMAL = 1;
  protected static int SCREEN_STATE_ALERTS = 4;
  protected static int SCREEN_STATE_MENU = 5;
  protected static int SCREEN_STATE_KEYPAD = 3;
  protected static int SCREEN_STATE_HELP = 9;
  protected static int SCREEN_STATE_PREFERENCES = 11;
  protected static int SCREEN_STATE_ITEM_DETAILS = 12;
  protected static int SCREEN_STATE_HTML = 13;
  protected static int SCREEN_STATE_WIFI_PRINTER_INFO = 13;



  protected MainActivity mainActivity;

  // Screen state and item ENTRY state
  protected int screenState;
  protected int screenStateMinusOne;
  protected int itemEntryState;

  protected AppProperties mAppProperties;

  // Item id of the list entry that was last clicked
  protected String currentListViewItem;
  protected ProgressDialog mProgressDialog;
  protected Dialog mDialogBeingDisplayed;

  // Reconnect in progress (due to server disconnection)
  protected boolean mReconnectInProgress;
  protected boolean mUserHasBeenNotifiedOfDisconnect;

//=================================================================================================
  /**
   * Handles the callback messages sent to this activity.
   */
  //-----------------------------------------------------------------------------------------------
  class IncomingHandler extends Handler {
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

    @Override
    public void handleMessage(Message msg) {
      try {
        switch (msg.what) {
          case END_SESSION_MESSAGE_TYPE:
            Log.i(TAG, "handleMessage() END_SESSION_MESSAGE_TYPE");

            if (mAppProperties.isAssociateRole()) {
              ((TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_exception_text"))).setVisibility(View.GONE);
              ((TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_void_text"))).setVisibility(View.GONE);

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

            activateScanner();
            break;
          }
          case MSG_CB_OPERATION_COMPLETE: {
            // Dismiss the Progress Dialog...since the operation is now completed...
            boolean dialogDisplayed = dismissProgressDialog();
            boolean displayErrorMessage = true;
            if (msg.peekData() != null) {
              TextView itemExceptionTextView = (TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_exception_text"));
              itemExceptionTextView.setVisibility(View.GONE);

              TextView itemVoidTextView = (TextView) findViewById(GlobalState.getResId(getApplicationContext(), "id", "mob_sh_main_item_void_text"));
              itemVoidTextView.setVisibility(View.GONE);

              Bundle data = msg.getData();
              String errorText = data.getString("ERROR_TEXT");
              String state = data.getString("STATE");
              if (state != null && state.equals("readyForWiFiPrinterInfo"))
                screenState = SCREEN_STATE_WIFI_PRINTER_INFO;

              handleEditTextKeyboards(data, errorText);

              Log.i(TAG, "handleMessage() MSG_CB_OPERATION_COMPLETE, state=" + state);

              if (state != null) {
                if (state.equals("transferringTransactionToTerminalFailed")) {
                  setScanAndKeypadButtonEnabled(true, false);
                }
                else if (state.equals("5")) {
                  appOnline();
                  setItemEntryState(2);
                }
                else if ("readyForUserID".equals(state)
                    || "readyForPW".equals(state)
                    || "readyForWiFiPrinterInfo".equals(state)) {
                  appOnline();
                }
                else if (state.equals("readyToRemoveItem"))
                  setItemEntryState(4);
                else if (state.equals("6")) {
                  prepareForQrBarcodeWifiInfoScan(data.getString("ERROR_TEXT")); //state = notify and error text = prompt for OK
                }
                else
                  setItemEntryState(1);
              }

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
            setItemEntryState(1);
            Bundle data = msg.getData();
            updateItemInfo(data);
            break;
          }
          case MSG_CB_LOYALTY_INFO_VALID: {
            Log.i(TAG, "handleMessage() MSG_CB_LOYALTY_INFO_VALID");
            setItemEntryState(1);
            break;
          }
          case MSG_CB_DATABASE_DELETED: {
            Log.i(TAG, "handleMessage() MSG_CB_DATABASE_DELETED");
            setAlertsButtonEnabled(false);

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
            Intent i2 = new Intent(getApplicationContext(), CallbackActivity.class);
            startActivityForResult(i2, 913);
            break;
          }
          case MSG_CB_SERVER_CONNECTION_LOST: {
            Log.i(TAG, "handleMessage() MSG_CB_SERVER_CONNECTION_LOST itemEntryState =" + itemEntryState);
            mReconnectInProgress = false;
            setOnline(false);
            if (itemEntryState == 3) {
              notifyUserOfDisconnect(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_offline_price_check")), false);
              setItemEntryState(1);
              screenState = SCREEN_STATE_NORMAL;
            } else if (itemEntryState == 4) {
              notifyUserOfDisconnect(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_offline_remove")), false);
              setItemEntryState(1);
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
                    String temp = (String) ((TextView) mProgressDialog.findViewById(getResources().getIdentifier("message", "id", "android"))).getText();
                    if (myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_canceling_txn")).equals(temp)) {
                      Log.i(TAG, "Skipping notifying user of disconnect due to cancel txn in progress");
                      reEstablishing = true;
                    }
                  }
                }
              }

              // Update screen to reflect OFFLINE mode...
              if (reEstablishing == false) {
                if (dismissProgressDialog && dismissProgressDialog()) {
                  notifyUserOfDisconnect(null, false);
                }
              }
            }
            break;
          }

          case MSG_CB_NO_BUTTON_PRESS_WHILE_OFFLINE: {

            Log.i(TAG, "handleMessage() MSG_CB_NO_BUTTON_PRESS_WHILE_OFFLINE");
            boolean progressDialogWasDisplayed = dismissProgressDialog();
            setItemEntryState(1);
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
            cancelTransaction(true);
            break;
          }

          case MSG_CB_SESSION_ENDED: {
            Log.i(TAG, "handleMessage() MSG_CB_SESSION_ENDED");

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
    @Override
    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
      TextView itemPriceTextView = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemPrice"));
      if (!mAppProperties.getDisconnectItemInfo().equals(itemPriceTextView.getText())) {
        TextView itemIdText = (TextView) view.findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_il_ItemId"));
        currentListViewItem = itemIdText.getText().toString();
        myShowDialog(13);
      } else {
        // Indicate no actions can be done when offline
        displayOkDialogThenDismiss(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_item_offline_item_actions")));
      }
    } //onItemClick();

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
      onItemClick(adapter, view, position, id);
      return true;
    }

    String copyright()      { return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n"; }
  } //class ItemListOnClickListener;

//=================================================================================================
  /**
   * Queues runnables and runs them while the activity is resumed.
   */
  //-----------------------------------------------------------------------------------------------
  private class ResumedRunner {
    private List<Runnable> mRunnables = new ArrayList<Runnable>();
    private boolean        mResumed   = false;

    synchronized void addRunnable(final Runnable runnable) {
      mRunnables.add(runnable);
      if (mResumed)
        run();
    } // addRunnable();

    synchronized void onPause() {
      mResumed = false;
    } // onPause();

    synchronized void onResume() {
      mResumed = true;
      run();
    } // onResume();

    private synchronized void run() {
      while (mRunnables.size() > 0)
        mRunnables.remove(0).run();
    } // run();

  } // class ResumedRunner;
} //class MainActivity;
