package com.ibm.retail.mobile.ms.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * <p>
 * Connects to the mobile server and manages the data and
 * communications.
 * </p>
 */
public class MobileServerConnection extends Thread {

	/**
	 * Log tag.
	 */
	private static final String TAG = "MobileServerConnection";

	protected static final String PROGRAMATIC_SCAN = "1";

	public class LoyaltyInfo {

		protected String loyaltyValue;
		protected String loyaltySymbology;

		protected LoyaltyInfo(String value, String symbology) {
			loyaltyValue = value;
			loyaltySymbology = symbology;
		}

		public String getLoyaltyValue() {
			return loyaltyValue;
		}

		public String getLoyaltySymbology() {
			return loyaltySymbology;
		}

		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Systems Ltd.\n\n";
		}
	}

	static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Retail Systems Ltd. (NRS)\n" + "COPYRIGHT (C) 1996, 2012 Northwind Retail Systems Ltd.  All Rights Reserved.\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with NRS Ltd.\n\n";
	public static final String MOBILE_SERVER_IP_PORT_DISCOVER_MESSAGE_CLIENT = "ibm|mobile|client|";
	public static final String MOBILE_SERVER_IP_PORT_DISCOVER_MESSAGE_SERVER = "ibm|mobile|server|";
	protected int initialNetworkID;
	protected String initialSSID;
	protected boolean initialStartup;
	protected boolean isLoyaltyValid;
	protected LoyaltyInfo loyaltyInfo;
	protected WiFiBcastReceiver wifiBcastReceiver;
	protected long lastMsgSentTime;
	protected boolean lastMsgSentWasButtonScanText;
	protected boolean mDisableStaticIp;
	protected boolean mEnableWiFi;
	public Handler mHandler;
	protected long msecLastHbSent;
	protected long msecLastMsgSent;
	protected boolean mPriceCheckInProgress;
	protected String mySSID;
	protected boolean reconnectStarted;
	protected InetAddress serverIpAddress;
	protected int serverPort;
	protected boolean sessionEnded;
	protected SocketThread socketThread;
	protected WiFiSecurityInfo wifiSecurityInfo;
	protected static final String RECORD_SEPARATOR = "~";
	protected String displayState;
	protected String maxQtyString;
	protected int mSequenceNum;
	protected SSLSocketFactory sslFactory;
	protected boolean storedLoyaltyRejected;

	protected WifiManager wifiMan;
	protected boolean isWirelessConnected;
	protected String posSessionID;
	protected DBColumnDefs dbColumnDefs;
	protected final Object mSynchronizationObject;
	protected boolean mConnected;
	protected int mIdOfItemBeingProcessed;
	protected int mNumberOfConnects;
	protected long msecLastMobileMsgReceived;
	protected boolean mTerminating;
	protected String mDeviceID = null;
	protected int configuredNetworkId;
	protected boolean meHandshakeComplete;
	protected String msgFrameType;
	protected AppProperties mAppProperties;
	protected boolean forceWiFi;
	protected String configuredWeightUnitOfMeasure;
	protected int adScrollTimeMsecs;
	protected long mTimeOfLastDisconnect;
	protected boolean mInitialWiFiSetting;
	boolean displayedFirstWarning;
	boolean displayedSecondWarning;
	protected ServerConnectionService mService;
	protected boolean doOnce;
	protected AdUpdateThread adUpdateThread;
	protected boolean inTransaction;
	protected boolean lastConnectSuccessful;
	protected MobileServerConnection msConn;

	public MobileServerConnection(ServerConnectionService service) throws DeviceException {
		displayedFirstWarning = false;
		displayedSecondWarning = false;
		mService = service;
		doOnce = true;
		try {
			dbColumnDefs = DBColumnDefs.getInstance(mService);
		} catch (Throwable t) {
			Log.e(TAG, "Unable to get DBColumnDefs", t);
		}
		mSynchronizationObject = new Object();
		mConnected = false;
		mIdOfItemBeingProcessed = -1;
		mNumberOfConnects = -1;
		adUpdateThread = null;
		msecLastMobileMsgReceived = 0L;
		mTerminating = false;
		isWirelessConnected = false;
		configuredNetworkId = -1;
		meHandshakeComplete = false;
		msgFrameType = " ";
		mAppProperties = AppProperties.getInstance(mService);
		forceWiFi = mAppProperties.getBundle().getConfigBoolean("mobile.wifi.enabled", true);
		adScrollTimeMsecs = 5000;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
		mTimeOfLastDisconnect = prefs.getLong("mob_sh_pref_disconnect_time", 0L);
		inTransaction = prefs.getBoolean("mob_sh_pref_in_txn", false);
		lastConnectSuccessful = true;
		wifiMan = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan != null)
			mInitialWiFiSetting = wifiMan.isWifiEnabled();
		msConn = this;
	}

	protected String myGetString(int resId) {
		if (mService == null)
			return null;
		Context baseContext = mService.getBaseContext();
		return GlobalState.myGetString(TAG, baseContext, resId);
	}

	@Override
	public void run() {
		Thread.currentThread().setName(TAG + "_run");
		Looper.prepare();
		mHandler = new Handler();
		Looper.loop();
	}

	public void connect(boolean startupSetting, boolean useWifiSetting) {
		synchronized (mSynchronizationObject) {
			if (mNumberOfConnects == -1) {
				mNumberOfConnects = 0;
				Log.i(TAG, "Starting connect");
				mHandler.post(new ConnectRunnable(startupSetting, useWifiSetting));
			} else {
				Log.e(TAG, "Ignoring connect request");
			}
		}
	}

	protected void promptIfErrorOnInitialConnect(String errorDetail) {
		if (mService != null) {
			String failedText = myGetString(GlobalState.getResId(mService, "string", "mob_sh_connect_to_ms_failed"));
			String[] args = { "ERROR_TEXT:" + (errorDetail != null ? failedText + "\n\n[" + errorDetail + "]" : failedText), "SHOW_DIALOG:9", "STATE:3" };
			mService.sendToClients(buildMessage(107, args));
			mService.sendToClients(Message.obtain(null, 103));
		}
	}

	protected String getSsidOfConnectedNetwork() {
		WifiInfo connectionInfo = wifiMan.getConnectionInfo();
		int networkId = connectionInfo.getNetworkId();
		Log.i(TAG, "getNetworkId() returned " + networkId);
		String ssid = null;
		if (networkId != -1) {
			ssid = connectionInfo.getSSID();
			Log.i(TAG, "getSSID() returned " + ssid);
			// strip the surrounding quotes
			if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
				ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	protected void storeDisconnectTime(boolean overwrite) {
		if (overwrite || mTimeOfLastDisconnect == 0L) {
			mTimeOfLastDisconnect = new Date().getTime();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
			editor.putLong("mob_sh_pref_disconnect_time", mTimeOfLastDisconnect);
			editor.commit();
		}
	}

	protected long getDisconnectTimeMsecs() {
		long now = new Date().getTime();
		long elapsed = now - mTimeOfLastDisconnect;
		long result = 0L;
		if (elapsed < 0L) {
			Log.i(TAG, "mTimeOfLastDisconnect (" + mTimeOfLastDisconnect + ") < current time (" + now);
			storeDisconnectTime(true);
		} else {
			result = elapsed;
		}
		return result;
	}

	protected SSLSocketFactory getSSLSocketFactory() throws IOException, GeneralSecurityException {
		if (sslFactory == null) {
			Provider[] providers = Security.getProviders();
			Log.i(TAG, "Security Providers:");
			for (int i = 0; i < providers.length; i++) {
				Log.i(TAG, "  - " + providers[i].getName());
			}
			String protocol = mAppProperties.getProtocol();
			if (protocol != null && protocol.length() != 0) {
				String providerName = mAppProperties.getProvider();
				SSLContext sslContext;
				if (providerName != null && providerName.length() > 0)
					sslContext = SSLContext.getInstance(protocol, providerName);
				else
					sslContext = SSLContext.getInstance(protocol);
				Provider contextProvider = sslContext.getProvider();
				Log.i(TAG, "SSL context created with provider=" + contextProvider.getName() + " info=" + contextProvider.getInfo() + " version=" + contextProvider.getVersion());
				KeyStore trustStore = KeyStore.getInstance(mAppProperties.getTrustStoreType());
				trustStore.load(mService.getResources().openRawResource(GlobalState.getResId(mService, "raw", "mob_sh_truststore")), mAppProperties.getTrustStorePassword().toCharArray());
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(trustStore);
				sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
				sslFactory = sslContext.getSocketFactory();
			} else {
				sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		}
		return sslFactory;
	}

	public synchronized void disconnect(boolean quitLooper) {
		Log.i(TAG, "disconnect() mTerminating=" + mTerminating);
		if (!mTerminating) {
			mTerminating = true;
			if (mAppProperties != null)
				mAppProperties.setInitialConnectToMeComplete(false);
			if (adUpdateThread != null) {
				synchronized (adUpdateThread) {
					adUpdateThread.notify();
					try {
						adUpdateThread.wait(5000L);
					} catch (Throwable t) {
						Log.e(TAG, "wait() for adUpdateThread interrupted", t);
					}
				}
			}
			if (mConnected) {
				Log.i(TAG, "Disconnecting from the server.");
				try {
					if (mService.isServiceActive() && !sessionEnded)
						fireEndSession();
					Log.i(TAG, "Calling closeConnection()from within disconnect()");
					socketThread.closeConnection();
					Log.i(TAG, "Returned from calling closeConnection()from within disconnect()");
				} catch (Throwable t) {
					Log.e(TAG, t.getMessage(), t);
				} finally {
					if (!sessionEnded)
						mService.sendToClients(Message.obtain(null, 103));
				}
			} else {
				Log.e(TAG, "Disconnect called while already disconnected");
				if (mService.isServiceActive() && !sessionEnded)
					mService.sendToClients(Message.obtain(null, 103));
			}
			if (socketThread != null) {
				Log.i(TAG, "Stopping socketThread");
				socketThread.interrupt();
				synchronized (socketThread.getRunningLock()) {
					socketThread = null;
				}
			}
			if (forceWiFi) {
				removeConfiguredNetwork();
				resetWiFi();
				// reconnect to the network that was in use before this app took over
				if (quitLooper && mInitialWiFiSetting && initialSSID != null && !initialSSID.trim().equals("")) {
					wifiMan.enableNetwork(initialNetworkID, false);
					wifiMan.reconnect();
				}
			}
		}
		if (quitLooper && mService != null) {
			mHandler.post(new Runnable() {

				public void run() {
					Looper.myLooper().quit();
				}
			});
		}
		Log.i(TAG, "disconnect() completed");
	}

	public void resetWiFi() {
		Log.i(TAG, "resetWiFi wifiSetting=" + mInitialWiFiSetting);
		wifiMan.setWifiEnabled(mInitialWiFiSetting);
	}

	public void removeConfiguredNetwork() {
		if (configuredNetworkId > 0) {
			if (wifiMan.isWifiEnabled()) {
				boolean removed = wifiMan.removeNetwork(configuredNetworkId);
				Log.i(TAG, "Result of removing wifi config = " + removed);
			}
			configuredNetworkId = -1;
		}
	}

	protected void doTransactionCleanup() {
		deleteStoredData(true);
		mAppProperties.setRocmInTransaction(false);
	}


	protected void deleteDatabase() {
		Log.i(TAG, "Deleting database");
		mService.getContentResolver().delete(dbColumnDefs.getItemsTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getAlertsTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getItemAlertsMappingTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getItemCouponMappingTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getItemLinkedItemMappingTable().CONTENT_URI, null, null);

		mService.sendToClients(Message.obtain(null, 114));
	}

	protected void deleteStoredData(boolean clearPosSessionData) {
		Log.i(TAG, "Deleting stored data");
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
		if (clearPosSessionData) {
			editor.remove("mob_sh_pref_wifi_qr_start_time");
			mAppProperties.setLoyaltyValidated(false);

			if (mAppProperties.isQtyChangeAllowed()) {
				editor.remove("mob_sh_pref_qty_chg_text");
				editor.remove("mob_sh_pref_qty_chg_not_allowed");
			}
			deletePOSSessionID();
			deleteDisconnectTime(editor);
			setInTransaction(editor, false);
		}

		// clear last error keys
		editor.remove("mob_sh_pref_error_log");
		editor.remove("mob_sh_pref_error_log_desc");

		if ((mAppProperties.isAssociateRole())
				|| (mAppProperties.getRole().equals("Customer") && !mAppProperties.isCustomerLoyaltyIDRequired())
				|| mAppProperties.isROCM()) {
			Log.i(TAG, "Removing LoyaltyID and resetting loyalty booleans");
			editor.remove("mob_sh_pref_loyalty_id");
			editor.remove("mob_sh_pref_loyalty_symbology");
			editor.remove("mob_sh_pref_loyalty_version");

			mAppProperties.setCustomerLoyaltyIDRequired(true);
			mAppProperties.setValidLoyaltyIDEntered(false);
			storedLoyaltyRejected = false;
		}
		editor.commit();
		deleteDatabase();
	}

	protected void setInTransaction(SharedPreferences.Editor suppliedEditor, boolean txStatus) {
		SharedPreferences.Editor editor = suppliedEditor;
		if (editor == null)
			editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
		if (txStatus) {
			editor.putBoolean("mob_sh_pref_in_txn", true);
			inTransaction = true;
		} else {
			editor.remove("mob_sh_pref_in_txn");
			inTransaction = false;
		}
		if (suppliedEditor == null)
			editor.commit();
	}

	protected void deleteDisconnectTime(SharedPreferences.Editor suppliedEditor) {
		Log.i(TAG, "Deleting disconnect time");
		mTimeOfLastDisconnect = 0;
		SharedPreferences.Editor editor = suppliedEditor;
		if (editor == null)
			editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
		editor.remove("mob_sh_pref_disconnect_time");

		if (suppliedEditor == null)
			editor.commit();
	}

	

	protected void deletePOSSessionID() {
		Log.i(TAG, "Deleting POS Session ID");
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
		editor.remove("mob_sh_pref_session_id");
		editor.commit();
		posSessionID = null;
	}

	/**
	 * <p>
	 * Prompts the user for a connection, reports that the server is not connected,
	 * or sends the device status, depending on the current connection state.
	 */
	public void queryStatus() {
		if (!mAppProperties.isAutoConnectWiFi() && mNumberOfConnects == -1 && !mAppProperties.isAssociateRole() && forceWiFi) {
			promptUserForConnection();
		} else if (mNumberOfConnects == -1) {
			Thread.yield();
			Log.i(TAG, "queryStatus");
			mService.sendToClients(Message.obtain(null, 109));
		} else if (mConnected && mAppProperties.isROCM()) {
			// device status setup for ROCM device
			if (!mAppProperties.isLanguageChange()) {
				Log.i(TAG, "ROCM device ignoring the query status");
				return;
			}
			mAppProperties.setLanguageChange(false);
			fireDeviceStatus();
		} else if (mConnected) {
			fireDeviceStatus();
		}
	}

	public void promptUserForConnection() {
		String[] args = { "ERROR_TEXT:" + myGetString(GlobalState.getResId(mService, "string", "mob_sh_wifi_location")), "SHOW_DIALOG:6", "STATE:13" };
		mService.sendToClients(buildMessage(107, args));
		mService.sendToClients(Message.obtain(null, 103));
		Log.i(TAG, "Requesting location .....");
	}

	/**
	 *
	 * @param itemCode the value as entered or scanned by the user
	 * @param symbology the entry symbology, or "KEYED" for keyed entry
	 * @param itemType the entry type ("item" or "long_barcode" for items)
	 */
	public void itemEntry(String itemCode, String symbology, String itemType) {
		fireScanOrTextEvent(symbology.equals("KEYED") ? null : symbology, itemCode, null, null, "item".equals(itemType) || "long_barcode".equals(itemType), false, true);
	}

	/**
	 *
	 * @param itemToVoid the item to be void
	 * @param voidStr the string for void
	 */
	public void voidItem(String itemToVoid, String voidStr) {
		fireButtonPress("3", voidStr, true);
	}

	protected final String VOID_TXN = "vTxn";

	public void voidTransaction(boolean clearPosSessionOption) {
		if (clearPosSessionOption) {
			sessionEnded = true;

			Runnable voidTransactionRunnable = new Runnable() {

				public void run() {
					if (!mAppProperties.isMsPersistentConn()) {
						disconnect(false);
					}
					doTransactionCleanup();

					String[] args = { "ERROR_TEXT:" + mAppProperties.getSessionEndedText(), "SHOW_DIALOG:8" };
					mService.sendToClients(buildMessage(107, args));
				}
			};
			mHandler.post(voidTransactionRunnable);
		} else {
			fireButtonPress("10", VOID_TXN, true);
		}
	}

	public void sendUserData(String dialogButtonName, String dialogData) {
		if (dialogButtonName.equalsIgnoreCase(myGetString(GlobalState.getResId(mService, "string", "mob_sh_ok_button_text")))) {
			Message msg = Message.obtain(null, 103);
			Log.i(TAG, "sendUserData sending MSG_CB_SERVER_DISCONNECTED");
			mService.sendToClients(msg);
		} else {
			if (dialogButtonName.startsWith("QUANTITY"))
				fireScanOrTextEvent(null, parseQuantity(dialogButtonName), null, null, false, false, true);
			else
				fireButtonPress(dialogButtonName, dialogData, true);
		}
	}

	protected String parseQuantity(String quantity) {

		String qty = null;
		int index = quantity.indexOf('=');

		if (index != -1)
			qty = quantity.substring(index + 1);

		if (qty == null || qty.length() == 0)
			qty = "0";

		return qty;
	}

	protected void saveLoyaltyId(LoyaltyInfo loyaltyInfo) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
		editor.putString("mob_sh_pref_loyalty_id", loyaltyInfo.getLoyaltyValue());
		editor.putString("mob_sh_pref_loyalty_symbology", loyaltyInfo.getLoyaltySymbology());
		editor.putString("mob_sh_pref_loyalty_version", "1");
		editor.commit();
	}

	protected void wasLoyaltyNumberValidated() {
		if (loyaltyInfo != null && isLoyaltyValid) {

			storedLoyaltyRejected = false;
			saveLoyaltyId(loyaltyInfo);

			if (isLoyaltyValid && mAppProperties.getRole().equals("Customer") && !mAppProperties.isCustomerLoyaltyIDRequired())
				mAppProperties.setValidLoyaltyIDEntered(true);
			loyaltyInfo = null;
			mService.sendToClients(Message.obtain(null, 117));
		}
	}

	public String getDeviceId() {
		if (mDeviceID == null)
			mDeviceID = mAppProperties.getDeviceId();
		return mDeviceID;
	}

}
