package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.Version;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;

public class MainActivity extends android.app.Activity implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback, LoaderManager.LoaderCallbacks<Cursor> {

    // The current screen state and the one before it (restored when backing out)
    protected int screenState;
    protected int screenStateMinusOne;
    protected static int SCREEN_STATE_HELP        = 9;
    protected static int SCREEN_STATE_PREFERENCES = 11;

	protected  boolean             mIsConnectedToMobileServer;
	protected  boolean             mUserHasBeenNotifiedOfDisconnect;
	protected  MobileServerServiceConnection mConnection;
	protected  MainActivity        mainActivity;
	protected  SharedPreferences   mPrefs;
	protected  Bundle              lastUpdateBundle;
    protected  AppProperties   mAppProperties;

    static class ItemIdAndSequence {
        String mItemId;
        int mItemSequence;
        String mItemDescription;
        String mItemQuantity;
        boolean mQtyChgAllowed;
        public ItemIdAndSequence(String itemId, int itemSequence, String itemDescription, String itemQuantity, boolean qtyChgAllowed) {
            mItemId = itemId;
            mItemSequence =  itemSequence;
            mItemDescription = itemDescription;
            mItemQuantity = itemQuantity;
            mQtyChgAllowed = qtyChgAllowed;
        }

	     static String copyright () { return  "\n\nCOPYRIGHT (C) 1996, 2012 " +
	      		"Sample Store Software Ltd.\n\n"; }

    }

    // Whether the scan button is enabled.
    protected boolean scanButtonEnabled;

    // The users item entry state: scanning, keying, or in item list.
    protected int itemEntryState;

    // Status to indicate whether the items are in order i.e. the order items were scanned
    // (the item entry counter is the same as the item sequence).
    protected boolean areItemsInOrder;

    /**
     * Collects this process's logcat output and sends it to the server as an error report,
     * together with a description entered by the user.
     */
    void captureErrorReport() {
    	final boolean oldScanButtonEnabled = scanButtonEnabled;
    	captureErrorReportHardwareScannerButtonDisable();
		try {
			showProgressDialog(
					getString(GlobalState.getResId(getApplication(), "string", "mob_sh_generating_error_report")));
			Thread.yield();

			String line_separator = System.getProperty("line.separator");
	        String pidStr = String.valueOf(android.os.Process.myPid());
			final StringBuilder log = new StringBuilder();
			Process process = Runtime.getRuntime().exec("logcat -v time -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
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
    					if (password.equals("147852369")) {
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
	   
		protected void handleAlertItemBuy(final int resultCode, final Intent data) {
			String alertId = null;
			if (resultCode == Activity.RESULT_OK && data != null) {
				alertId = data.getStringExtra("AlertMkPicked");
				if (alertId != null) {
					final String params = data.getStringExtra("CATEGORY");
					Log.i("MainActivity", "Alert item picked = " + alertId);
					final String temp = myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_yes_status"));
					showProgressDialog(temp);

					final Bundle bundle = new Bundle();
					final Message msg = Message.obtain(null, 11);
					bundle.putString("USER_DATA", params);
					bundle.putString("ALERT_ID", alertId);
					msg.setData(bundle);
					sendToServer(msg);
				}
			}
		}
		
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
		   
		   if(isValueNull(balance) || balance.equalsIgnoreCase("0.00")) {
			   lastUpdateBundle.remove("BALANCE");
		   }
		   else {
			   lastUpdateBundle.putString("BALANCE", balance);

			   TextView totalBalance = (TextView)findViewById(
					   GlobalState.getResId(this.getApplication(), "id",  "mob_sh_psBalanceValue"));
			   totalBalance.setText(balance);
		   }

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
			if (offlineText!=null && itemEntryState!=2 &&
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

		try {myRemoveDialog(2);} catch (Throwable t){};  //destroy it
		myShowDialog(2, bundle);
	}
	
	protected void displayHelpScreen(final Intent intent) {
		// Save which view the activity was called from
		screenStateMinusOne = screenState;
		screenState = SCREEN_STATE_HELP;
		
		startActivityForResult(intent, 908);
	}
	
	/**
	 * Check qty chg allowed for the passed item
	 * Produces a dialog to get the quantity (if qty chg is allowed), or an error dialog
	 * 
	 * @param itemId
	 */
	protected void displayQtyChgDialog(final String itemId) {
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

	protected void doShowLostWiFiDialog(final Bundle bundle) {
		if (mAppProperties.isAssociateRole()) {
			myShowDialog(5, bundle);
		} else { 
			myShowDialog(14, bundle);
		}
	}

}
