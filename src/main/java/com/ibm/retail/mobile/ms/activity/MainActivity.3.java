package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.util.AboutUtil;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.util.Util;
import com.velderen.amplify.emdk.EMDKDevice;

public class MainActivity extends Activity implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback,
		LoaderManager.LoaderCallbacks<Cursor> {

	// === Member variables ===
	protected AppProperties mAppProperties;
	protected String mMainScreenFile;
	protected String mMainScreenLHFile;
	protected String mScreenOrientation;
	protected MainActivity mainActivity;
	protected SharedPreferences mPrefs;
	protected boolean mIsConnectedToMobileServer;
	protected int itemEntryState;
	protected Bundle lastUpdateBundle;
	private boolean mEnableWiFi;
	private boolean mDisableStaticIP;

	// Screen state values

	protected static int SCREEN_STATE_NORMAL = 1;
	protected static int SCREEN_STATE_RECEIPT = 2;
	protected static int SCREEN_STATE_KEYPAD = 3;
	protected static int SCREEN_STATE_ALERTS = 4;
	protected static int SCREEN_STATE_MENU = 5;
	protected static int SCREEN_STATE_PRICECHK = 6;
	protected static int SCREEN_STATE_WIFI_PRINTER_INFO = 13;
	protected boolean areItemsInOrder;
	protected boolean priceCheckEnabled;

	// Generic flag controlling whether the scan button is enabled
	protected boolean scanButtonEnabled;

	// Status flag for button states
	protected boolean removeEnabled;
	protected boolean applyCoupons;
	protected boolean signoffEnabled;
	protected boolean txnAlertsEnabled;
	protected boolean addCustomerEnabled;
	protected boolean wiFiPrintingEnabled;
	protected int numberOfUnreadTxnAlerts;
	protected HWScannerSingleton hwScanner;

	// Screen state variables
	protected int screenState;
	protected int screenStateMinusOne;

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
				boolean hideBackButton = findViewById(R.id.nav_back_button) == null;
				Util.setContentView(this,
						GlobalState.getResId(getApplication(), "layout", this.mMainScreenFile));
				if (hideBackButton) {
					hideCancelButton();
				}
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
				View but1 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button1"));
				View but2 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button2"));
				View but3 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button3"));
				View but4 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_bottom_button4"));
				View but5 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_scanner_button"));
				View but6 = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_keypad_button"));
				ViewGroup bottomButtons = (ViewGroup) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_bottombuttons"));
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

	private void displayAboutScreen() {
		Log.i("MainActivity", "Display About");
		showHtmlDialog(16, AboutUtil.getInstance().generateAboutHTML(this));
	}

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
		((TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_item_userText"))).setVisibility(visibility);
		((LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_item_horiz"))).setVisibility(visibility);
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
		LinearLayout itemAndCustHolder = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));
		itemAndCustHolder.setVisibility(View.INVISIBLE);
		EditText keypadText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
		keypadText.setText("");
		keypadText.setEnabled(true);
		keypadText.requestFocus();

		// Secure contents now.
		if (secureField) {
			Typeface typeface = keypadText.getTypeface();
			keypadText.setInputType(keypadText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			keypadText.setTypeface(typeface); // setInputType() resets the Typeface, so we set it again.
			keypadText.setLongClickable(false); //Disable long click to avoid copying the password
			keypadText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// However, if we are not secure, set the textview as unsecure
		} else {
			if (keypadText.getTransformationMethod() instanceof PasswordTransformationMethod) {
				keypadText.setInputType(keypadText.getInputType() & (~InputType.TYPE_TEXT_VARIATION_PASSWORD));
				keypadText.setTransformationMethod(null);
				keypadText.setLongClickable(true);
			}
		}

		// Change the default hint text to the name of the next field associate role
		if (mAppProperties.isAssociateRole() && null == curScenarioHeaderText) {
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
			if (itemEntryState == 2) {
				keypadText.setHint(GlobalState.getResId(getApplication(), "string", "mob_sh_keyed_loyalty_entry_text"));
			} else {
				keypadText.setHint(GlobalState.getResId(getApplication(), "string", "mob_sh_keyed_item_entry_text"));
			}
		} else // Override the default hint if a new value was provided (or assigned above if one was not provided)
		{
			keypadText.setHint(curScenarioHeaderText);
		}

		if (showKeypad
				&& ((screenState == SCREEN_STATE_NORMAL) || (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) || (screenState == SCREEN_STATE_PRICECHK))) {
			showCancelButton();

			// If the keypad has not already been invoked
			screenStateMinusOne = screenState; // Save the current screen state
			screenState = SCREEN_STATE_KEYPAD;

			// Bring up the keypad
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(keypadText, 0);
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

	public void onKeypadButtonClick(View view) {
		EditText keypadText = (EditText) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
		keypadText.setVisibility(View.VISIBLE);
		if (InputType.TYPE_TEXT_VARIATION_PASSWORD == (keypadText.getInputType() & 0x80)) //Keep the data secured if the field is already secured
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

	protected void startPriceCheck() {
		if (!mIsConnectedToMobileServer) {
			notifyUserOfDisconnect(myGetString(
					GlobalState.getResId(getApplication(), "string", "mob_sh_offline_price_check")), false);
			setPriceCheckButtonEnabled(false);
			screenState = SCREEN_STATE_NORMAL;
		} else {
			setItemEntryState(3);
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

	public void onPriceCheck() {
		Log.i("MainActivity", "onPriceCheck()");
		if (SCREEN_STATE_NORMAL != screenState) {
			onBackPressed(); // Use onBackPressed to unwind back to the normal state
		}
		screenState = SCREEN_STATE_PRICECHK;
		startPriceCheck();
	}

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

}
