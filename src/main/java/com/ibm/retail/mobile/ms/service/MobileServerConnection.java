/*
 * Runs the device side of a session with the mobile server. The object is itself a looper thread
 * whose Handler runs connect work and socket writes one at a time. A ConnectRunnable turns Wi-Fi
 * on, joins the configured SSID when Wi-Fi is forced, finds the server by configured address or
 * multicast discovery, and opens a plain or TLS socket. A SocketThread then reads framed messages,
 * dispatches them, sends heartbeats when idle and reconnects after drops. Outbound events share
 * header fields and a sequence number and are written under mSynchronizationObject, which also
 * guards the link flags and the single pending offline item. run() must have created mHandler
 * before connect, sendMessage or the other posting methods are used.
 */
package com.ibm.retail.mobile.ms.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.net.ConnectivityManagerCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.Version;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.msg.ButtonPressedEventMsg;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCReplyMsg;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCReplyMsgImpl;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCRequestMsg;
import com.ibm.retail.mobile.device.msg.ConfigurationMsg;
import com.ibm.retail.mobile.device.msg.DeviceControlPayload;
import com.ibm.retail.mobile.device.msg.DeviceStatusMsg;
import com.ibm.retail.mobile.device.msg.DisplayPayload;
import com.ibm.retail.mobile.device.msg.EndSessionMsg;
import com.ibm.retail.mobile.device.msg.ErrorReportMsg;
import com.ibm.retail.mobile.device.msg.MobileMessageParser;
import com.ibm.retail.mobile.device.msg.MobileMsg;
import com.ibm.retail.mobile.device.msg.MobileMsgImpl;
import com.ibm.retail.mobile.device.msg.NotificationMsg;
import com.ibm.retail.mobile.device.msg.NotificationPayload;
import com.ibm.retail.mobile.device.msg.NotificationPayloadImpl;
import com.ibm.retail.mobile.device.msg.QtyChangeMsg;
import com.ibm.retail.mobile.device.msg.ScanEventMsg;
import com.ibm.retail.mobile.device.msg.TextEventMsg;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DataFormatException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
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

	/**
	 * Pairs a loyalty number with its symbology. fireScanOrTextEvent creates one when a scan or
	 * text arrives at a customer prompt. wasLoyaltyNumberValidated saves it to preferences once
	 * the server has moved on, and then drops it.
	 */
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
	/**
	 * Discovery request text. MulticastSendThread sends exactly these bytes as the whole datagram,
	 * repeating the literal rather than this constant.
	 */
	public static final String MOBILE_SERVER_IP_PORT_DISCOVER_MESSAGE_CLIENT = "ibm|mobile|client|";
	/**
	 * A discovery reply must start with this prefix. discoverServer then splits the reply on ':'
	 * and needs exactly four fields: the second is the host and the third the port.
	 */
	public static final String MOBILE_SERVER_IP_PORT_DISCOVER_MESSAGE_SERVER = "ibm|mobile|server|";
	/**
	 * The network the phone was on before this code took over Wi-Fi. It is recorded once, and only
	 * when it differs from the configured SSID. disconnect(true) re-enables it if Wi-Fi was on at
	 * construction.
	 */
	protected int initialNetworkID;
	protected String initialSSID;
	/**
	 * True from the start of ConnectRunnable.run until the first DeviceStatusMsg has been
	 * processed. While it is set, hasProgressDialogBeenDisplayedTooLong allows three response
	 * timeouts of margin instead of ten seconds.
	 */
	protected boolean initialStartup;
	/**
	 * Set when the server shows readyForCustomer, meaning the captured loyalty number was
	 * accepted. It is cleared again on invalidCustomer for customers whose loyalty id is optional.
	 */
	protected boolean isLoyaltyValid;
	protected LoyaltyInfo loyaltyInfo;
	/**
	 * Created lazily by waitForWiFiConnection and reused on each wait. It unregisters itself and
	 * notifies the waiter once mySSID is connected.
	 */
	protected WiFiBcastReceiver wifiBcastReceiver;
	/**
	 * Wall-clock time of the last send of any kind, heartbeats included. getMsecsUntilNextHbSend
	 * counts the next heartbeat from it, so any traffic postpones the heartbeat.
	 */
	protected long lastMsgSentTime;
	/**
	 * True when the last frame written was a button (3), scan (4) or text (8) message. A reply
	 * arriving after such a send is proof the link works again, so the stored disconnect time is
	 * cleared.
	 */
	protected boolean lastMsgSentWasButtonScanText;
	/**
	 * Latched to true by the first ConnectRunnable built while mNumberOfConnects is 0, and never
	 * cleared here. mEnableWiFi lets checkWiFiEnabled switch the radio on without asking the user.
	 */
	protected boolean mDisableStaticIp;
	protected boolean mEnableWiFi;
	/**
	 * Handler bound to this thread's looper. It is null until run() has executed, and connect,
	 * sendMessage, fireErrorReport and voidTransaction post to it.
	 */
	public Handler mHandler;
	/**
	 * Send times of the pending heartbeat and pending frame-20 data message; zero means nothing
	 * awaits a reply. getReadWaitTimeMsecs measures the response timeout from the older of the
	 * two, and inbound messages reset them.
	 */
	protected long msecLastHbSent;
	protected long msecLastMsgSent;
	protected boolean mPriceCheckInProgress;
	/**
	 * Target SSID, unquoted when it comes from WiFiSecurityInfo. It is compared with the connected
	 * network in connectPhoneToWifi and in the broadcast receiver, and with saved configurations
	 * in both quoted and plain forms.
	 */
	protected String mySSID;
	/**
	 * Set after a reconnect succeeds. The next ConfigurationMsg then sends message 118 to clients
	 * instead of resetting the progress dialog, and clears the flag.
	 */
	protected boolean reconnectStarted;
	/**
	 * Server endpoint, taken from AppProperties or multicast discovery. Once it is set it is kept
	 * across reconnects, so discovery is skipped. MulticastSendThread stops resending as soon as
	 * it becomes non-null.
	 */
	protected InetAddress serverIpAddress;
	protected int serverPort;
	/**
	 * True once the session has ended by server state, user void or the second disconnect warning.
	 * disconnect then skips EndSessionMsg and the disconnect message to clients. closeConnection
	 * stops saving a new QR start time.
	 */
	protected boolean sessionEnded;
	/**
	 * Reader thread for the current connection. It is null before the first connect, and
	 * disconnect sets it back to null after the thread has left its run loop.
	 */
	protected SocketThread socketThread;
	protected WiFiSecurityInfo wifiSecurityInfo;
	protected static final String RECORD_SEPARATOR = "~";
	/**
	 * Last state received in a display payload. It decides whether a scan counts as a loyalty
	 * number, a secure password or a tracked item. It is cleared when a customer-prompt scan is
	 * consumed, so a second scan is not taken as loyalty.
	 */
	protected String displayState;
	/**
	 * Default upper bound for quantity dialogs. It comes from configuration property
	 * max.qty.required, or "99" when that property is missing.
	 */
	protected String maxQtyString;
	/**
	 * Outbound sequence number. fireDeviceStatus resets it to 0, and other senders increment it
	 * before building a message. The first sequenced reply sets it to the server's value, and
	 * display payloads raise it to any higher itemSeqNum.
	 */
	protected int mSequenceNum;
	/**
	 * Built once by getSSLSocketFactory and reused for every later TLS socket, including
	 * reconnects.
	 */
	protected SSLSocketFactory sslFactory;
	/**
	 * Set when the server answers invalidCustomer while a versioned loyalty id is stored. While it
	 * is set, that stored id is shown to the user instead of being resent. A later acceptance or
	 * deleteStoredData clears it.
	 */
	protected boolean storedLoyaltyRejected;

	protected WifiManager wifiMan;
	/**
	 * Written by WiFiBcastReceiver when the connected SSID equals mySSID. waitForWiFiConnection
	 * resets it through connectPhoneToWifi and reads it after its wait.
	 */
	protected boolean isWirelessConnected;
	/**
	 * Server session id, cached from the first inbound message that carries one. It is persisted
	 * so that a reconnect within an active transaction can present it again in the
	 * DeviceStatusMsg.
	 */
	protected String posSessionID;
	protected DBColumnDefs dbColumnDefs;
	/**
	 * Lock for mConnected, meHandshakeComplete, mSequenceNum, mIdOfItemBeingProcessed and socket
	 * writes. Senders, the reader thread and closeConnection all take it, and the lock is
	 * re-entrant within one thread.
	 */
	protected final Object mSynchronizationObject;
	/**
	 * True from SocketThread.init until closeConnection. Non-queued sends and sendMessage require
	 * it.
	 */
	protected boolean mConnected;
	/**
	 * Row id of the offline item whose request awaits the server's reply, or -1. At most one is
	 * pending. Storing a second item while it is set throws a DeviceException, and
	 * sendNextOfflineItem deletes the pending row once the server asks for the next item.
	 */
	protected int mIdOfItemBeingProcessed;
	/**
	 * -1 means idle, and the next connect() counts as a first attempt. 0 means a first attempt is
	 * running. Each socket that connects adds one. Error dialogs and fatal errors are shown only
	 * while it is 0, so reconnect failures stay quiet.
	 */
	protected int mNumberOfConnects;
	/**
	 * Time of the last non-heartbeat message received. The reconnect loop measures inactivity from
	 * it to decide when to show the two disconnect warnings.
	 */
	protected long msecLastMobileMsgReceived;
	/**
	 * Set once by disconnect and never cleared. It ends the reader, reconnect and ad loops, and
	 * stops later disconnect calls from tearing down again.
	 */
	protected boolean mTerminating;
	protected String mDeviceID = null;
	/**
	 * Id of the Wi-Fi configuration added or found for mySSID, or -1. removeConfiguredNetwork
	 * deletes it only when the id is above 0.
	 */
	protected int configuredNetworkId;
	/**
	 * True once the server has answered with a DeviceStatusMsg, or offline replay has finished.
	 * Queued senders (allowInQueue true) wait for it rather than for mConnected, so user input is
	 * not sent mid-handshake.
	 */
	protected boolean meHandshakeComplete;
	/**
	 * Frame type of the last sequenced inbound message. When it is "20", fireButtonPress sends
	 * button presses with frame type 30.
	 */
	protected String msgFrameType;
	protected AppProperties mAppProperties;
	/**
	 * From property mobile.wifi.enabled, default true. When it is set, the connection joins the
	 * configured SSID itself, and disconnect removes that network and restores the earlier Wi-Fi
	 * state.
	 */
	protected boolean forceWiFi;
	protected String configuredWeightUnitOfMeasure;
	/**
	 * How long each ad title stays shown, in milliseconds. It is 5000 until configuration sets
	 * ad.alert.scroll.seconds.
	 */
	protected int adScrollTimeMsecs;
	/**
	 * Persisted time of the first drop of the current outage, or 0 for none. It is read back in
	 * the constructor, so after a restart isTransactionActive still knows how long the device has
	 * been away.
	 */
	protected long mTimeOfLastDisconnect;
	/**
	 * Radio state seen at construction. resetWiFi restores it, and disconnect(true) reconnects to
	 * the earlier network only if it was true.
	 */
	protected boolean mInitialWiFiSetting;
	/**
	 * Latches for the two disconnect warnings in processDisconnect. connectSocket resets both when
	 * a socket connects.
	 */
	boolean displayedFirstWarning;
	boolean displayedSecondWarning;
	protected ServerConnectionService mService;
	protected boolean doOnce;
	protected AdUpdateThread adUpdateThread;
	/**
	 * Mirror of preference mob_sh_pref_in_txn. It is set on readyToAddItemAlt and cleared by
	 * deleteStoredData(true), so a restart can tell whether a transaction may still be open.
	 */
	protected boolean inTransaction;
	/**
	 * Result of the last connect attempt. When it is false, connectPhoneToWifi rejoins Wi-Fi even
	 * on attempt 0 instead of reusing the current connection.
	 */
	protected boolean lastConnectSuccessful;
	/**
	 * Self reference handed to the factory that builds the SocketThread, since an inner object
	 * needs its outer instance.
	 */
	protected MobileServerConnection msConn;

	/**
	 * Only prepares state: no thread is started and no network is touched. Disconnect time and
	 * in-transaction flag are read back from default shared preferences, and the radio state is
	 * remembered for resetWiFi.
	 */
	public MobileServerConnection(ServerConnectionService service) throws DeviceException {
		displayedFirstWarning = false;
		displayedSecondWarning = false;
		mService = service;
		doOnce = true;
		// A failure here is logged and construction continues with dbColumnDefs null, which every
		// table method depends on.
		try {
			dbColumnDefs = DBColumnDefs.getInstance(mService);
		} catch (Throwable t) {
			Log.e(TAG, "Unable to get DBColumnDefs", t);
		}
		mSynchronizationObject = new Object();
		mConnected = false;
		mIdOfItemBeingProcessed = -1;
		// -1 lets the first connect() call through; see the field note.
		mNumberOfConnects = -1;
		adUpdateThread = null;
		msecLastMobileMsgReceived = 0L;
		mTerminating = false;
		isWirelessConnected = false;
		configuredNetworkId = -1;
		meHandshakeComplete = false;
		msgFrameType = " ";
		mAppProperties = AppProperties.getInstance(mService);
		// Reading the property can throw DeviceException, which propagates out of the constructor.
		forceWiFi = mAppProperties.getBundle().getConfigBoolean("mobile.wifi.enabled", true);
		adScrollTimeMsecs = 5000;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
		// Restored so an outage that began before a restart keeps counting from its real start.
		mTimeOfLastDisconnect = prefs.getLong("mob_sh_pref_disconnect_time", 0L);
		inTransaction = prefs.getBoolean("mob_sh_pref_in_txn", false);
		lastConnectSuccessful = true;
		wifiMan = (WifiManager) mService.getSystemService(Context.WIFI_SERVICE);
		// The radio state is only read when the Wi-Fi service exists; otherwise
		// mInitialWiFiSetting stays false.
		if (wifiMan != null)
			mInitialWiFiSetting = wifiMan.isWifiEnabled();
		msConn = this;
	}

	/**
	 * Resolves a string resource through GlobalState using the service's base context. Returns
	 * null when there is no service, which callers concatenate as text.
	 */
	protected String myGetString(int resId) {
		if (mService == null)
			return null;
		Context baseContext = mService.getBaseContext();
		return GlobalState.myGetString(TAG, baseContext, resId);
	}

	/**
	 * Turns this thread into a looper thread. The Handler is created here, so every Runnable
	 * posted to mHandler runs on this thread in order. loop() returns only after disconnect(true)
	 * posts quit().
	 */
	@Override
	public void run() {
		Thread.currentThread().setName(TAG + "_run");
		Looper.prepare();
		mHandler = new Handler();
		Looper.loop();
	}

	/**
	 * Only a call made while mNumberOfConnects is -1 starts a connect. The counter is set to 0
	 * under the lock before posting, so overlapping calls are ignored until resetNumberOfConnects
	 * returns it to -1 or a disconnect recreates state.
	 */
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

	/**
	 * Sends the connect-failed text as message 107 with dialog 9 and state 3, then message 103. A
	 * detail is appended in brackets after a blank line; for example "timeout" gives failedText,
	 * two newlines, "[timeout]".
	 */
	protected void promptIfErrorOnInitialConnect(String errorDetail) {
		if (mService != null) {
			String failedText = myGetString(GlobalState.getResId(mService, "string", "mob_sh_connect_to_ms_failed"));
			String[] args = { "ERROR_TEXT:" + (errorDetail != null ? failedText + "\n\n[" + errorDetail + "]" : failedText), "SHOW_DIALOG:9", "STATE:3" };
			mService.sendToClients(buildMessage(107, args));
			mService.sendToClients(Message.obtain(null, 103));
		}
	}

	/**
	 * Returns null when the Wi-Fi info carries network id -1, otherwise the SSID with one pair of
	 * surrounding double quotes removed. Example: "\"Store\"" becomes Store, while an unquoted
	 * name is returned as is.
	 */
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

	/**
	 * With overwrite false, an existing nonzero time is kept, so repeated drops within one outage
	 * keep the first drop time. The value is committed at once so it survives a restart.
	 */
	protected void storeDisconnectTime(boolean overwrite) {
		if (overwrite || mTimeOfLastDisconnect == 0L) {
			mTimeOfLastDisconnect = new Date().getTime();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
			editor.putLong("mob_sh_pref_disconnect_time", mTimeOfLastDisconnect);
			editor.commit();
		}
	}

	/**
	 * Elapsed milliseconds since mTimeOfLastDisconnect. If the clock is now behind that time, the
	 * stored time is reset to now and 0 is returned; for example stored 10000 with now 4000 gives
	 * 0. With no time stored (0) the result is the whole epoch time, which is why
	 * isTransactionActive tests for 0 first.
	 */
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

	/**
	 * Built once and cached in sslFactory. With a protocol configured, an SSLContext for that
	 * protocol (and the named provider, if any) is initialised with trust managers from the
	 * bundled raw truststore. No key managers are given, so no client certificate is presented.
	 * Without a protocol the platform default factory is used.
	 */
	protected SSLSocketFactory getSSLSocketFactory() throws IOException, GeneralSecurityException {
		if (sslFactory == null) {
			Provider[] providers = Security.getProviders();
			Log.i(TAG, "Security Providers:");
			for (int i = 0; i < providers.length; i++) {
				Log.i(TAG, "  - " + providers[i].getName());
			}
			// A null or empty protocol selects the platform default factory in the else branch.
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
				// Store type and password come from AppProperties; a wrong password or type makes
				// load() throw, which reaches getNewSocket and yields no socket.
				KeyStore trustStore = KeyStore.getInstance(mAppProperties.getTrustStoreType());
				trustStore.load(mService.getResources().openRawResource(GlobalState.getResId(mService, "raw", "mob_sh_truststore")), mAppProperties.getTrustStorePassword().toCharArray());
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(trustStore);
				sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
				sslFactory = sslContext.getSocketFactory();
			} else {
				// Default factory, used when no protocol is configured.
				sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		}
		return sslFactory;
	}

	/**
	 * Tears down once. The first call sets mTerminating, stops the ad thread, sends EndSession
	 * when the session is open, closes the socket and waits for the reader to exit. With forceWiFi
	 * it also removes the added network and restores Wi-Fi. Later calls skip all of that but can
	 * still quit the looper.
	 */
	public synchronized void disconnect(boolean quitLooper) {
		Log.i(TAG, "disconnect() mTerminating=" + mTerminating);
		if (!mTerminating) {
			// Set first so the reader, reconnect and ad loops all see it before their resources
			// are closed.
			mTerminating = true;
			if (mAppProperties != null)
				mAppProperties.setInitialConnectToMeComplete(false);
			// Notify wakes the ad thread from either of its waits so it can see mTerminating and
			// exit. The 5 s wait then gives it time to unregister its observer, and it notifies
			// back on exit.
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
			// EndSession is sent only while the service is active and the session is still open.
			// Errors are logged so the rest of the teardown still runs.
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
					// Clients hear of the disconnect unless a session end already told them.
					if (!sessionEnded)
						mService.sendToClients(Message.obtain(null, 103));
				}
			} else {
				Log.e(TAG, "Disconnect called while already disconnected");
				// Already disconnected: clients are still told, provided the service is active and
				// the session has not ended.
				if (mService.isServiceActive() && !sessionEnded)
					mService.sendToClients(Message.obtain(null, 103));
			}
			// Interrupting wakes a reconnect sleep. Taking runningLock then blocks until
			// SocketThread.run has left its loop, because run holds that lock for its whole life.
			// When disconnect is reached from the socket thread itself on session end, the lock is
			// re-entered without blocking.
			if (socketThread != null) {
				Log.i(TAG, "Stopping socketThread");
				socketThread.interrupt();
				synchronized (socketThread.getRunningLock()) {
					socketThread = null;
				}
			}
			// Removal must precede resetWiFi, since removeConfiguredNetwork only removes while
			// Wi-Fi is still enabled.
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
		// quit() is posted rather than called here so it runs on the looper thread after work
		// already queued. It happens even on a repeated call.
		if (quitLooper && mService != null) {
			mHandler.post(new Runnable() {

				public void run() {
					Looper.myLooper().quit();
				}
			});
		}
		Log.i(TAG, "disconnect() completed");
	}

	/**
	 * Puts the radio back into the state captured at construction, which may switch Wi-Fi off.
	 */
	public void resetWiFi() {
		Log.i(TAG, "resetWiFi wifiSetting=" + mInitialWiFiSetting);
		wifiMan.setWifiEnabled(mInitialWiFiSetting);
	}

	/**
	 * An id of 0 or below is treated as none. The removal is attempted only while Wi-Fi is on, but
	 * the id is cleared either way so the same network is not removed twice.
	 */
	public void removeConfiguredNetwork() {
		if (configuredNetworkId > 0) {
			if (wifiMan.isWifiEnabled()) {
				boolean removed = wifiMan.removeNetwork(configuredNetworkId);
				Log.i(TAG, "Result of removing wifi config = " + removed);
			}
			configuredNetworkId = -1;
		}
	}

	/**
	 * Clears everything tied to the transaction through deleteStoredData(true), then clears the
	 * ROCM in-transaction flag. It is used on session end, on user void, on server end for
	 * associates and on the second disconnect warning.
	 */
	protected void doTransactionCleanup() {
		deleteStoredData(true);
		mAppProperties.setRocmInTransaction(false);
	}


	/**
	 * Empties the items, alerts and three mapping tables through the content resolver, then sends
	 * message 114 so clients can refresh.
	 */
	protected void deleteDatabase() {
		Log.i(TAG, "Deleting database");
		mService.getContentResolver().delete(dbColumnDefs.getItemsTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getAlertsTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getItemAlertsMappingTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getItemCouponMappingTable().CONTENT_URI, null, null);
		mService.getContentResolver().delete(dbColumnDefs.getItemLinkedItemMappingTable().CONTENT_URI, null, null);

		mService.sendToClients(Message.obtain(null, 114));
	}

	/**
	 * With clearPosSessionData it also forgets the QR start time, loyalty validation,
	 * quantity-change texts, POS session id, disconnect time and in-transaction flag. Error-report
	 * keys are always removed. The stored loyalty id is removed for associates, ROCM devices and
	 * customers whose loyalty id is optional. The shared editor is committed once, then the tables
	 * are emptied.
	 */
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
			// deletePOSSessionID commits its own editor at once, while the next two calls write
			// into this editor and leave the commit to the end of this method.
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

			// Resets loyalty flags so the next session asks for the id again, and lets a newly
			// stored id be resent.
			mAppProperties.setCustomerLoyaltyIDRequired(true);
			mAppProperties.setValidLoyaltyIDEntered(false);
			storedLoyaltyRejected = false;
		}
		editor.commit();
		deleteDatabase();
	}

	/**
	 * Writes the field and the preference together: true stores the key, false removes it. A
	 * caller-supplied editor is left uncommitted so that caller's edits land together; with null a
	 * private editor is committed here.
	 */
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

	/**
	 * Same editor rule as setInTransaction. The field is zeroed at once even if the caller's
	 * commit comes later.
	 */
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

	

	/**
	 * Forgets the session id in memory and in preferences, so the next inbound message that
	 * carries one is stored fresh.
	 */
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
		// No connect yet, no auto-connect, not an associate and Wi-Fi forced: the user must choose
		// the location first, so a prompt is shown instead of any status.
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

	/**
	 * Asks for the Wi-Fi location with dialog 6 and state 13, then sends message 103 so clients
	 * show the disconnected state.
	 */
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
		// A KEYED entry becomes a text event (null symbology) and a scanned entry a scan event.
		// Only item and long_barcode types are tracked as items, so other input is never stored
		// offline. Because allowInQueue is true, an entry made before the handshake completes is
		// stored offline rather than sent.
		fireScanOrTextEvent(symbology.equals("KEYED") ? null : symbology, itemCode, null, null, "item".equals(itemType) || "long_barcode".equals(itemType), false, true);
	}

	/**
	 *
	 * @param itemToVoid the item to be void
	 * @param voidStr the string for void
	 */
	public void voidItem(String itemToVoid, String voidStr) {
		// Sends remove button 3; fireButtonPress puts voidStr into the item sequence field.
		fireButtonPress("3", voidStr, true);
	}

	/**
	 * Message id paired with button 10 by voidTransaction. When offline, fireButtonPress
	 * recognises it and sends message 123 instead of an error text.
	 */
	protected final String VOID_TXN = "vTxn";

	/**
	 * With clearPosSessionOption the session is ended here without asking the server. Without it,
	 * the server is asked with button 10 carrying VOID_TXN.
	 */
	public void voidTransaction(boolean clearPosSessionOption) {
		if (clearPosSessionOption) {
			// Set before posting so that disconnect, when it runs, skips EndSession and the extra
			// disconnect message.
			sessionEnded = true;

			Runnable voidTransactionRunnable = new Runnable() {

				public void run() {
					// A persistent connection stays open across sessions. Otherwise the socket is
					// closed but the looper keeps running (quitLooper false), so later posts still
					// work.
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
			// Queued press: before the handshake completes, it reaches the offline branch of
			// fireButtonPress.
			fireButtonPress("10", VOID_TXN, true);
		}
	}

	/**
	 * A button whose name matches the localized OK text only reports the disconnect to clients. A
	 * name starting with QUANTITY carries its value after '=' and is sent as a text event. Any
	 * other name goes out as a button press with the dialog data as its message id.
	 */
	public void sendUserData(String dialogButtonName, String dialogData) {
		if (dialogButtonName.equalsIgnoreCase(myGetString(GlobalState.getResId(mService, "string", "mob_sh_ok_button_text")))) {
			Message msg = Message.obtain(null, 103);
			Log.i(TAG, "sendUserData sending MSG_CB_SERVER_DISCONNECTED");
			mService.sendToClients(msg);
		} else {
			// Quantity answers are sent as text, not as a button, so the server receives the
			// number typed.
			if (dialogButtonName.startsWith("QUANTITY"))
				fireScanOrTextEvent(null, parseQuantity(dialogButtonName), null, null, false, false, true);
			else
				fireButtonPress(dialogButtonName, dialogData, true);
		}
	}

	/**
	 * Returns the text after the first '=', or "0" when there is no '=' or nothing follows it.
	 * Examples: QUANTITY=3 gives 3, QUANTITY= gives 0, QUANTITY gives 0.
	 */
	protected String parseQuantity(String quantity) {

		String qty = null;
		int index = quantity.indexOf('=');

		if (index != -1)
			qty = quantity.substring(index + 1);

		if (qty == null || qty.length() == 0)
			qty = "0";

		return qty;
	}

	/**
	 * Version "1" is stored with the id. processDisplayPayload resends a stored id automatically
	 * only when a version is present.
	 */
	protected void saveLoyaltyId(LoyaltyInfo loyaltyInfo) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mService).edit();
		editor.putString("mob_sh_pref_loyalty_id", loyaltyInfo.getLoyaltyValue());
		editor.putString("mob_sh_pref_loyalty_symbology", loyaltyInfo.getLoyaltySymbology());
		editor.putString("mob_sh_pref_loyalty_version", "1");
		editor.commit();
	}

	/**
	 * Called when the server moves on to item entry. If a loyalty number was captured and accepted
	 * (isLoyaltyValid), it is saved, any earlier rejection is cleared, and clients get message
	 * 117. Customers with an optional loyalty id are also marked as having entered a valid one.
	 */
	protected void wasLoyaltyNumberValidated() {
		if (loyaltyInfo != null && isLoyaltyValid) {

			storedLoyaltyRejected = false;
			saveLoyaltyId(loyaltyInfo);

			if (isLoyaltyValid && mAppProperties.getRole().equals("Customer") && !mAppProperties.isCustomerLoyaltyIDRequired())
				mAppProperties.setValidLoyaltyIDEntered(true);
			// Dropped so the same number is not saved again on the next ready state.
			loyaltyInfo = null;
			mService.sendToClients(Message.obtain(null, 117));
		}
	}

	/**
	 * Cached after the first lookup; setDeviceId refreshes it during connect.
	 */
	public String getDeviceId() {
		if (mDeviceID == null)
			mDeviceID = mAppProperties.getDeviceId();
		return mDeviceID;
	}

    /**
     * Fills in the fields shared by every outbound message.
     */
    protected void setCommonMsgFields(MobileMsg msg) {
        // mDeviceID is used as is, so it stays null until setDeviceId or getDeviceId has run.
        // Frame type "20" and status "0" are defaults that callers override afterwards. Callers
        // increment mSequenceNum before calling, so the message carries the new number.
        msg.setDeviceID(mDeviceID);
        msg.setFrameType("20");
        msg.setRole(mAppProperties.getRole());
        msg.setSubRole(mAppProperties.getSubRole());
        msg.setRocmInTransaction(mAppProperties.isRocmInTransaction());
        msg.setDeviceVendorID(mAppProperties.getDeviceVendorId());
        msg.setDevicePlatformID(mAppProperties.getDevicePlatform());
        msg.setSequence(mSequenceNum);
        msg.setStatus("0");
        msg.setLanguageCode(Locale.getDefault().getLanguage());
    }
    

    /**
     * Local time plus 30 minutes, as yyyyMMddHHmmss, the same format WiFiSecurityInfo parses as an
     * expiry. Example: called at 14:10:05, the result ends in 144005.
     */
    public static String generateQRStartTimestamp() {
        // Now - add thirty (30) minutes
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.MINUTE, 30);
        String startTimestamp = sdf.format(cal.getTime());
        return startTimestamp;
    }
    
    /**
     * Stores that expiry. A WiFiSecurityInfo built from stored QR data uses it when the QR
     * timestamp starts with 0000. closeConnection calls this on each drop while a session is open,
     * so stored Wi-Fi data stays usable for 30 minutes after losing the server.
     */
    public static void saveQRStartTimestamp(Context context) {
        String startTimestamp = generateQRStartTimestamp();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mob_sh_pref_wifi_qr_start_time", startTimestamp);
        editor.commit();
    }

    /**
     * Sends the log as a series of ErrorReportMsg frames on the looper thread, each sized to the
     * server's maximum message size, with the description only in the first. idx counts log
     * characters sent. If it stops short of the full length, log and description are stored for
     * the next ConfigurationMsg to retry; otherwise stored copies are removed.
     */
    public void fireErrorReport(final String description, final String errorLog) {      
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // parse log file into chunks and send each separately
                int idx = 0;
                try {
                    // Holding the lock across all chunks keeps other senders from interleaving
                    // their frames and sequence numbers with the report.
                    synchronized (mSynchronizationObject) {
                        int logLength = errorLog.length();
                        int maxSizeBuffer = mAppProperties.getMaxMessageSize();
                        int msgLength = 0;
                        int chunk = 0;
                        // 500 or less, including 0 when configuration gave no max.buffer.length,
                        // leaves no room to chunk. idx is set to the full length, so the stored
                        // report is deleted rather than kept for retry.
                        if (maxSizeBuffer > 500) {
                            while (true) {
                                ErrorReportMsg msg = (ErrorReportMsg)FactoryImpl.getInstance().createObject("68");
                                mSequenceNum++;
                                setCommonMsgFields(msg);
                                msg.setFrameType("10");
                                // see if need to add description too
                                if (idx == 0) {
                                    msg.setDescription("<![CDATA[" + description + "]]>");
                                }
                                // see how much of the log fits in this message
                                msgLength = msg.getBytes().length;
                                // Room left for the log is the maximum minus the message built so
                                // far minus 100 bytes of slack, and the last chunk is cut to what
                                // remains. Example: max 4000, first message 600 bytes, 5000-char
                                // log: chunk 3300; the second message of 500 bytes allows 3400 but
                                // only 1700 remain, so idx reaches 5000.
                                int allowedChunk = maxSizeBuffer - msgLength - 100; // leave room for additional frame data
                                chunk = allowedChunk + idx > logLength ? logLength - idx : allowedChunk;                                
                                msg.setLog("<![CDATA[" + errorLog.substring(idx, idx + chunk) + "]]>");
                                // now send it
                                try {
                                    byte[] bytes = msg.getBytes();
                                    Log.i(TAG, "Sending error report (logcat) message of length = " + bytes.length + " total=" + errorLog.length());
                                    // Written straight to the socket rather than through
                                    // sendMessage. false means the link is down, so the loop stops
                                    // and the remainder stays unsent.
                                    boolean sentOK = socketThread.sendSocketMsg(bytes, msg.getMsgType());
                                    if (sentOK) {
                                        idx += chunk;
                                        if (idx >= logLength) {
                                            break;
                                        }
                                    } else {
                                        Log.e(TAG, "Unable to send entire error report (logcat), offline");
                                        break;
                                    }
                                } catch (Throwable ex) {
                                    idx += chunk;
                                    throw ex;
                                }
                            }                    
                        } else {
                            Log.e(TAG, "ERROR - max.buffer.length not set in mobileserver.properties...can't send error log");
                            idx = logLength;
                        }
                    } // sync obj
                } catch (Throwable ex) {
                    Log.e(TAG, "Unable to create ErrorReportMsg.", ex);
                }
                
                // Runs after the lock is released; idx decides whether the report is kept for
                // retry.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mService);
                SharedPreferences.Editor editor = settings.edit();
                if (idx != errorLog.length()) {
                    // unable to send full report, store in case can get sent later
                    editor.putString("mob_sh_pref_error_log", errorLog);
                    editor.putString("mob_sh_pref_error_log_desc", description);
                } else {
                    editor.remove("mob_sh_pref_error_log");
                    editor.remove("mob_sh_pref_error_log_desc");
                }
                editor.commit();
            }

            String copyright() {return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";}
        });
    }

    /**
     * Writes directly on the calling thread rather than posting, so the frame is on the wire
     * before disconnect closes the socket. Does nothing when not connected.
     */
    protected void fireEndSession() {
        synchronized (mSynchronizationObject) {
            if (mConnected) {
                try {
                    EndSessionMsg msg = (EndSessionMsg)FactoryImpl.getInstance().createObject("7");
                    mSequenceNum++;
                    setCommonMsgFields(msg);
                    Log.i(TAG, "Outbound message: " + msg);
                    // The result is not checked: the connection is being closed anyway.
                    socketThread.sendSocketMsg(msg.getBytes(), msg.getMsgType());
                } catch (DeviceException ex) {
                    Log.e(TAG, "Unable to create EndSessionMsg.", ex);
                }              
            }
        }
    }

    /**
     * Sends or stores a quantity change. A tracked change is either stored as an offline row for
     * replay or, when sent, stored and recorded as the pending item. Replay calls it with
     * itemBeingProcessed false because sendNextOfflineItem already records the pending row.
     */
    protected void fireQtyChange(String qty, String seq, String itemCode,
            boolean itemBeingProcessed, boolean allowInQueue) {
        try {
            synchronized (mSynchronizationObject) {
                // Negated form of the shared link rule: non-queued sends need only a socket,
                // queued ones need the handshake.
                if (!(!allowInQueue && mConnected) && !(allowInQueue && meHandshakeComplete)) {
                    // keep the change as an offline operation
                    if(itemBeingProcessed){
                        storeOfflineOperation(itemCode,seq,qty,null,true);
                    }
                } else {
                    QtyChangeMsg msg = (QtyChangeMsg)FactoryImpl.getInstance().createObject("10");
                    mSequenceNum++;
                    setCommonMsgFields(msg);
                    msg.setQuantity(qty);
                    msg.setItemIdentifier(itemCode);
                    msg.setItemSeqNum(seq);

                    // The row is stored without being displayed; its id stays pending until
                    // sendNextOfflineItem sees the server ask for the next item.
                    if (itemBeingProcessed) {
                        if (mIdOfItemBeingProcessed != -1) {
                            throw new DeviceException("mIdOfItemBeingProcessed not -1 in qty chg");
                        }
                        mIdOfItemBeingProcessed = storeOfflineOperation(itemCode, seq, qty, null, false);
                    }

                    Log.i(TAG, "Outbound message: " + msg);
                    sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to create QtyChangeMsg", ex);
        }    

    }

    /**
     * offlineBehavior marks entries that must survive a drop: tracked items entered outside the
     * price-check, user-id, password and printer-info prompts. With a link, the data is
     * XML-escaped, flagged secure at the password prompt and sent. At customer prompts the data
     * becomes the pending loyalty number; otherwise a tracked item is stored and its row id kept
     * pending. Without a link, tracked items are stored and shown as offline.
     */
    protected void fireScanOrTextEvent(String symbology, String data, String weight, String quantity,
            boolean itemBeingProcessed, boolean ignoreLoyaltyInfo, boolean allowInQueue) {
        // first, see if we need to maintain this like an offline item
        boolean offlineBehavior = itemBeingProcessed && !"readyToCheckItemPrice".equals(displayState) && !"readyForUserID".equals(displayState) 
                                    && !"readyForPW".equals(displayState) && !"readyForWiFiPrinterInfo".equals(displayState);
        // scan event if a symbology is given, text event otherwise
        String msgType = symbology != null ? "4" : "8";
        try {
            synchronized (mSynchronizationObject) {
                // User input (allowInQueue true) waits for the handshake. Replay and automatic
                // answers pass false and need only an open socket, since they run during the
                // handshake.
                if ((!allowInQueue && mConnected) || (allowInQueue && meHandshakeComplete)) { // handshake complete
                    MobileMsg msg = (MobileMsg)FactoryImpl.getInstance().createObject(msgType);
                    mSequenceNum++;
                    setCommonMsgFields(msg);
                    // Escaping happens before the data is placed in the XML body and before it is
                    // kept as a loyalty number.
                    String escapedData = MobileUtilCommon.getInstance().getValidXMLString(data);
                    if (symbology != null) {
                        ((ScanEventMsg)msg).setScannedData(escapedData);
                        if ("readyForPW".equals(displayState)) {
                            ((ScanEventMsg)msg).setResponseSecure(true);
                        }
                        ((ScanEventMsg)msg).setScannedSymbology(symbology);
                        ((ScanEventMsg)msg).setScanSource("1");
                        if (weight != null) ((ScanEventMsg)msg).setInWeight(weight);
                        if (quantity != null) ((ScanEventMsg)msg).setInQuantity(quantity);
                    } else {
                        ((TextEventMsg)msg).setText(escapedData);
                        if ("readyForPW".equals(displayState)) {
                            ((TextEventMsg)msg).setResponseSecure(true);
                        }                        
                        if (weight != null) ((TextEventMsg)msg).setInWeight(weight);
                        if (quantity != null) ((TextEventMsg)msg).setInQuantity(quantity);
                    }
                    // At a customer prompt the input is the loyalty number, kept until the server
                    // accepts it, unless a stored id is being resent (ignoreLoyaltyInfo).
                    // displayState is cleared so the next scan is treated normally.
                    if ("readyForCustomer".equals(displayState) || "invalidCustomer".equals(displayState)) {
                        if (!ignoreLoyaltyInfo) {
                            loyaltyInfo = new LoyaltyInfo(escapedData, symbology);
                        }
                        displayState = null;
                    } else if (offlineBehavior) {
                        // Only one item may await a reply. A second one raises a DeviceException
                        // before sending; it is caught below and logged, so that entry is neither
                        // sent nor stored.
                        if (mIdOfItemBeingProcessed != -1) {
                            throw new DeviceException("mIdOfItemBeingProcessed=" + mIdOfItemBeingProcessed + " not -1");
                        }
                        mIdOfItemBeingProcessed = storeOfflineOperation(escapedData, symbology, false);
                    }
                    Log.i(TAG, "Outbound message: " + msg);
                    sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());
                } else {
                    // No link: tracked items are stored with displayItem true so clients show an
                    // offline line right away.
                    if (offlineBehavior) {
                        storeOfflineOperation(data, symbology, true);
                    }
                }
            }
        } catch (DeviceException ex) {
            Log.e(TAG, "Unable to create " + (symbology != null ? "ScanEventMsg" : "TextEventMsg"), ex);
        }
    }    

    /**
     * Buttons 11, 12, 13, 14 and 15 carry msgId as a notification id, and all but 13 use frame
     * type 10. Button 3 carries msgId as the item sequence. Button 10 at the price-check prompt
     * clears that state. Offline, 11, 12 and 15 are dropped silently, VOID_TXN gets message 123,
     * and other buttons get an offline text as message 119.
     */
    protected void fireButtonPress(String button, String msgId, boolean allowInQueue) {
        try {
            synchronized (mSynchronizationObject) {
                if ((allowInQueue == false && mConnected) || (allowInQueue && this.meHandshakeComplete)) {                
                    ButtonPressedEventMsg msg = (ButtonPressedEventMsg)FactoryImpl.getInstance().createObject("3");
                    mSequenceNum++;
                    setCommonMsgFields(msg);
                    msg.setButtonPressed(button);
                    // After a frame-20 message from the server, presses go out as frame 30; the
                    // notification buttons below override this again.
                    if (msgFrameType.equals("20")) {
                        msg.setFrameType("30");
                    }
                    // Notification responses: the message id names the notification being
                    // answered.
                    if(button.equalsIgnoreCase("12")
                        || button.equalsIgnoreCase("11")
                        || button.equalsIgnoreCase("15")
                        || button.equalsIgnoreCase("13")
                        || button.equalsIgnoreCase("14")) {
                        if (!button.equalsIgnoreCase("13")) {// 13 keeps its frame type
                            msg.setFrameType("10");
                        }
                        if(msgId!=null){
                            msg.setNotificationMsgID(msgId);
                        }
                    }
                    if (button.equalsIgnoreCase("3") && msgId != null) {
                        // remove operation, pass item key
                        msg.setItemSequenceNum(msgId);
                    }
                    if ("readyToCheckItemPrice".equals(displayState) && button.equals("10")) {
                        displayState = null;
                    }
                    Log.i(TAG, "Outbound message: " + msg);
                    sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());              
               } else {
                   // These three notification buttons have nothing useful to say offline, so no
                   // text is shown for them.
                   if(!(button.equalsIgnoreCase("12")
                       || button.equalsIgnoreCase("15")
                       || button.equalsIgnoreCase("11"))
                      ) {
                       Log.i(TAG, "Button press when offline....button=" + button);
                       if("vTxn".equals(msgId)){
                           // view transaction while offline; just tell the clients
                           mService.sendToClients(Message.obtain(null, 123));
                       }else{                   
                           String[] text = {"ERROR_TEXT:" + (true == button.equalsIgnoreCase("13")? // add request
                                    myGetString(GlobalState.getResId(mService, "string", "mob_sh_offline_alert_item_add")):
                                        (true == button.equalsIgnoreCase("4")?// price check alert
                                                myGetString(GlobalState.getResId(mService, "string", "mob_sh_offline_price_check")):
                                                    true == button.equalsIgnoreCase("3")?// remove item
                                                            myGetString(GlobalState.getResId(mService, "string", "mob_sh_offline_remove")):
                                                                myGetString(GlobalState.getResId(mService, "string", "mob_sh_offline_operation_invalid"))))
                            };
                           mService.sendToClients(buildMessage(119, text));
                       }
                   }               
               }
            }
        } catch (DeviceException ex) {
            Log.e(TAG, "Unable to create ButtonPressedEventMsgImpl", ex);
        }
    }
    
    /**
     * A stored transaction counts as active while the time disconnected is below the sum of the
     * two inactivity timeouts. Example: timeouts 300000 and 600000 ms, away 700000 ms: active;
     * away 950000 ms: expired and logged.
     */
    protected boolean isTransactionActive() {
        boolean active = false;
        if (inTransaction) {
            // No recorded disconnect counts as 0 ms away, avoiding the epoch-sized value
            // getDisconnectTimeMsecs would give.
            long msecsDisconnected = (mTimeOfLastDisconnect == 0) ? 0 : getDisconnectTimeMsecs();
            long sumInactivityTimers = mAppProperties.getInactivityTimeoutMsecs() + mAppProperties.getInactivityEndTimeoutMsecs();
            if (sumInactivityTimers > msecsDisconnected) {
                active = true;
            } else {
                Log.i(TAG, "Txn expired, SumInactivityTimers=" + sumInactivityTimers + " msecsDisconnected=" + msecsDisconnected);
            }
        }
        return active;
    }
    
    public boolean isConnectedToME() {
        return mConnected;
    }
    
    /**
     * Starts or restarts the handshake. It resets the sequence to 0 and reports versions, serial
     * and accepted terms. For a still-active transaction it adds the stored session id and the
     * newest item and notification markers so the server can resume; otherwise the stored session
     * id is deleted. It goes through sendMessage, so nothing is sent while disconnected.
     */
    protected void fireDeviceStatus() {
        try {
            synchronized (mSynchronizationObject) {
                DeviceStatusMsg msg = (DeviceStatusMsg)FactoryImpl.getInstance().createObject("2");
                // Resetting here lets processIncomingMsg recognise the server's first sequenced
                // reply by mSequenceNum being 0.
                mSequenceNum = 0;
                setCommonMsgFields(msg);
                msg.setDeviceActive(true);
                msg.setMeVersion(mAppProperties.getMeVersion());
                msg.setRetailerId(mAppProperties.getRetailerId());
                
                msg.setPhoneAppVersion(Version.getVersionForDeviceStatusMsg(mService));
                if (Build.SERIAL != null) {
                    msg.setSerialNumber(Build.SERIAL);
                }
                
                if (mAppProperties.getTermsVersionAccepted() != null) {
                    msg.setTermsVersion(mAppProperties.getTermsVersionAccepted());
                }
                
                // if a transaction is still active, resume its session; otherwise drop the stored session id
                if (isTransactionActive()) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mService);
                    posSessionID = settings.getString("mob_sh_pref_session_id", null);
                    if (posSessionID != null) {
                        msg.setSessionID(posSessionID);
                    }
                    // These tell the server the newest item sequence and notification ids this
                    // device already holds, so it need not resend them.
                    msg.setLastItemSequenceReceived(getLastSoldItemSequence());
                    msg.setLastTransactionNotificationIDReceived(getLastTransactionNotificationMasterKey());
                    msg.setLastItemNotificationIDReceived(getLastItemNotificationIdentifier());
                } else {
                    // An expired transaction must not be resumed, so its session id is dropped
                    // before the status goes out.
                    deletePOSSessionID();
                }
                Log.i(TAG, "Outbound message: " + msg);
                sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to create DeviceStatusMsg.", ex);
        }   
    }

    /**
     * Sends a reply built elsewhere (processCallbackRequest stores one in GlobalState) with the
     * next sequence number and frame 30.
     */
    protected void fireCallbackEvent(CallbackPOSBCReplyMsg msg) {
        try {
            synchronized (mSynchronizationObject) {
                mSequenceNum++;
                setCommonMsgFields(msg);
                msg.setFrameType("30");
                Log.i(TAG, "Outbound message: " + msg);
                sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to send Callback message.", ex);
        }   
    }

    /**
     * Stores an item add in the local items table.
     * @return the row id of the stored item
     */
    protected int storeOfflineOperation(String itemCode, String symbology, boolean displayItem) {
        // Item-add form: sequence "0" marks an add rather than a quantity change, and the quantity
        // is empty.
        return storeOfflineOperation(itemCode, "0", "", symbology, displayItem);
    }
    

    /**
     * Inserts an offline row whose description is the localized offline label plus the item code.
     * Price text is the configured disconnect item info for adds, or a quantity-change label
     * otherwise. Returns the new row id.
     */
    protected int storeOfflineOperation(String itemCode, String seq, String qty, String symbology, boolean displayItem) {
        int id = -1;        
        String desc = myGetString(GlobalState.getResId(mService, "string", "mob_sh_item_offline_description")) + " " + itemCode;
        String priceForDisplay;
        if ("0".equals(seq)) {
            // item add, not qty chg
            priceForDisplay = mAppProperties.getDisconnectItemInfo();
        } else {
            priceForDisplay = myGetString(GlobalState.getResId(mService, "string", "mob_sh_item_offline_qty_chg")); 
        }
        ContentValues values = new ContentValues();
        // seq must be a decimal number; any other text throws NumberFormatException before the
        // insert.
        values.put("itemSequence", Integer.parseInt(seq));
        values.put("requestItemCode", itemCode);
        values.put("offline", 1);
        values.put("description", desc);
        values.put("price", priceForDisplay);
        values.put("symbology", symbology);
        values.put("quantity", qty);        
        values.put("qtychg", 0);
        Log.i(TAG, "Adding offline item to database, itemCode=" + itemCode + " symbology=" + symbology);
        Uri dbUri = mService.getContentResolver().insert(dbColumnDefs.getItemsTable().CONTENT_URI, values);
        if (displayItem) {
            displayOfflineItemToUser(itemCode, true);
        }

        // The provider returns the new row's URI and its last segment is the row id, e.g.
        // .../items/42 gives 42.
        id = Integer.valueOf(dbUri.getLastPathSegment());// row id of the inserted item

        return id;
    }
    
    /**
     * Sends message 108 with the offline item as key:value pairs, sequence 0 and OFFLINE:true.
     * With beepOnItemCode it also sends message 107 without data.
     */
    protected void displayOfflineItemToUser(String itemCode, boolean beepOnItemCode) {
        // send the offline item info to the clients
        String desc = myGetString(GlobalState.getResId(mService, "string", "mob_sh_item_offline_description")) + " " + itemCode;
        String price = mAppProperties.getDisconnectItemInfo();
        String seq = "0";        
            
        String text[] = new String[5];
        text[0] = "ITEMCODE:" + itemCode;
        text[1] = "DESC:" + desc;
        text[2] = "PRICE:" + price;
        text[3] = "ITEMSEQ:" + String.valueOf(seq);
        text[4] = "OFFLINE:" + "true";
        Log.i(TAG, "Sending offline item info to activity, " + text[0] + "," + text[1] + "," + text[2] + "," + text[3]);
        // Uses the same key names as handleItemEntryResponse, so clients show offline and
        // confirmed items alike.
        mService.sendToClients(buildMessage(108, text));

        if (beepOnItemCode) {
            mService.sendToClients(Message.obtain(null, 107));
        }
    }
    

    // returns the row id of the oldest offline item, or -1 if there is none
    protected int getIdOfOldestOfflineItem(String itemCode) {
        // Returns the lowest _id among offline rows, or -1 when there are none. itemCode appears
        // only in the log line, so the oldest offline row is returned whatever its code.
        int idOfOldestItem = -1;
        String selection = "offline=?";
        String sortOrder = "_id" + " ASC";
        String[] selectionArgs = { "1"};        
        String []projection = new String[]{"_id","requestItemCode"};
        Cursor cursor = null;
        try{
            cursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if(cursor.getCount() > 0){
                //if we have a value move to first
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                   idOfOldestItem = cursor.getInt(cursor.getColumnIndex("_id")); 
                   String dbItemCode = cursor.getString(cursor.getColumnIndex("requestItemCode"));
                   Log.i(TAG,"getIdOfOldestOfflineItem() databaseItemcode=" + dbItemCode + " itemCode=" + itemCode + " total items=" + cursor.getCount());                   
                }
            }
        }finally{
            if(cursor != null){
                cursor.close();            
            }
        }
        return idOfOldestItem;
    }
    
    /**
     * True if the items table has any row, online or offline. A query error is logged and gives
     * false.
     */
    public boolean doItemsExist() {
        Cursor cursor = null;
        boolean itemsExist = false;
        
        try {
                String[] projection = new String[] { "_id" };
            cursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, null, null, null);
                if (cursor.getCount() > 0)
                    itemsExist = true;
        } catch (Throwable e) {
            Log.e(TAG, "ERROR determining whether items exist.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return itemsExist;
    }

    /**
     * Newest offline row's request code, or null. processDisconnect shows it again after a drop.
     */
    protected String getItemCodeOfLastOfflineItem() {
        String lastOfflineItemCode = null;        
        String selection = "offline=?";
        String sortOrder = "_id" + " DESC";
        String[] selectionArgs = { "1"};        
        String[] projection = new String[]{"requestItemCode"};
        Cursor cursor = null;
        try{
            cursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            if(cursor.getCount() > 0){
                //if we have a value move to first
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    lastOfflineItemCode = cursor.getString(cursor.getColumnIndex("requestItemCode"));
                }
            }
        }finally{
            if(cursor != null){
                cursor.close();            
            }
        }
        return lastOfflineItemCode;
    }

    /** Find the item sequence of the newest non-offline item in the mobile DB */
    protected String getLastSoldItemSequence()
    {
        // Item sequence of the newest online row (offline=0) as text. "0" when there is none or
        // the query fails.
        String[] projection = { "itemSequence" };

        Cursor cursor = null;
        int returnvalue = 0;
        try
        {
            String[] selectionArgs = { "0" };
            cursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, "offline=?", selectionArgs, "_id DESC");
            if( cursor.getCount() > 0 )
            {
                cursor.moveToFirst();
                returnvalue = cursor.getInt(cursor.getColumnIndex( "itemSequence" ));
            }
        }
        catch (Throwable e)
        {/** @TMSVersionDoNotTranslate */
            Log.e(TAG, "getMostRecentItemDatabaseId() = " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return String.valueOf(returnvalue);
    }

    /**
     * Find the notification master key of the most recent alert whose
     * category is not 2
     *
     * @return master key of the most recent alert
     */
    protected String getLastTransactionNotificationMasterKey()
    {
        // Master key of the newest alert, by rowid, in any category except 2; null when none or on
        // error.
        String[] projection = { "number" };

        String returnvalue = null;
        Cursor cursor = null;
        try
        {
            String selection = "category<>?";
            String[] selectionArgs = { "2" };
            cursor = mService.getContentResolver().query(dbColumnDefs.getAlertsTable().CONTENT_URI, projection, selection, selectionArgs, "rowid DESC");
            if( cursor.getCount() > 0 )
            {
                cursor.moveToFirst();
                returnvalue = cursor.getString(cursor.getColumnIndex( "number" ));
            }
        }
        catch (Throwable e)
        {/** @TMSVersionDoNotTranslate */
            Log.e(TAG, "getLastTransactionNotificationMasterKey() = " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return returnvalue;
    }

    /**
     * Find the item notification identifier of the most recent item alert
     * mapping on the mobile device
     *
     * @return notification identifier of the most recent item
     */
    protected String getLastItemNotificationIdentifier()
    {
        // Builds the id from the newest mapping row's master key, item code and sequence with
        // NotificationPayloadImpl.generateItemNotificationID. Null when the table is empty or the
        // query fails.
        String[] projection = { "number", "responseItemCode",
                "itemSequence" };

        String returnvalue = null;
        Cursor cursor = null;
        try
        {
            String selection = null;
            String[] selectionArgs = null;
            cursor = mService.getContentResolver().query(dbColumnDefs.getItemAlertsMappingTable().CONTENT_URI,
                projection, selection, selectionArgs, "rowid DESC");
            if( cursor.getCount() > 0 )
            {
                cursor.moveToFirst();
                String masterKey = cursor.getString(cursor.getColumnIndex("number"));
                String itemcode = cursor.getString(cursor.getColumnIndex("responseItemCode"));
                String itemDbId = String.valueOf(cursor.getInt(cursor.getColumnIndex("itemSequence")));
                returnvalue = NotificationPayloadImpl.generateItemNotificationID(masterKey, itemcode, itemDbId);
            }
        }
        catch (Throwable e)
        {/** @TMSVersionDoNotTranslate */
            Log.e(TAG, "getLastTransactionNotificationMasterKey() = " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return returnvalue;
    }

    /**
     * Deletes by _id and returns the number of rows removed; 0 when none matched or the delete
     * threw.
     */
    protected int deleteItemFromDatabase(int mDatabaseId)
    {
        int deleteResults = 0;
        try
        {
            String[] selectionArgs = { String.valueOf(mDatabaseId) };
            deleteResults = mService.getContentResolver().delete( dbColumnDefs.getItemsTable().CONTENT_URI,
                                                                  "_id=?",
                                                                  selectionArgs );
        }
        catch (Throwable ex)
        {/** @TMSVersionDoNotTranslate */
            Log.e(TAG, "deleteItemFromDatabase(), databaseId=" + mDatabaseId, ex);
        }
        return deleteResults;
    }

    /**
     * Check if the item already exists with same item sequence
     *
     * @param itemSequence
     *            Item sequence of the line item
     *
     * @return Database id of the item if exists otherwise -1
     */
    protected int doesItemExist(String itemSequence)
    {
        // Only online rows (offline=0) match, and the newest _id wins. Query exceptions are not
        // caught here.
        Cursor cursor = null;
        try
        {
            String[] selectionArgs = { itemSequence, "0" };
            String[] projection = { "_id" };
            cursor = mService.getContentResolver().query(
                    dbColumnDefs.getItemsTable().CONTENT_URI,
                    projection,
                    "itemSequence=? AND "
                    + "offline=?", selectionArgs,
                    "_id DESC");
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    return cursor.getInt(cursor.getColumnIndex("_id"));
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Map the input format to mobile server format code
     *
     * @param format
     *            barcode format name
     * @return mobileserver code for the format
     */
    public static String mapFormat( String format )
    {
        // UPC_A is matched case-sensitively while every other name ignores case. KEYED shares code
        // "1" with UPC_A. Null or unknown names give "0" and a log line. Examples: "ean_13" gives
        // "9", "upc_a" gives "0".
        String returnvalue = null;
        if (format != null)
        {
            // / @TMSVersionDoNotTranslate
            if (format.equals("UPC_A"))
            {
                returnvalue = "1";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("UPC_E"))
            {
                returnvalue = "2";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("UPC_D1"))
            {
                returnvalue = "3";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("UPC_D2"))
            {
                returnvalue = "4";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("UPC_D3"))
            {
                returnvalue = "5";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("UPC_D4"))
            {
                returnvalue = "6";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("UPC_D5"))
            {
                returnvalue = "7";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("EAN_8"))
            {
                returnvalue = "8";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("EAN_13"))
            {
                returnvalue = "9";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("INT_2_OF_5"))
            {
                returnvalue = "10";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("Code_39"))
            {
                returnvalue = "11";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("Code_128"))
            {
                returnvalue = "12";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("PDF417"))
            {
                returnvalue = "13";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("RSS_14"))
            {
                returnvalue = "14";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("EAN_128"))
            {
                returnvalue = "15";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("KEYED"))
            {
                returnvalue = "1";
            }
            // / @TMSVersionDoNotTranslate
            else if (format.equalsIgnoreCase("QR_CODE"))
            {
                returnvalue = "16";
            }
        }

        if (returnvalue == null)
        {/** @TMSVersionDoNotTranslate */
            Log.i(TAG, "ERROR: Unrecognized barcode input format=" + format);
            returnvalue = "0";
        }
        return returnvalue;
    }

    /**
     * Send a socket message to the mobile phone via a separate thread
     *
     * @param mobileMsgType
     *            corresponds to MobileServer codes for message types
     * @param mobileMsgBytes
     *            optional byte array containing mobile server info.
     * @param mobileMsgText
     *            text message about what message is about, for output to log
     */
    public void sendMessage(final String mobileMsgType, final byte[] mobileMsgBytes, final String mobileMsgText)
    {
        // Drops the frame when not connected. The write itself runs later on the looper thread.
        // mobileMsgType is the frame type: for frame 20, a frame longer than the header starts the
        // response timer and a header-only frame is a heartbeat. Frames 10 and 30 start no timer.
        if (!mConnected)
        {
                Log.i(TAG, "Skipping sendMessage send due to being offline");
        }
        else
        {
            /**
             * Note here that there is a breach of encapsulation to be more
             * efficient, since the actual Connection class already has
             * Connection specific stuff. So for now, in this method will check
             * for Heartbeat message type and set locl lastmsg send time.
             */
            if ("20".equals(mobileMsgType))
            {
                // Example: a header-only heartbeat sets msecLastHbSent, while a data frame of type
                // 20 sets msecLastMsgSent; both are measured by getReadWaitTimeMsecs.
                long currTime =  new Date().getTime();
                if (mobileMsgBytes.length > MobileMsg.MOBILE_MSG_TCPIP_HEADER_LENGTH)
                {
                    msecLastMsgSent = currTime;
                }
                else
                {
                    msecLastHbSent = currTime;
                }

            }

            // Every send, heartbeat included, postpones the next heartbeat by one interval.
            lastMsgSentTime =  new Date().getTime();

            Log.i(TAG, "Sending msg to Handler for output to ME");
            // socketThread is read when the Runnable runs, not when it is posted; sendSocketMsg
            // returns false if the link dropped in between.
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    socketThread.sendSocketMsg(mobileMsgBytes, mobileMsgText);
                }

                String copyright()
                {
                    return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; /** @TMSVersionDoNotTranslate */
                }
            });
        }
    }

    /**
     * Build a message out of key: value pairs
     *
     * @param messageCode
     *            type of message to be built out of the values
     * @param keyValuePairs
     *            one or more strings in keyName:keyValue format
     * @return a message useable by sendMessage to internal apps.
     */
    public Message buildMessage( int messageCode, String keyValuePairs[] )
    {
        // Each pair is split at its first colon, so values may contain colons: "ERROR_TEXT:a:b"
        // stores a:b. Pairs without a colon are logged and skipped, and a repeated key overwrites
        // the earlier value. No Bundle is attached for null or empty input.
        Message message = Message.obtain(null, messageCode);
        if (keyValuePairs != null && keyValuePairs.length > 0)
        {
            Bundle msgBundle = new Bundle();
            for (String pair : keyValuePairs)
            {
                String[] tokens = new String[2];
                int colonPosition = pair.indexOf(':');
                if (colonPosition == -1)
                {
                    Log.e(TAG, "ERROR: Colon not found in message"); /** @TMSVersionDoNotTranslate */
                }
                else
                {
                    tokens[0] = pair.substring(0, colonPosition);
                    tokens[1] = pair.substring(colonPosition + 1);
                    msgBundle.putString(tokens[0], tokens[1]);
                }
            }
            message.setData(msgBundle);
        }
        return message;
    }

    /**
     * Guards log lines whose string building would be wasted when info logging is off.
     */
    protected boolean isInfoEnabled()
    {
        return (Log.isLoggable(TAG, Log.INFO));
    }

    static String copyright()
    {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n"; /** @TMSVersionDoNotTranslate */
    }

    /**
     * @TMSVersionDoNotTranslate Class generate Wifi configuration from Security information. The Security
     *                           Information provided in the QR barcode is a series of
     *                           hex digits that start with a code indicating the
     *                           version, encoded string, encrypted information.<br/>
     *                           The encoded string contains a timestamp for
     *                           expiration, the SSID, the Security Method and a
     *                           key.
     */
    public class WiFiSecurityInfo
    {
        /**
         * Holds Wi-Fi settings from decrypted stored QR data or from plain values, builds the
         * WifiConfiguration that connectPhoneToWifi adds, and reports expiry.
         */
        protected final String AES_STRING            = "AES";

        /**
         * Method names are compared ignoring case in generateWifiConfig.
         */
        public static final String NO_KEY_MGMT = "NONE";

        public static final String WEP_KEY_MGMT = "WEP";

        public static final String WPA2_KEY_MGMT = "WPA2";

        /**
         * The only accepted four-character prefix of stored security info; its length also fixes
         * where the key hex starts.
         */
        private static final String moduleVersion = "0001";

        /**
         * Expiry timestamp (YYYYMMDDHHMMSS) of the security information.
         */
        private String             mExpiryDateTime;
        private String             mSSID;
        private String             mSecurityMethod;
        private WifiConfiguration    mWifiConfiguration;

        /**
         * The key material is specified as 64 hex digits, followed by 32 hex
         * digits for the IVSpec. The hex digits are converted into byte array
         * by converting pairs of hex digits into the corresponding byte value
         * result - that is, "0A1B2C" would result in 0x0A, 0x1B, 0x2C.
         */
        protected WiFiSecurityInfo()
        {
            // Without stored info all fields stay null, so isSecurityInfoExpired returns true and
            // the caller prompts for new data.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mService);
            String prefSecurityInfo = sharedPreferences.getString("mob_sh_pref_wifi_security_info", null);
            /** @TMSVersionDoNotTranslate */
            Log.i(TAG, "prefSecurityInfo = null");
            if (prefSecurityInfo != null)
            {
                try
                {
                    // Layout: four-character version, 64 hex characters, 32 hex characters, then
                    // the ciphertext in hex. Anything shorter than 4 + 64 + 32 = 100 characters is
                    // rejected.
                    if (prefSecurityInfo.length() < moduleVersion.length())
                    {
                        throw new InvalidParameterException("Info. length too small to contain version, length = " // / @TMSVersionDoNotTranslate
                                + prefSecurityInfo.length()); // / @TMSVersionDoNotTranslate
                    }
                    String version = prefSecurityInfo.substring(0, moduleVersion.length());
                    if (!moduleVersion.equals(version))
                    {
                        throw new InvalidParameterException("Invalid version (" + version + "), expecting (" + // / @TMSVersionDoNotTranslate
                                moduleVersion + ")"); // / @TMSVersionDoNotTranslate
                    }
                    // 100 characters minimum for the fixed parts; the ciphertext follows.
                    int expectedSize = moduleVersion.length() + 64 + 32;
                    if (prefSecurityInfo.length() < expectedSize)
                    {
                        throw new InvalidParameterException("Info. length too small to contain version, length = " + // / @TMSVersionDoNotTranslate
                                prefSecurityInfo.length() + " expected " + expectedSize); // / @TMSVersionDoNotTranslate
                    }
                    int startIV = moduleVersion.length();
                    int startEncrypted = startIV + 64;
                    int startOfTimestamp = startEncrypted + 32;

                    // The first 64 hex characters become 32 bytes from which the key is derived,
                    // and the next 32 become the 16-byte IV.
                    byte[] encryptedKey = stringToHex(prefSecurityInfo.substring(startIV, startEncrypted));
                    byte[] enctypedIV = stringToHex(prefSecurityInfo.substring(startEncrypted, startOfTimestamp));

                    IvParameterSpec ivspec = new IvParameterSpec(enctypedIV, 0, enctypedIV.length);
                    byte[] encoded = stringToHex(prefSecurityInfo.substring(startOfTimestamp));

                    // CBC with PKCS5 padding: doFinal fails on wrong key, IV or padding, which the
                    // catch turns into a null expiry.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // / @TMSVersionDoNotTranslate

                    /* Symmetric Key Generator */

                    final int AES_KEY_LEN = 16;
                    byte[] aesKey = new byte[AES_KEY_LEN];
                    // Each of the 16 key bytes is the block byte five places further on, minus its
                    // index. Example: block byte 0x30 at offset 7 (i = 2) gives key byte 0x2E.
                    for (int i = 0; i < aesKey.length; ++i)
                    {
                        aesKey[i] = (byte) ((encryptedKey[i + 5] - i));
                    }

                    SecretKeySpec key = new SecretKeySpec(aesKey, 0, aesKey.length, AES_STRING);

                    cipher.init(Cipher.DECRYPT_MODE, key, ivspec);

                    // The plaintext is read as US-ASCII and split on '~' into at most four trimmed
                    // fields: timestamp, SSID, security method and key. Extra fields are logged
                    // and ignored.
                    byte[] original = cipher.doFinal(encoded, 0, encoded.length);
                    String[] decodedElements = new String[4];
                    String delimit = "~"; // / @TMSVersionDoNotTranslate
                    // StringTokenizer skips empty tokens, so two adjacent '~' produce no empty
                    // field and later fields move up.
                    StringTokenizer tokenizer = new StringTokenizer(new String(original, "US-ASCII"), delimit); // / @TMSVersionDoNotTranslate
                    int index = 0;
                    while (tokenizer.hasMoreElements())
                    {
                        // Stops at four fields; the rest of the plaintext is ignored.
                        if (index == decodedElements.length)
                        {
                            Log.e(TAG, "ERROR: More than " + decodedElements.length + " elements in security info."); // / @TMSVersionDoNotTranslate
                            break;
                        }
                        decodedElements[index] = (String) tokenizer.nextElement();
                        if (decodedElements[index] == null)
                        {
                            throw new NullPointerException("ERROR: Security data field " + index + " is null"); // / @TMSVersionDoNotTranslate
                        }
                        decodedElements[index] = decodedElements[index].trim();
                        index++;
                    }
                    // A timestamp of at least 14 characters not starting with 0000 is the expiry.
                    // Otherwise the stored QR start time is used, which was saved 30 minutes ahead
                    // of the last save.
                    if (decodedElements[0].length() >= "YYYYMMDDHHMMSS".length() && // / @TMSVersionDoNotTranslate
                            !"0000".equals(decodedElements[0].substring(0, 4))) // / @TMSVersionDoNotTranslate
                    // If the timestamp doesn't start with "0000" then use it as the expiry
                    {
                        mExpiryDateTime = decodedElements[0];
                    }
                    else
                    {
                        // May be null if never saved, which counts as expired.
                        mExpiryDateTime = sharedPreferences.getString("mob_sh_pref_wifi_qr_start_time", null);
                        Log.i(TAG, "QR Barcode Expiry Date = " + decodedElements[0]); // / @TMSVersionDoNotTranslate
                    }
                    Log.i(TAG, "Using Expiry Date = " + decodedElements[0]); // / @TMSVersionDoNotTranslate
                    mSSID = decodedElements[1];
                    mSecurityMethod = decodedElements[2];
                    generateWifiConfig(decodedElements[3]);
                }
                catch (Throwable thr)
                {
                    // Any failure leaves the expiry null, so the info is treated as expired and
                    // the user is prompted.
                    mExpiryDateTime = null;
                    Log.e(TAG, "Error processing security info.", thr); // / @TMSVersionDoNotTranslate
                }
            }
        }

        /**
         * Create Security Info from given Key String
         *
         * @param ssid
         *            Service Set ID for connecting
         * @param securityMethod
         *            Security Method for wifi
         * @param securityKey
         *            security key for the wifi network
         */
        protected WiFiSecurityInfo(String ssid, String securityMethod, String securityKey)
        {
            // Values from AppProperties. The expiry is set 30 minutes ahead, so this info is never
            // found expired right after creation.
            mSSID = ssid;
            mSecurityMethod = securityMethod;
            mExpiryDateTime = MobileServerConnection.generateQRStartTimestamp();
            generateWifiConfig(securityKey);
        }

        /**
         * Generates WifiConfig from security information
         *
         * @param securityKey
         *            string security key
         */
        protected void generateWifiConfig( String securityKey )
        {
            // The platform expects the SSID in double quotes, e.g. Store becomes "Store". Priority
            // 40 is set, and status is enabled.
            mWifiConfiguration = new WifiConfiguration();
            mWifiConfiguration.SSID = '"' + mSSID + '"';
            mWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
            mWifiConfiguration.priority = 40;
            // Open and WEP networks use no key management; WEP adds its key settings below.
            if (NO_KEY_MGMT.equalsIgnoreCase(mSecurityMethod) || WEP_KEY_MGMT.equalsIgnoreCase(mSecurityMethod))
            {
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            // WEP key goes in slot 0 as given, with both 40- and 104-bit group ciphers and open or
            // shared authentication allowed.
            if (WEP_KEY_MGMT.equalsIgnoreCase(mSecurityMethod))
            {
                mWifiConfiguration.wepKeys[0] = securityKey;
                mWifiConfiguration.wepTxKeyIndex = 0;
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                mWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                mWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
            else if (WPA2_KEY_MGMT.equalsIgnoreCase(mSecurityMethod))
            {
                // WPA2 uses the key as a quoted passphrase with WPA-PSK over RSN, allowing TKIP
                // and CCMP. Any other method string leaves the configuration without key settings.
                mWifiConfiguration.preSharedKey = '"' + securityKey + '"';
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                mWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                mWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                mWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                mWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            }
        }

        /**
         * @return returns true if setup is expired; false if the expiry date
         *         cannot be parsed
         */
        protected boolean isSecurityInfoExpired()
        {
            // No expiry counts as expired; a parse failure counts as not expired, as the Javadoc
            // says.
            if (mExpiryDateTime == null)
            {
                Log.e(TAG, "mExpiryDateTime = null"); // / @TMSVersionDoNotTranslate
                return true;
            }
            try
            {
                Date expiryDate = convertStringToDate(mExpiryDateTime).getTime();
                // Expired means the expiry is not after now, so a timestamp equal to the current
                // second is already expired.
                boolean result = expiryDate.after(new Date());
                if (!result)
                {
                    Log.e(TAG, "Security info is expired as of " + expiryDate); // / @TMSVersionDoNotTranslate
                }
                return !result;
            }
            catch (Throwable thr)
            {
                Log.e(TAG, "ERROR parsing security info. expiration date", thr); // / @TMSVersionDoNotTranslate
                return false;
            }
        }

        protected WifiConfiguration getWifiConfiguration()
        {
            return mWifiConfiguration;
        }

        protected GregorianCalendar convertStringToDate( String expiryDate )
        {
            // Fields are cut from mExpiryDateTime at fixed positions: year 0-4, month 4-6 (minus
            // 1, since calendar months start at 0), day, hour, minute, and seconds from position
            // 12 to the end. Milliseconds keep the current value. Non-digits throw
            // NumberFormatException.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(GregorianCalendar.YEAR, Integer.parseInt(mExpiryDateTime.substring(0, 4))); // ex. 2009
            calendar.set(GregorianCalendar.MONTH, Integer.parseInt(mExpiryDateTime.substring(4, 6)) - 1); // ex. 3
            calendar.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(mExpiryDateTime.substring(6, 8)));

            calendar.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(mExpiryDateTime.substring(8, 10)));
            calendar.set(GregorianCalendar.MINUTE, Integer.parseInt(mExpiryDateTime.substring(10, 12)));
            calendar.set(GregorianCalendar.SECOND, Integer.parseInt(mExpiryDateTime.substring(12)));

            return calendar;
        }

        protected byte[] stringToHex( String mInputString ) throws NumberFormatException
        {
            // new byte buffer
            byte[] hexValues = new byte[mInputString.length() % 2 == 0?  mInputString.length()/2 : 1+ mInputString.length()/2];
            // Each pair of hex digits becomes one byte and an odd trailing digit its own byte.
            // Example: "0A1" gives 0x0A, 0x01. Non-hex text throws NumberFormatException.
            int bufindex = 0;
            for (int i = 0; i < mInputString.length(); i = i + 2, bufindex++)
            {
                int endIndex = Math.min(i + 2, mInputString.length());
                int value = Integer.parseInt(mInputString.substring(i, endIndex), 16);
                hexValues[bufindex] = (byte) value;
            }
            return hexValues;
        }

        public String getSSID()
        {
            return mSSID;
        }

        String copyright()
        {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; /** @TMSVersionDoNotTranslate */
        }
    }

	/**
	 * Owns one socket at a time. It reads framed messages, dispatches them, sends heartbeats when
	 * idle and, after a drop, loops reconnecting through ConnectRunnable until it is connected
	 * again or the connection is terminating.
	 */
	protected class SocketThread extends Thread {
		protected Socket aSocket;
		protected OutputStream out;
		protected InputStream in;
		private final String TAG = SocketThread.class.getSimpleName();

		public static final String STARTS_WITH_READY_FOR_NEXT_ITEM = "readyForNextItem.*";
		public static final String ENDS_WITH_QTY_FOR_ITEM = ".*QtyForItem";

		/**
		 * True until the first display payload after a (re)connect. That payload is checked for
		 * states left over from the previous connection.
		 */
		protected boolean firstMsg;
		/**
		 * True while offline rows are being replayed. Some prompts are then answered
		 * automatically, and a stored loyalty id is resent even for associates.
		 */
		protected boolean offlineItemSend;
		/**
		 * From the latest control payload; processDisplayPayload uses these to choose the keyboard
		 * and whether input is secure.
		 */
		protected String inputType;
		protected boolean inputSecure;

		/**
		 * Held by run() for its whole life, so disconnect can wait on it for the thread to finish.
		 */
		protected Object runningLock = new Object();
		protected WifiManager.WifiLock wifiLock;
		protected GlobalState globalState;

		/**
		 * init() runs in the constructor, so the connection counts as up before the thread starts
		 * reading.
		 */
		public SocketThread(Socket aSocket) throws IOException {
			super("SocketThread");
			this.aSocket = aSocket;
			Log.i(TAG, "Socket receive buffer size = "
					+ this.aSocket.getReceiveBufferSize());
			init();
			this.globalState = GlobalState.getInstance();
		}

		/**
		 * Under the lock, takes both streams, marks the link connected, re-arms firstMsg, clears
		 * the response and heartbeat timers and restarts the heartbeat clock. On failure the
		 * connection is closed and false is returned.
		 */
		protected boolean init() {
			boolean success;
			synchronized (mSynchronizationObject) {
				try {
					// Connected to server, so set it's output stream.

					out = aSocket.getOutputStream();
					in = aSocket.getInputStream();

					// Set connected.
					mConnected = true;

					firstMsg = true;

					msecLastMsgSent = msecLastHbSent = 0;
					lastMsgSentTime = (new Date()).getTime();

					success = true;
				} catch (Throwable te) {
					Log.e(TAG, "ERROR - init() of new socket", te);
					closeConnection();
					success = false;
				}
			}

			return success;
		}

		/**
		 * Holds runningLock and a Wi-Fi lock throughout. Each pass reads until the socket closes,
		 * then loops through reconnect attempts with backoff and warnings until a socket is
		 * initialised or the connection is terminating.
		 */
		public void run() {
			synchronized (runningLock) {
				boolean attemptReconnect = false;
				Log.i(TAG, "SocketThread running.");
				// Lock mode 3, not reference counted, so the one release at the end frees it
				// however often it was acquired.
				wifiLock = wifiMan.createWifiLock(3, TAG);
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();

				Log.i(TAG, "mTerminating: " + mTerminating);

				Date lastConnectAttemptUnFormattedTime = null;
				// Each pass is one connected period plus the reconnect that follows it.
				while (!mTerminating) {
					Log.d(TAG, "Calling socketReadLoop()");
					socketReadLoop();
					Log.d(TAG, "mTerminating2: " + mTerminating);

					// The pending id is forgotten but its row stays marked offline, so that item
					// is replayed after reconnecting instead of being deleted.
					if (!mTerminating) {
						msecLastMsgSent = msecLastHbSent = 0;
						synchronized (mSynchronizationObject) {
							mIdOfItemBeingProcessed = -1;
						}
						long connectWaitMsecs = 0;
						// If the last successful connect was less than one connect wait ago, a
						// full wait is slept before retrying, to avoid a tight connect-drop cycle.
						// Example: wait 5000, last connect 2000 ms ago: sleeps 5000, not 3000.
						if (lastConnectAttemptUnFormattedTime != null) {
							connectWaitMsecs = (new Date()).getTime()
									- lastConnectAttemptUnFormattedTime
											.getTime();

							if (connectWaitMsecs < mAppProperties
									.getConnectWaitMsecs()) {
								try {
									Thread.sleep(mAppProperties
											.getConnectWaitMsecs());
								} catch (Throwable t2) {
									Log.e(TAG, "Reconnect sleep interrupted-2",
											t2);
								}
							}
						}

						// Reconnects pass true for both flags, but they only matter while
						// mNumberOfConnects is 0.
						ConnectRunnable connectRun = new ConnectRunnable(true,
								true);

						// Clear out last sent state
						lastMsgSentWasButtonScanText = false;

						// Records the outage start once; a later drop within the same outage keeps
						// the first time.
						storeDisconnectTime(false);
						int connectAttempts = 0;
						// Loops until a socket is initialised or the connection is terminating.
						while (!mTerminating) {
							connectAttempts++;
							long currentTimeMsecs = (new Date()).getTime();

							// Inactivity is measured from the last real message. A backwards clock
							// resets the base to now, so it counts 0.
							if (msecLastMobileMsgReceived == 0) {
								msecLastMobileMsgReceived = currentTimeMsecs;
							}

							long msecInactivity = currentTimeMsecs
									- msecLastMobileMsgReceived;
							if (msecInactivity < 0) {
								msecLastMobileMsgReceived = currentTimeMsecs;
								msecInactivity = 0;
							}

							// Shows the status screen and warnings, and says whether another
							// connect attempt should be made.
							attemptReconnect = processDisconnect(false, connectAttempts,
									connectWaitMsecs, msecInactivity);
							Log.d(TAG, "Attempt reconnect? " + attemptReconnect);
							if (attemptReconnect) {
								Log.i(TAG, "Number of connect attempts = "
										+ connectAttempts
										+ " seconds disconnected = "
										+ getDisconnectTimeMsecs() / 1000
										+ " seconds of inactivity = "
										+ msecInactivity / 1000);
								
								Log.d(TAG, "Attempting to connect to ME.  Attempts: "
										+ connectAttempts);
								
								aSocket = connectRun
										.connectToMobileEngine(connectAttempts);
								
							}

							if (mTerminating) {
								break; // out of inner while loop
							}
							// The first failure retries at once; later ones back off by
							// getConnectWaitTime.
							if (aSocket == null) {
								lastConnectSuccessful = false;
								if (connectAttempts > 1) {
									try {
										Thread.sleep(getConnectWaitTime(connectAttempts));
									} catch (Throwable t) {
										Log.e(TAG,
												"Reconnect sleep interrupted", t);
									}
								}
							} else {
								// Marks the moment for the quick-retry check at the top of the
								// next pass.
								lastConnectSuccessful = true;
								lastConnectAttemptUnFormattedTime = new Date();
								boolean ok = init();
								if (ok) {
									// reconnectStarted makes the coming ConfigurationMsg report
									// the reconnect. The DeviceStatusMsg restarts the handshake,
									// and clients get message 104.
									reconnectStarted = true;
									fireDeviceStatus();
									mService.sendToClients(Message.obtain(null,
											104));
									break; // out of inner while(!mTerminating)
											// loop
								}
							}
						}
					}
				} // end loop

				// Released only after the loop ends, so Wi-Fi stays awake through reconnect
				// attempts.
				wifiLock.release();
				Log.e(TAG, "SocketThread terminating.");
			}
		}

		/**
		 * Called with isStatus false, so it shows the status screen (120) and the last offline
		 * item, except in item-entry state 1 on a quick first retry. While there is no socket, the
		 * first warning fires once inactivity plus one connect wait exceeds the inactivity
		 * timeout, and the second once inactivity exceeds both timeouts. Returns true until both
		 * have been shown.
		 */
		public boolean processDisconnect(boolean isStatus, int connectAttempts,
				long connectWaitMsecs, long inactivityMsecs) {
			boolean connect = false;

			// Make sure current app state has been initialized
			if (!isStatus) {
				// In state 1 the status screen appears only after a second attempt, a quick retry
				// or a stuck progress dialog; any other state shows it at once.
				int curActivity = globalState.getItemEntryState();
				if ((curActivity == 1
						&& (1 < connectAttempts
								|| (connectWaitMsecs > 0 && connectWaitMsecs < mAppProperties
										.getConnectWaitMsecs()) || hasProgressDialogBeenDisplayedTooLong()))
						|| curActivity != 1) {
					// If in InitializeActivity, cause device
					// status display to appear.
					mService.sendToClients(Message.obtain(null, 120));

					String lastOfflineItemCode = getItemCodeOfLastOfflineItem();
					if (lastOfflineItemCode != null) {
						displayOfflineItemToUser(lastOfflineItemCode, true);
					}
				}
			}

			// Only used in the log line below.
			long msecsDisconnected = getDisconnectTimeMsecs();
			Log.d(TAG, "is aSocket null?" + (aSocket == null));
			if (aSocket == null) {
				// Example: timeouts 300000 and 600000, connect wait 5000: first warning after
				// 295000 ms of inactivity, second after 900000. The else keeps both from firing in
				// one call.
				if (!displayedFirstWarning
						&& mAppProperties.getInactivityTimeoutMsecs() < inactivityMsecs
								+ mAppProperties.getConnectWaitMsecs()) {
					Log.i(TAG, "First disconnected warning: "
							+ "attempts = "
							+ connectAttempts
							+ " seconds disconnected = "
							+ msecsDisconnected / 1000
							+ " seconds of inactivity = " + inactivityMsecs
							/ 1000);

					String msgText = myGetString(GlobalState.getResId(mService, "string",
							"mob_sh_connection_time_expiry"));
					String[] args = new String[] { "ERROR_TEXT:" + msgText,
							"SHOW_DIALOG:14",
							"STATE:3" };

					mService.sendToClients(buildMessage(107, args));
					displayedFirstWarning = true;
				} else if (!displayedSecondWarning
						&& mAppProperties.getInactivityTimeoutMsecs()
								+ mAppProperties
										.getInactivityEndTimeoutMsecs() < inactivityMsecs) {
					// The second warning ends the session locally: data is cleared and
					// sessionEnded set, so disconnect will not send EndSession and closeConnection
					// will not save a new QR time.
					doTransactionCleanup();
					sessionEnded = true;
					String msgText = myGetString(GlobalState.getResId(mService, "string",
							"mob_sh_max_disconnect_time_expiry"));
					String[] args = new String[] { "ERROR_TEXT:" + msgText,
							"SHOW_DIALOG:8" };

					mService.sendToClients(buildMessage(107, args));
					displayedSecondWarning = true;
				}
			}

			// After both warnings false is returned and the caller stops attempting to connect.
			if (!displayedFirstWarning || !displayedSecondWarning)
				connect = true;

			return connect;
		}

		/**
		 * Attempts 1 to 10 wait the base time, 11 to 20 five times it, and above 20 ten times it.
		 * Example with base 5000: attempt 15 waits 25000.
		 */
		public int getConnectWaitTime(int connectAttempts) {
			int connectWaitTime = mAppProperties.getConnectWaitMsecs();
			if (connectAttempts > 20) {
				connectWaitTime *= 10;
			} else if (connectAttempts > 10) {
				connectWaitTime *= 5;
			}

			return connectWaitTime;
		}

		/**
		 * Loop, reading from the socket until disconnect.
		 */
		protected void socketReadLoop() {
			// Reads until an exception, or until a progress dialog has been up too long. A read
			// timeout is the idle tick that may send a heartbeat. Any exception ends the loop,
			// including the response timeout thrown by getReadWaitTimeMsecs, and the socket is
			// closed on exit.
			try {
				while (!hasProgressDialogBeenDisplayedTooLong()) {
					try {
						int waitTimeMsecs = getReadWaitTimeMsecs();
						Log.i(TAG, "Waiting " + waitTimeMsecs
								+ " msec. for next read");

						// Wait at least one second
						if (waitTimeMsecs < 1000) {
							waitTimeMsecs = 1000;
						}

						// The timeout is recomputed before every read so it tracks both the
						// heartbeat schedule and any pending reply.
						aSocket.setSoTimeout(waitTimeMsecs);
						byte[] receivedMsg = readSocketMsg();

						// A zero-length body is the server's heartbeat reply, which clears the
						// pending heartbeat timer.
						boolean heartbeat = receivedMsg.length == 0;
						if (heartbeat) {
							// Heartbeat
							msecLastHbSent = 0;
							Log.i(TAG, "HeartBeat received");
						} else {
							// Keep track of the last time a message was
							// received.
							msecLastMobileMsgReceived = (new Date()).getTime();

							processIncomingMsg(receivedMsg);
						}
					} catch (SocketTimeoutException ste) {
						// Read timed out, send heartbeat if it is due
						sendHeartbeatIfTime();
					}
				}
				// We should not get here unless we are stuck
				Log.e(TAG, "Resetting progress dialog from socketReadLoop");
				// Reached only when the dialog timed out: the pending item's row is deleted and
				// the user sees an error before the exception forces a reconnect.
				resetStateWhenNoMsgReceived();
				String msgText = myGetString(GlobalState.getResId(mService, "string",
						"mob_sh_no_msg_from_me"));
				String[] args = new String[] { "ERROR_TEXT:" + msgText,
						"SHOW_DIALOG:5",
						"STATE:10" };

				mService.sendToClients(buildMessage(107, args));

				// Thrown so the shared catch and finally close the connection and return to run's
				// reconnect logic.
				throw new DeviceException("Progress dialog displayed too long");
			} catch (Exception e) {
				Log.e(TAG, "socketReadLoop() exception", e);
			} finally {
				closeConnection();
				Log.i(TAG, "socketReadLoop() ending");
			}
		}

		/**
		 * A dialog start of 0 means no dialog is shown. The limit is the response timeout plus 10
		 * s, or plus three response timeouts during initial startup. A start time in the future
		 * resets the dialog state instead. Example: timeout 30000, not starting up: true after
		 * 40000 ms.
		 */
		protected boolean hasProgressDialogBeenDisplayedTooLong() {
			long startTime = globalState.getProgressDialogStart();
			boolean error = false;
			if (startTime != 0) {
				long currentTime = (new Date()).getTime();
				long margin = 10000L;
				if (initialStartup) {
					margin = 3 * mAppProperties.getResponseTimeoutMsecs();
				}
							
				// A start after now means the clock moved back, so the dialog state is reset
				// rather than reported.
				if (startTime > currentTime) {
					Log.i(TAG, "Progress dialog time reset by "
							+ "socket thread.");
					globalState.setProgressDialogState(true, true, 0);
				} else if ((currentTime - startTime) > mAppProperties
						.getResponseTimeoutMsecs() + margin) {
					Log.e(TAG,
							"ERROR: Progress dialog timeout exceeded.."
									+ "curTime=" + currentTime + " startTime="
									+ startTime);
					error = true;
				}
			}
			return error;
		}

		/**
		 * Only when no reply is pending (both timers 0). A header-only frame is sent when the next
		 * heartbeat is due within one second; sendMessage then records msecLastHbSent, and the
		 * reply clears it.
		 */
		protected void sendHeartbeatIfTime() {
			if ((msecLastMsgSent == 0) && (msecLastHbSent == 0)) {
				long currentMsecs = (new Date()).getTime();
				int msecsUntilSend = getMsecsUntilNextHbSend(currentMsecs);
				// Under one second counts as due, because the read timeout never goes below one
				// second.
				if (msecsUntilSend < 1000) {
					byte[] heartbeat = new byte[MobileMsg.MOBILE_MSG_TCPIP_HEADER_LENGTH];
					MobileMsgImpl.addMessageHeaderToMessage(heartbeat, 0);
					Log.i(TAG, "HeartBeat Sent");

					sendMessage("20", heartbeat, null);
				}
			}
		}

		/**
		 * Due time is lastMsgSentTime plus the heartbeat interval minus now, negative when
		 * overdue. A clock jump back, or a gap over two intervals, resets the base to now and
		 * delays the heartbeat a full interval. Example: interval 20000, last send 15000 ms ago:
		 * 5000.
		 */
		protected int getMsecsUntilNextHbSend(long currentMsecs) {
			// Daylight savings time change fix
			if ((currentMsecs) < lastMsgSentTime) {
				Log.i(TAG, "Detected time change back (from daylight"
						+ " savings time?)-resetting sent time.");
				lastMsgSentTime = (new Date(currentMsecs)).getTime();
			} else if (currentMsecs - lastMsgSentTime > (mAppProperties
					.getHbSendMsecs() * 2)) {
				Log.i(TAG, "Detected time change forward (for daylight savings"
						+ " time?)-resetting hb.");
				lastMsgSentTime = (new Date(currentMsecs)).getTime();
			}

			// The cast to int is fine for any interval below about 24 days.
			long dueTimeToNextHb = lastMsgSentTime
					+ mAppProperties.getHbSendMsecs() - currentMsecs;

			return (int) dueTimeToNextHb;
		}

		/**
		 * Return maximum number of milliseconds that "read" should wait before
		 * returning.
		 * 
		 * @return Maximum number of milliseconds to wait on socket input.
		 * @throws DeviceException if the response timeout has already elapsed
		 */
		protected int getReadWaitTimeMsecs() throws DeviceException {
			// Chooses how long the next read may block and throws once a pending reply is overdue.
			// Example: timeout 30000, data sent 12000 ms ago, heartbeat due in 8000: waits 8000.
			// Sent 45000 ms ago: throws. Sent 70000 ms ago: over twice the timeout, so it is
			// treated as a clock jump and the timer restarts.
			long currentMsecs = (new Date()).getTime();
			long lastMsgMsecs = 0;
			int msecsUntilSend = 0;
			int otherMsecsUntilSend = 0;
			boolean msgMsecsSelected = true;
			int responseTime;

			// Figure out which time to use-last message sent or
			// last heartbeat sent
			responseTime = msecsUntilSend = mAppProperties
					.getResponseTimeoutMsecs();
			// With both timers set, the older of the two pending sends is measured, since its
			// reply is due first.
			if ((msecLastMsgSent != 0) && (msecLastHbSent != 0)) {
				if (msecLastMsgSent >= msecLastHbSent) {
					lastMsgMsecs = msecLastHbSent;
					msgMsecsSelected = false;
				} else {
					lastMsgMsecs = msecLastMsgSent;
					msgMsecsSelected = true;
				}
			} else if (msecLastMsgSent == 0) {
				if (msecLastHbSent != 0) {
					lastMsgMsecs = msecLastHbSent;
					msgMsecsSelected = false;
				} else {
					lastMsgMsecs = 0;
				}
			} else {
				lastMsgMsecs = msecLastMsgSent;
				msgMsecsSelected = true;
			}

			// Correct for time discrepancy
			if (lastMsgMsecs != 0) {
				// Daylight savings time change fix(for next update)
				if ((currentMsecs) < lastMsgMsecs) {
					Log.i(TAG, "Detected time change back (from daylight"
							+ " savings time?)");
					if (msgMsecsSelected)
						msecLastMsgSent = currentMsecs;
					else
						msecLastHbSent = currentMsecs;

					lastMsgMsecs = currentMsecs;
				}
				// Time since the pending send; over twice the timeout is taken as a clock change
				// rather than a missed reply.
				long msecsSinceMsgSent = currentMsecs - lastMsgMsecs;
				// Reset to now so the timer restarts instead of dropping a working connection.
				if (msecsSinceMsgSent > (2 * mAppProperties
						.getResponseTimeoutMsecs())) {
					Log.i(TAG, "Detected time change forward (for daylight"
							+ " savings time?)");

					if (msgMsecsSelected)
						msecLastMsgSent = currentMsecs;
					else
						msecLastHbSent = currentMsecs;
					msecsSinceMsgSent = 0;
				}

				responseTime = mAppProperties.getResponseTimeoutMsecs();
				// Determine if we should have received a message by now
				if (msecsSinceMsgSent > responseTime) {
					// Thrown out of socketReadLoop, which closes the socket and lets run
					// reconnect.
					throw new DeviceException(msecsSinceMsgSent
							+ " msec. elapsed since last message sent. "
							+ " Response timeout = " + responseTime
							+ " msec.");
				} else {
					responseTime -= msecsSinceMsgSent;
				}
			}

			// Check when the next heartbeat is needed
			otherMsecsUntilSend = getMsecsUntilNextHbSend(currentMsecs);
			// The wait is the soonest of heartbeat due time, remaining reply time and the plain
			// response timeout.
			msecsUntilSend = Math.min(otherMsecsUntilSend, responseTime);
			msecsUntilSend = Math.min(msecsUntilSend,
					mAppProperties.getResponseTimeoutMsecs());

			// Catch any order violations and prevent negative time
			if (msecsUntilSend < 0) {
				Log.w(TAG, "Warning - Socket wait time is negative "
						+ msecsUntilSend);
				Log.w(TAG, "XXX - currentMsecs = " + currentMsecs + " HB time = "
						+ otherMsecsUntilSend + " Rsp time = " + responseTime);
				// A heartbeat already overdue yields a negative value; one second is used so the
				// read still waits.
				msecsUntilSend = 1000;
			}

			return msecsUntilSend;
		}

		/**
		 * Only the first call after a connect does work, under the lock. Clearing both link flags
		 * stops all senders. A fresh QR start time is saved unless the session ended. Plain
		 * sockets get shutdownInput so a blocked read sees end of stream; SSL sockets are closed
		 * outright because they do not support half-close.
		 */
		protected void closeConnection() {
			synchronized (mSynchronizationObject) {
				if (mConnected) {
					Log.i(TAG, "closeConnection()");

					mConnected = false;
					meHandshakeComplete = false;

					if (aSocket != null) {
						try {
							// Keeps stored Wi-Fi data valid for 30 minutes after this drop, so a
							// restart can rejoin.
							if (!sessionEnded)
								saveQRStartTimestamp(mService);
							// Either call makes the reader's blocked read return or throw, so
							// socketReadLoop ends.
							if (!mAppProperties.isSslEnabled()) {
								aSocket.shutdownInput();
							} else {
								aSocket.close();
							}
						} catch (Exception e) {
							Log.e(TAG, "Exception shutting down socket input",
									e);
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
							Log.e(TAG, "Exception closing DataOutputStream", e);
						} finally {
							out = null;
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							Log.e(TAG, "Exception closing DataInputStream", e);
						} finally {
							in = null;
						}
					}
					if (aSocket != null) {
						try {
							aSocket.close();
						} catch (Exception e) {
							Log.w(TAG, "Exception closing socket", e);
						} finally {
							aSocket = null;
						}
					}
				}
			}
		} // the persisted input value

		// Invoked to read a message, returns body of message, excluding header
		protected byte[] readSocketMsg() throws IOException,
				InvalidParameterException, EOFException, SocketException,
				DataFormatException, DeviceException {
			// Reads the fixed header, lets MobileMsgImpl validate it and return the body length,
			// then reads exactly that many bytes. A zero length returns an empty array, which the
			// caller treats as a heartbeat.
			byte[] buffer = null; // this is what we will return

			// Message format is fixed-length, so read header + length now.
			int headerLength = MobileMsg.MOBILE_MSG_TCPIP_HEADER_LENGTH;
			int bodyLength; // length of the body (not head), discovered in call
							// to validate
			byte[] header = new byte[headerLength];

			readBytes(header, "header"); // throws socket exceps

			// Determine length after the header, if invalid, throws exception
			bodyLength = MobileMsgImpl.validateHeaderAndGetLength(header);

			// everything validated, now create the buffer
			if (isInfoEnabled()) {
				Log.i(TAG, "Incoming message length = " + bodyLength);
			}
			// An invalid header throws inside validateHeaderAndGetLength before any buffer is
			// allocated.
			buffer = new byte[bodyLength];

			if (bodyLength > 0) {
				Log.i(TAG, "Reading " + bodyLength + " byte message body");
				readBytes(buffer, "msg body"); // Note: throws exception
												// if disconnected
				Log.i(TAG, "Read " + bodyLength + " bytes.");
			}

			return buffer;
		}

		// Convenience method to read exactly the requested number of bytes into
		// the given buffer.
		// name is used in error message for contextual problem determination.
		protected void readBytes(byte[] buffer, String name) throws IOException, DeviceException {
			// read may return fewer bytes than asked, so it loops until the buffer is full. -1
			// means the peer closed and becomes a DeviceException; a read timeout surfaces as
			// SocketTimeoutException.
			InputStream istream = in; // local ref for convenience
			int len;
			int totalBytesRecvd = 0;

			// Example: a 300-byte body may arrive as reads of 120 and 180 bytes.
			while (totalBytesRecvd < buffer.length) {
				len = istream.read(buffer, totalBytesRecvd, (buffer.length - totalBytesRecvd));
				if (len < 0) {
					throw new DeviceException("Socket disconnected (" + len + ") while reading " + name + " totalBytesRecvd=" + totalBytesRecvd
							+ " length=" + buffer.length);
				} else {
					totalBytesRecvd += len;
				}
			}
		}

		// Writes a message to the socket. Returns false if not connected or
		// the write failed (the connection is then closed).
		protected boolean sendSocketMsg(byte[] buffer, String msgType) {
			// Writes and flushes under the lock so frames from different threads never interleave.
			// Returns false when not connected. A write error closes the connection, which ends
			// the reader loop and starts a reconnect.
			synchronized (mSynchronizationObject) {
				if (mConnected) {
					try {
						// remember whether this is a button, scan or text message
						if (!"4".equals(msgType) && !"8".equals(msgType) && !"3".equals(msgType)) {
							lastMsgSentWasButtonScanText = false;
						} else {
							lastMsgSentWasButtonScanText = true;
						}
						Log.i(TAG, "Writing message to Socket.");
						out.write(buffer);
						out.flush();
						Log.i(TAG, "Flushed / Completed message send.");
						return true;
					} catch (IOException e) {
						lastMsgSentWasButtonScanText = false;
						Log.e(TAG, "ERROR - Exception sending msg., length=" + buffer.length, e);
						// Closing here marks the link down for all senders immediately.
						closeConnection();
					}
				}
				return false;
			}
		}

		// This method should be called on each message received, it will
		// determine how to handle
		// each message.
		protected void processIncomingMsg(byte[] msgBuffer) throws DeviceException {
			// Parses the frame and dispatches by type: configuration, callback request, type 7 for
			// associates, type 9 notifications, and everything else as a display and control
			// message. An invalid notification is dropped. Any other invalid message, or any
			// exception, shows an error and closes the connection, which triggers a reconnect.
			try {
				MobileMessageParser msgParser = (MobileMessageParser) FactoryImpl.getInstance().createObject("MobileMessageParser");
				// parse the string, return the message fields
				HashMap msgFields = msgParser.parseByteStream(msgBuffer);

				// Invalid non-notification messages invoke error handling.
				// Invalid notification messages just return.
				String msgType = (String)msgFields.get("msgType");
				// An invalid notification is harmless to skip; any other invalid frame means the
				// stream cannot be trusted.
				if (msgParser.isMsgValid() == false) {
					if ((msgType != null) && msgType.equals("9")) {
						// just return, don't send message anywhere
						Log.e(TAG,"Ignoring invalid notification message.");
						return;
					} else {
						resetStateWhenNoMsgReceived();
						throw new DeviceException("Invalid message received from ME");
					}
				}

				MobileMsg inboundMsg;

				Object args[] = { msgFields };
				// The factory picks the concrete class from msgType, passing the parsed fields.
				inboundMsg = (MobileMsg) FactoryImpl.getInstance().createObject(msgType, args); 
				Log.i(TAG, "Inbound message: " + inboundMsg);

				// A subclass hook that returns true consumes the message before any built-in
				// handling.
				if (preProcessMessage(inboundMsg)) {
					return;
				}

				// If this is configuration message do special processing
				if (inboundMsg instanceof ConfigurationMsg) {
					if (isInfoEnabled()) {
						Log.i(TAG, "**** Processing Inbound ConfigMsg Message: ");
					}
					if (reconnectStarted) {
						reconnectStarted = false;
						// Send message back to clients that reconnect to
						// server successful
						Message msg = Message.obtain(null, 118);
						mService.sendToClients(msg);
					} else {
						// On a first connect the progress dialog is reset instead, since a
						// ConfigurationMsg answers the startup wait.
						globalState.setProgressDialogState(true, true, 0);
					}

					processConfigMsg(inboundMsg);

					// fire an error report if one is pending
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
					// Retried here because max.buffer.length has just been set, which
					// fireErrorReport needs.
					String errorText = preferences.getString("mob_sh_pref_error_log", null);
					if (errorText != null) {
						String errorDesc = preferences.getString("mob_sh_pref_error_log_desc", null);
						fireErrorReport(errorDesc, errorText);
					}

					// if this is a callback POSBC request, tell the clients
					// that we have the request
				} else if (inboundMsg instanceof CallbackPOSBCRequestMsg) {
					// got the response, reset the timer if active
					if (msecLastMsgSent != 0) {
						msecLastMsgSent = 0;
					}
					processCallbackRequest(inboundMsg);
				} else if (inboundMsg.getMsgType().equals("7") && mAppProperties.isAssociateRole()) {
					// message type 7 for the associate role: clean up the
					// transaction
					doTransactionCleanup();
					// tell the clients
					Message requestMsg = Message.obtain(null, 7);
					mService.sendToClients(requestMsg);
				} else if (inboundMsg.getMsgType().equals("9")) {
					String msgStr = inboundMsg.toString();
					// Shorten the image content for logging
					int start = msgStr.indexOf("<notifImage>");
					// Logging keeps only the first 10 characters of the image content, e.g.
					// <notifImage>ABCDEFGHIJ...</notifImage>, to avoid huge log lines.
					if (start >= 0) {
						StringBuffer sb = new StringBuffer(msgStr.substring(0, start + "<notifImage>".length() + 10));
						int end = msgStr.indexOf("</notifImage>");
						if (end != -1) {
							sb.append("..." + msgStr.substring(end));
							msgStr = sb.toString();
						}
					}
					Log.i(TAG, "**** Processing Inbound Notification Message: " + msgStr);
					// end removal
					processNotificationRequest(inboundMsg);

				} else {
					if (isInfoEnabled()) {
						Log.i(TAG, "**** Processing Inbound MobileMsg : " + inboundMsg);
					}

					// inputType is reset so a prompt type from an earlier message does not carry
					// over.
					inputType = null; // reset flag
					DisplayPayload payload;
					String batchState;

					// Load the msg sequence of frame types if this is a data
					// message. The msg is being used to determine frame type
					int seqNum = inboundMsg.getSequence();
					// Only sequenced messages (>= 0) update msgFrameType.
					if (seqNum > -1) {
						// reset the msg frame type if this is a sequenced
						// message
						msgFrameType = inboundMsg.getFrameType();
					}

					// got a message, reset timer if active
					if (msecLastMsgSent != 0) {
						msecLastMsgSent = 0;
					}

					// If this is the first received sequenced message, it's the
					// ME sync request.
					if ((mSequenceNum == 0) && (seqNum > -1)) {
						// first message received
						mSequenceNum = seqNum;
						// Server sequence 0 means the server has no transaction for this device.
						// If this device still holds an active one, all online rows become offline
						// again for replay. Otherwise local data from the old transaction is
						// cleared and totals zeroed.
						if (seqNum == 0) {
							// Resend path: rows go back to offline so sendNextOfflineItem replays
							// the whole basket.
							if (isTransactionActive()) {
								// we think there is an active transaction
								if (resetItemTableForResend() > 0) {
									// items are to be resent, show progress
									// state
									String stateData = "STATE:12";
									String[] msgString = { stateData };
									Message dialogMsg = buildMessage(118, msgString);
									// sends msg to View or Activity, depending
									// on role
									mService.sendToClients(dialogMsg);
								}
								// Replay mode makes processDisplayPayload answer some prompts
								// automatically and keeps the handshake open until the last row is
								// sent.
								offlineItemSend = true;
							} else {
								// start of new transaction
								deleteStoredData(false);
								// The old outage and session no longer apply to a new transaction.
								deleteDisconnectTime(null);
								deletePOSSessionID();
								updateTotals(" ", "0.00", "0.00");
							}
						}
					}
					// just got a msg,
					if (mTimeOfLastDisconnect != 0) {
						if (lastMsgSentWasButtonScanText) {
							deleteDisconnectTime(null);
						}
					}

					// update the posSessionID if available in current msg
					if (posSessionID == null) {
						posSessionID = inboundMsg.getSessionID();
						if (posSessionID != null) {
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
							SharedPreferences.Editor mobileEdit = preferences.edit();
							mobileEdit.putString("mob_sh_pref_session_id", posSessionID);
							mobileEdit.commit();
						}
					}

					boolean success = true;
					String foundState = null;
					DeviceControlPayload controlSection = inboundMsg.getDeviceControlPayload();

					// Read before the display payloads so processDisplayPayload knows which
					// keyboard and security to request.
					if (controlSection != null) {
						// remember the requested input type
						inputType = controlSection.getInputRequestType();
						inputSecure = controlSection.isInputRequestSecure();
					}

					// Update status related to ME startup if this is a
					// DeviceStatusMsg
					if (inboundMsg instanceof DeviceStatusMsg) {
						// First DeviceStatusMsg from the server opens the link to queued user
						// input.
						meHandshakeComplete = true;
					}

					List displayPayloads = inboundMsg.getDisplayPayloads();

					if (displayPayloads != null) {
						// There is a display payload(s), process them
						Iterator it = displayPayloads.iterator();

						// Each payload restarts the dialog timer, and the last payload's state
						// decides what follows.
						while (it.hasNext()) {
							globalState.setProgressDialogState(true, true, 0);
							payload = (DisplayPayload) it.next();
							// terms accepted when moving on to ready for customer
							if ("termsAndConditions".equals(displayState)
										&& "readyForCustomer".equals(payload.getState())) {
								mAppProperties.setTermsVersionAccepted(mService);
							}
							success = processDisplayPayload(payload);
							// capture the last state
							foundState = payload.getState();
						}
						// Any state matching readyForNextItem.* is a point where the server
						// accepts the next offline item.
						if ((foundState != null) && (foundState.matches("readyForNextItem.*"))) {
							batchState = foundState;
						} else {
							batchState = null;
						}
						// At these states the next offline row is sent, except while transferring.
						// When none is pending afterwards, replay is over: clients get message 104
						// and the handshake counts as complete.
						if (foundState.equalsIgnoreCase("readyToAddItemAlt") || (batchState != null)
								|| (foundState.startsWith("transferring"))) {
							// The ME is ready for the next offline item, send
							// it unless a transfer is in progress.
							synchronized (mSynchronizationObject) {
								if (!foundState.startsWith("transferring")) {
									sendNextOfflineItem();
								}
								// -1 after sendNextOfflineItem means no offline rows are left.
								if (mIdOfItemBeingProcessed == -1) {
									// no more offline items
									offlineItemSend = false;
									mService.sendToClients(Message.obtain(null, 104));
									meHandshakeComplete = true;
								}
							}
						}
					}
					if (success && (controlSection != null)) {
						// At the user-id prompt button 5 is enabled when items exist locally.
						if ("readyForUserID".equals(foundState)) {
							if (doItemsExist()) {
								controlSection.setButtonEnabled("5", true);
							}
						}
						processControlPayload(controlSection);
					}

					// After the status reply has been processed, startup is over and the shorter
					// dialog margin applies.
					if (inboundMsg instanceof DeviceStatusMsg) {
						// Set this right after we process app state (above)
						initialStartup = false;
					}
					// Subclass hook, called only for display and control messages.
					postProcessMessage(inboundMsg);
				}
			} catch (Throwable e) {
				// processing failure, tell user and close the connection
				Log.e(TAG, "ERROR: Exception occurred processing mobile message.", e);
				String msgArray[] = { "ERROR_TEXT:" + myGetString(GlobalState.getResId(mService, "string", "mob_sh_invalid_msg_from_me")),
						"SHOW_DIALOG:5", "STATE:10" };
				Message msg = buildMessage(107, msgArray);
				mService.sendToClients(msg);
				closeConnection();
			}
		}

		/**
		 * Creates a reply (type 52) tied to the request and stores both in GlobalState for the UI
		 * to fill in, then sends message 121. fireCallbackEvent can send such a reply. Errors are
		 * only logged.
		 */
		protected void processCallbackRequest(MobileMsg msg) {
			CallbackPOSBCRequestMsg requestMsg = (CallbackPOSBCRequestMsg) msg;
			Log.i(TAG, "Callback POSBC Message received:" + requestMsg.toString());

			try {
				Object args[] = { requestMsg };
				CallbackPOSBCReplyMsgImpl replyMsg = (CallbackPOSBCReplyMsgImpl) FactoryImpl.getInstance()
						.createObject("52", args);

				String prompt = requestMsg.getPrompt();
				Log.d(TAG, "prompt : " + prompt);

				GlobalState.getInstance().setCallBackPOSBCRequestMsg(requestMsg);
				GlobalState.getInstance().setCallBackPOSBCReplyMsg(replyMsg);
				// tell the clients about the callback request
				mService.sendToClients(Message.obtain(null, 121));

			} catch (Throwable e) {
				Log.e(TAG, "Unable to process callback msg", e);
			}

		}

		// Process configuration message.
		protected void processConfigMsg(MobileMsg msg) {

			// Applies server settings. Timeouts arrive in minutes or seconds and are stored in
			// milliseconds; a missing or non-numeric key keeps the current value. Example:
			// customer.inactivity.timeout=5 stores 300000. A missing key converts the old value
			// down and back, so 90000 ms becomes 60000. One exception aborts the remaining
			// settings.
			try {
				ConfigurationMsg configurationMsg = (ConfigurationMsg) msg;
				// Set maximum quantity for editing and modifiers.
				maxQtyString = configurationMsg.getProperty("max.qty.required");
				// Default when the server gives no limit.
				if (maxQtyString == null) {
					maxQtyString = "99";
				}

				// pass locale to use in notifications
				String loc = configurationMsg.getProperty("locale.name");
				mAppProperties.setMeLocale(loc);

				// set the unit of measure for text in weighted items
				configuredWeightUnitOfMeasure = configurationMsg.getProperty("weight.unit.of.measure");

				Log.i(TAG, "Weight unit of measure=" + configuredWeightUnitOfMeasure);

				// Example: ad.alert.scroll.seconds=8 gives 8000 ms; without the key, 5000 stays
				// 5000.
				adScrollTimeMsecs = getConfigInteger(configurationMsg, "ad.alert.scroll.seconds", adScrollTimeMsecs / 1000)
						* 1000;

				// Set all/any timeout values sent by ME.
				int timeoutValueInSec;

				// Minutes to milliseconds; the default is the current value in whole minutes.
				timeoutValueInSec = getConfigInteger(configurationMsg, "customer.inactivity.timeout", mAppProperties.getInactivityTimeoutMsecs() / 60000);
				timeoutValueInSec = timeoutValueInSec * 60 * 1000; // reset back
																	// to msecs
				mAppProperties.setInactivityTimeoutMsecs(timeoutValueInSec);

				// Set timeout for unexpected transaction termination via ME
				timeoutValueInSec = getConfigInteger(configurationMsg, "customer.inactivity.end.timeout",
						mAppProperties.getInactivityEndTimeoutMsecs() / 60000)
						* 60 * 1000; // reset back to msecs

				// Sum of this and the inactivity timeout bounds how long a transaction stays
				// resumable.
				mAppProperties.setInactivityEndTimeoutMsecs(timeoutValueInSec);
				timeoutValueInSec = getConfigInteger(configurationMsg, "wifi.connect.timeout.seconds", mAppProperties.getWifiConnectTimeoutMsecs() / 1000)
						* 1000; // reset back to msecs
				mAppProperties.setWifiConnectTimeoutMsecs(timeoutValueInSec);

				timeoutValueInSec = getConfigInteger(configurationMsg, "connect.timeout.seconds", mAppProperties.getConnectTimeoutMsecs() / 1000)
						* 1000; // reset back to msecs
				mAppProperties.setConnectTimeoutMsecs(timeoutValueInSec);

				timeoutValueInSec = getConfigInteger(configurationMsg, "response.timeout.seconds", mAppProperties.getResponseTimeoutMsecs() / 1000)
						* 1000; // reset back to msecs
				mAppProperties.setResponseTimeoutMsecs(timeoutValueInSec);

				timeoutValueInSec = getConfigInteger(configurationMsg, "heartbeat.send.seconds", mAppProperties.getHbSendMsecs() / 1000)
						* 1000; // reset back to msecs
				mAppProperties.setHbSendMsecs(timeoutValueInSec);

				timeoutValueInSec = getConfigInteger(configurationMsg, "connect.wait", mAppProperties.getConnectWaitMsecs() / 1000)
						* 1000; // reset back to msecs
				mAppProperties.setConnectWaitMsecs(timeoutValueInSec);

				// Process activation file
				processActivationFile(configurationMsg);

				// Process help video
				String videoURL = configurationMsg.getProperty("instructional.video.url");
				mAppProperties.setHelpVideoURL(videoURL);

				// Process max buffer used for socket reads on ME
				int maxBufferLength = getConfigInteger(configurationMsg, "max.buffer.length", 0);
				if (maxBufferLength == 0) {
					Log.e(TAG, "No max.buffer.length in configuration message");
				}
				mAppProperties.setMaxMessageSize(maxBufferLength);

				String value = configurationMsg.getProperty("terms.version");

				mAppProperties.setTermsVersionME(value);

				// Offline prompt text is stored for clients, even when the server sends none.
				value = configurationMsg.getProperty("readyToAddItemAlt");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
				SharedPreferences.Editor mobileEdit = preferences.edit();
				mobileEdit.putString("mob_sh_pref_offline_user_text", value);
				mobileEdit.commit();

				// set the confirm text for cancelling a transaction
				value = configurationMsg.getProperty("confirmCancelTransaction");
				if (value != null) {
					mAppProperties.setConfirmCancelTxnText(value);
				}

				// get the session ended string if one is available
				value = configurationMsg.getProperty("sessionEnded");
				if (value != null) {
					mAppProperties.setSessionEndedText(value);
				}

				// get the value that indicates if user changed quantity is
				// allowed
				value = configurationMsg.getProperty("change.quantity.allowed");
				boolean chgAllow = false;
				if ((value != null) && (value.equals("true"))) {
					chgAllow = true;
				}
				mAppProperties.setQtyChangeAllowed(chgAllow);

				// Quantity texts are stored only when changes are allowed; the same editor is
				// committed a second time.
				if (chgAllow) {
					value = configurationMsg.getProperty("addQtyForItem");
					mobileEdit.putString("mob_sh_pref_qty_chg_text", value);

					value = configurationMsg.getProperty("qtyChangeError");
					mobileEdit.putString("mob_sh_pref_qty_chg_not_allowed", value);
					mobileEdit.commit();
				}

				// pass the configuration properties to the common utilities
				MobileUtilCommon.getInstance().setConfigProperties(configurationMsg);

				// Process override text on disconnect screen
				String disconnectTextArray[] = { "disconnectDialogTitle", "disconnectDialogMsg",
						"disconnectItemInfo", "disconnectTxnTotalsLine1", "disconnectTxnTotalsLine2" };

				// Index order matches the switch below; "BLANK" becomes a single space so a blank
				// line can be configured, and missing keys leave the defaults.
				for (int i = 0; i < disconnectTextArray.length; i++) {
					String optionalTextString = configurationMsg.getProperty(disconnectTextArray[i]);
					if (optionalTextString != null) {
						// if the string is passed as "BLANK", convert it to " "
						if (optionalTextString.equals("BLANK")) {
							optionalTextString = " ";
						}
						switch (i) {
						case 0:
							mAppProperties.setDisconnectDialogTitle(optionalTextString);
							break;
						case 1:
							mAppProperties.setDisconnectDialogMsg(optionalTextString);
							break;
						case 2:
							mAppProperties.setDisconnectItemInfo(optionalTextString);
							break;
						case 3:
							mAppProperties.setDisconnectTxnTotalsLine1(optionalTextString);
							break;
						case 4:
							mAppProperties.setDisconnectTxnTotalsLine2(optionalTextString);
							break;
						}
					}
				}

				// Process about html, if it was sent
				String aboutHtml = configurationMsg.getProperty("aboutHtml");

				if (aboutHtml != null) {
					mAppProperties.setRetailerAboutHtml(aboutHtml);
				}

				// Process the enabled symbologies and save
				String enabledSymbologies = configurationMsg.getProperty(("mobile.app.enabled.symbologies"));
				Log.i(TAG, "Enabled Symbologies from ME = " + enabledSymbologies);

				// Only a non-null list replaces the scanner symbology set.
				if (enabledSymbologies != null) {
					parseSymbologies(enabledSymbologies);
				}

				// Process the docked web page
				String dockedWebPage = configurationMsg.getProperty("rocm.docked.web.page");

				if (dockedWebPage != null) {
					mAppProperties.setRocmDockedWebPage(dockedWebPage);
				}

				// Process the keep screen on
				String keepScreenOn = configurationMsg.getProperty("keep.screen.on");

				// Only true or false is applied; other text is logged and ignored.
				if (keepScreenOn != null) {
					if (keepScreenOn.equalsIgnoreCase("true"))
						preferences.edit().putBoolean("keep.screen.on", true)
								.apply();
					else if (keepScreenOn.equalsIgnoreCase("false"))
						preferences.edit().putBoolean("keep.screen.on", false)
								.apply();
					else
						Log.e(TAG, "Illegal config value (expected boolean): " + "keep.screen.on" + "=" + keepScreenOn);
				}
				
				// Process the "rocm.device.min.battery.level"
				int minBattLevel = getConfigInteger(configurationMsg, "rocm.device.min.battery.level", 0);
				mAppProperties.setRocmMinBatteryLevel(minBattLevel);
								
				// Process the "rocm.single.app.mode"
				String singleAppMode = configurationMsg.getProperty("rocm.single.app.mode");
				// Boolean.parseBoolean gives false for anything but "true", ignoring case.
				if (singleAppMode != null) {
					mAppProperties.setRocmSingleAppMode(Boolean.parseBoolean(singleAppMode));
				}	
				
				// Process the "back.button.enabled"
				String backButtonEnabled = configurationMsg.getProperty("back.button.enabled");
				if (backButtonEnabled != null) {
					boolean backButtonEnabledBoolean = Boolean.parseBoolean(backButtonEnabled);
					mAppProperties.setBackButtonEnabled(backButtonEnabledBoolean);	
				}
			
				// Process the "request.assistance.enabled"
				String requestAssistanceEnabled = configurationMsg.getProperty("request.assistance.enabled");
				if (requestAssistanceEnabled != null) {
					boolean requestAssistanceEnabledBoolean = Boolean.parseBoolean(requestAssistanceEnabled);
					mAppProperties.setRequestAssistanceEnabled(requestAssistanceEnabledBoolean);	
				}				
				
			} catch (Throwable e) {
				// parse failure, log it
				Log.e(TAG, "Unable to parse ConfigurationMsg", e);
			}
		}

		/**
		 * Retrieves the hardware activation file from the configuration
		 * message and stores it in the app properties.
		 * 
		 * @param msg
		 */
		void processActivationFile(ConfigurationMsg msg) {
			// the activation file is not used in associate or ROCM roles
			if (mAppProperties.isAssociateRole() || mAppProperties.isROCM()) {
				return;
			}

			// Associates and ROCM devices return before this. A missing property is logged. The
			// Base64 text is decoded and stored as bytes.
			try {
				String hwActFileString = msg.getProperty("hwActFile");
				if (hwActFileString == null) {
					Log.e(TAG, "ERROR: No hwActFile node in ConfigurationMsg, " + msg.toString());
					return;
				}

				// A malformed Base64 string throws IllegalArgumentException, caught and logged
				// below.
				byte[] actFile = Base64.decode(hwActFileString, Base64.DEFAULT);
				Log.i(TAG, "hwActFile size = " + actFile.length);
				mAppProperties.setHwActivationFile(actFile);
			}

			catch (Throwable t) {
				Log.e(TAG, "ERROR processing activation file", t);
			}

		}

        /**
         * Deletes the row of the item awaiting a reply, since no answer came, and clears the
         * response timer so the next read waits afresh.
         */
        protected void resetStateWhenNoMsgReceived() {
            synchronized (mSynchronizationObject) {
                if (mIdOfItemBeingProcessed != -1) {
                    Log.e(TAG, "deleteItemFromDatabase() due to reset when no msg received, databaseId=" + mIdOfItemBeingProcessed); //$NON-NLS-1$
                    deleteItemFromDatabase(mIdOfItemBeingProcessed);
                    mIdOfItemBeingProcessed = -1;
                }
            }
            if (msecLastMsgSent != 0) {
                msecLastMsgSent = 0;
            }
        }

        /**
         * Walks offline rows oldest first. A row matching mIdOfItemBeingProcessed has just been
         * answered, so it is deleted and the walk goes on. The first other row is sent and becomes
         * pending: a nonzero sequence as a quantity change, anything else as a scan or text event.
         * Returns the pending id, or -1 when nothing is left.
         */
        protected int sendNextOfflineItem() {
            int identifier = -1;
            String[] projection = {"_id", //$NON-NLS-1$
                                   "requestItemCode", //$NON-NLS-1$
                                   "symbology", //$NON-NLS-1$
                                   "itemSequence", //$NON-NLS-1$
                                   "quantity", //$NON-NLS-1$
                                   "qtyReqd", //$NON-NLS-1$
                                   "weight"}; //$NON-NLS-1$
           //          filter for offline items only
            Cursor cursor = null;
           try {
               String selection = "offline=?";  //$NON-NLS-1$
               String[] selectionArgs = { "1" };  //$NON-NLS-1$
               String sortOrder = "_id ASC";  //$NON-NLS-1$
               cursor = mService.getContentResolver().query(
                       dbColumnDefs.getItemsTable().CONTENT_URI,
                       projection,
                       selection,
                       selectionArgs,
                       sortOrder);
               // No offline rows: nothing pending, which the caller takes as the end of replay.
               if (cursor.getCount() <= 0) {
                   mIdOfItemBeingProcessed = -1;
               } else {
                   cursor.moveToFirst();
                   // At most one row is sent per call; the loop continues only past deleted rows.
                   while (!cursor.isAfterLast()) {
                       int databaseId = cursor.getInt(cursor.getColumnIndex("_id")); //$NON-NLS-1$
                       // this id is returned, also when handling this item fails
                       identifier = databaseId;
                       String itemcode = cursor.getString(cursor.getColumnIndex("requestItemCode")); //$NON-NLS-1$
                       String symbology = cursor.getString(cursor.getColumnIndex("symbology")); //$NON-NLS-1$
                       String itemSeq = cursor.getString(cursor.getColumnIndex("itemSequence")); //$NON-NLS-1$
                       String quantity = cursor.getString(cursor.getColumnIndex("quantity")); //$NON-NLS-1$
                       if (databaseId == mIdOfItemBeingProcessed) { // item was already sent; discard it
                           Log.i(TAG, "Deleting offline item already sent with database ID=" + databaseId); //$NON-NLS-1$
                           deleteItemFromDatabase(databaseId);
                           mIdOfItemBeingProcessed = -1;   // so next item won't be deleted
                           identifier = -1;
                           // remove db for this item and keep processing other items
                       } else {

                           // Rows stored by fireQtyChange keep the server's item sequence; adds
                           // have "0".
                           if (!("0").equals(itemSeq)) {
                               // item has a sequence number; only a qty chg is sent
                               Log.i(TAG, "Sending next qty chg offline item, itemSeq=" + itemSeq + " database ID=" + databaseId); //$NON-NLS-1$
                               mIdOfItemBeingProcessed = databaseId;
                               offlineItemSend = true;
                               fireQtyChange(quantity, itemSeq, itemcode, false, false);
                               break;
                           } else {

                               // otherwise send 'normal' add item scan
                               Log.i(TAG, "Sending next offline item, itemcode=" + itemcode + " database ID=" + databaseId); //$NON-NLS-1$
                               mIdOfItemBeingProcessed = databaseId;
                               String symbologyId = symbology;
                               // An empty symbology means keyed input, so it is sent as a text
                               // event.
                               if (symbologyId == null || symbologyId.length() == 0) {
                                   symbologyId = null;
                               }
                               int qtyReqd = cursor.getInt(cursor.getColumnIndex("qtyReqd")); //$NON-NLS-1$
                               String weight = cursor.getString(cursor.getColumnIndex("weight")); //$NON-NLS-1$
                               // Stored weight is number, space, unit; only the number is sent.
                               // Example: "1.25 kg" gives 1.25. Text without a space throws and is
                               // caught below.
                               if (weight != null && weight.length() > 0) {
                                   weight = weight.substring(0, weight.indexOf(" ")); //$NON-NLS-1$
                               } else {
                                   weight = null;
                               }
                               String qty = null;
                               // Example: an item requiring a quantity sends its stored value;
                               // otherwise "3" is sent and "1" is left out.
                               if (qtyReqd != 0) {
                                   qty = quantity;
                               } else {
                                   if (quantity != null && quantity.length() > 0) {
                                       try {
                                           if (Integer.valueOf(quantity) != 1) {
                                               qty = quantity; // a qty of 1 is sent as null
                                           }
                                       }
                                       catch (Throwable e) {
                                           Log.e(TAG, "Unable to parse quantity", e); //$NON-NLS-1$
                                       }
                                   }
                               }
                               // Replay mode is set before sending so automatic answers apply to
                               // this item's prompts.
                               offlineItemSend = true;
                               fireScanOrTextEvent(symbologyId, itemcode, weight, qty, false, false, false);
                               break;
                           }
                       }
                       cursor.moveToNext();
                   }
               }
           }
           catch (Throwable e) {
               Log.e(TAG, "sendNextOfflineItem()", e); //$NON-NLS-1$
           }
            finally {
               if (cursor != null) {
                   cursor.close();
               }
           }
            return identifier;
        }

        /**
         * Passes the payload object itself as message 111's obj for clients to apply button and
         * input settings.
         */
        protected void processControlPayload(DeviceControlPayload deviceControlPayload) {

            Message deviceControlMsg = Message.obtain(null, 111, deviceControlPayload);
            mService.sendToClients(deviceControlMsg);
        }

        // Returns false if the state was answered here or the stored loyalty ID was sent on.
        protected boolean processDisplayPayload(DisplayPayload displayPayload) {
            // Records the state, updates associate logon flags, then handles special states.
            // Leftover states in the first message after connect are cancelled with button 10 or
            // 8. During replay, age prompts are bypassed with button 7 and a busy session is
            // retried after 10 s. Returns false when the payload was answered automatically, so
            // its control payload is not forwarded.
            String state = displayPayload.getState();
            String message = displayPayload.getMessage();
            boolean result = true;
            String tranTotal = (String)displayPayload.get("totalSavings"); //$NON-NLS-1$
            String balDue = (String)displayPayload.get("balDue"); //$NON-NLS-1$

                // Stored before anything else so fireScanOrTextEvent sees the current prompt.
                displayState = state;  // remember the state
                // Associate role: states from the logon flow set logon text and status in
                // AppProperties.
                if (mAppProperties.isAssociateRole()) {
                    if ("readyForWiFiPrinterInfo".equals(state)) { //$NON-NLS-1$
                        mAppProperties.setLogonCompleted(true); // logon has been completed
                        mAppProperties.setReadyForWiFiPrinterInfoText(message);
                    } else if ("readyForUserID".equals(state)) { //$NON-NLS-1$
                        mAppProperties.setReadyForUserIDText(message);
                        mAppProperties.setLogonCompleted(false);  // logon has not been completed
                    } else if ("sessionEnded".equals(state)) { //$NON-NLS-1$
                        mAppProperties.setLogonCompleted(false);  // logon has not been completed
                    } else if ("readyForPW".equals(state)) { //$NON-NLS-1$
                        mAppProperties.setReadyForPWText(message);
                    } else if ("readyToAddItemAlt".equals(state)) { //$NON-NLS-1$
                        if (!mAppProperties.isLogonCompleted()) {
                            mAppProperties.setLogonCompleted(true);
                        }
                    }
                }

                // Entering item entry marks a transaction as open, persisted for restarts.
                if ("readyToAddItemAlt".equals(state)) { //$NON-NLS-1$
                    setInTransaction(null, true); // mark the transaction as in progress
                }

                // Reaching any item-entry state means loyalty entry is over for this transaction.
                if (!mAppProperties.isLoyaltyValidated() &&
                    ("readyToAddItemAlt".equals(state) || //$NON-NLS-1$
                     "readyToAddItem".equals(state) || //$NON-NLS-1$
                     "readyForNextItem".equals(state) || //$NON-NLS-1$
                     "readyForNextItemNotWeighed".equals(state) || //$NON-NLS-1$
                     "readyForNextItemNavigating".equals(state))) { //$NON-NLS-1$
                    mAppProperties.setLoyaltyValidated(true);
                }

                // A leftover price-check, removal or self-scan state is cancelled with button 10,
                // and an inactivity or finished price-check state is dismissed with button 8. The
                // server's next payload then shows the real state.
                if (firstMsg) {
                    firstMsg = false;
                    if ("readyToCheckItemPrice".equals(state) || //$NON-NLS-1$
                        "readyToRemoveItem".equals(state) || //$NON-NLS-1$
                        "sssMode".equals(state)) { //$NON-NLS-1$
                        fireButtonPress("10", null, false); //$NON-NLS-1$
                        return false;
                    } else if ("customerInactivity".equals(state) || "itemPriceCheckComplete".equals(state)) { //$NON-NLS-1$ //$NON-NLS-2$
                        fireButtonPress("8", null, false); //$NON-NLS-1$
                        return false;
                    }
                }

                // During replay these prompts are answered automatically so the queue keeps
                // moving.
                if (offlineItemSend) {
                    if ("addItemCheckAgePrompt".equals(state) || "addItemException".equals(state)) { //$NON-NLS-1$ //$NON-NLS-2$
                        fireButtonPress("7", null, false); // bypass age verify //$NON-NLS-1$
                        return false;
                    } else if ("sessionNotAvailable".equals(state)) { //$NON-NLS-1$
                        // Waits 10 s on the reader thread, so nothing is read meanwhile, then asks
                        // again with button 7.
                        try {
                            Thread.sleep(10000); // wait 10 secs
                        } catch (Throwable e) {
                            Log.e(TAG, "Sleep interrupted", e); //$NON-NLS-1$
                        }
                        fireButtonPress("7", null, false); //$NON-NLS-1$
                        return false;
                    } else if ("initializing".equals(state)) { //$NON-NLS-1$
                        return false;
                    }
                }

                // The local sequence is raised to the highest item sequence seen, never lowered.
                String itemSeqNum = (String) displayPayload.get("itemSeqNum"); //$NON-NLS-1$
                if (itemSeqNum != null) {
                    int seqNum = Integer.valueOf(itemSeqNum);
                    if (seqNum > mSequenceNum) {
                        mSequenceNum = seqNum;
                    }

                }

                // HTML messages are not shown in the totals line, so null text is sent instead.
                if (!state.equalsIgnoreCase("readyForCustomer")) { //$NON-NLS-1$
                    // html messages are not passed on to the totals
                    updateTotals(message.contains("<html>") ? null : message, balDue, tranTotal); //$NON-NLS-1$
                }
                // A removal without line item data deletes the row by sequence number.
                if (state.equalsIgnoreCase("displayRemovedItem")) { //$NON-NLS-1$
                    HashMap<String, String> lineItem = (HashMap<String, String>)displayPayload.get("LineItem"); //$NON-NLS-1$
                    if (lineItem == null && itemSeqNum != null) {
                        deleteItem(itemSeqNum);
                    }
                }

                // Customer prompt. A stored, versioned loyalty id is resent automatically unless
                // the server rejected it (now or earlier) or an associate is not replaying;
                // otherwise the prompt goes to clients with state 5.
                if (state.equalsIgnoreCase("readyForCustomer") || state.equalsIgnoreCase("invalidCustomer")) { //$NON-NLS-1$ //$NON-NLS-2$
                    mAppProperties.setRocmInTransaction(true);

                    if (balDue != null) {
                        updateTotals(null, balDue, tranTotal);
                    }
                    // The stored id comes from saveLoyaltyId; the version marks it as resendable.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mService);
                    String loyaltyID = sharedPreferences.getString("mob_sh_pref_loyalty_id", null); //$NON-NLS-1$
                    String loyaltySymbology = sharedPreferences.getString("mob_sh_pref_loyalty_symbology", null); //$NON-NLS-1$
                    String loyaltyVersion = sharedPreferences.getString("mob_sh_pref_loyalty_version", null); //$NON-NLS-1$
                    // A rejection of a stored id is remembered so it is not resent again.
                    if (state.equalsIgnoreCase("invalidCustomer") && //$NON-NLS-1$
                        !TextUtils.isEmpty(loyaltyID) &&
                        loyaltyVersion != null) {
                        storedLoyaltyRejected = true;  // prior stored value was rejected by MS
                    }
                    if (state.equalsIgnoreCase("readyForCustomer")) { //$NON-NLS-1$
                        isLoyaltyValid = true;
                    }
                    // Any of these conditions sends the prompt to the user instead of resending
                    // the stored id.
                    if ((mAppProperties.isAssociateRole() && !offlineItemSend)
                        || TextUtils.isEmpty(loyaltyID) || loyaltyVersion == null
                        || state.equalsIgnoreCase("invalidCustomer") //$NON-NLS-1$
                            || (storedLoyaltyRejected)) {
                        Log.i(TAG, "Setting Loyalty ID to  "+ loyaltyID); //$NON-NLS-1$
                        Log.i(TAG, "Loyalty version is "+ loyaltyVersion); //$NON-NLS-1$

                        String[] info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "STATE:5" }; //$NON-NLS-1$
                        // For optional loyalty, a rejection resets the valid flags so the customer
                        // can carry on without one.
                        if (state.equalsIgnoreCase("invalidCustomer")) { //$NON-NLS-1$
                            if (mAppProperties.getRole().equals("Customer") && //$NON-NLS-1$
                                !mAppProperties.isCustomerLoyaltyIDRequired()) {
                                mAppProperties.setValidLoyaltyIDEntered(false);
                                isLoyaltyValid = false;  // to reset
                            }
                        }

                        mService.sendToClients(buildMessage(107, info));

                    } else {
                        // Clearing displayState keeps the resent id from being treated as a
                        // customer-prompt entry, and ignoreLoyaltyInfo keeps it from being
                        // captured again.
                        displayState = null;  // if entering loyalty id, won't send last msg
                        fireScanOrTextEvent(loyaltySymbology, loyaltyID, null, null, false, true, false);
                        result = false;
                    }
                } else if (state.equalsIgnoreCase("readyToAddItemAlt")) { //$NON-NLS-1$
                    // Moving to item entry confirms the captured loyalty number.
                    wasLoyaltyNumberValidated();
                    // Without a balance, totals start at 0.00, and savings default to 0.00 too.
                    if (balDue == null) {
                        updateTotals(message, "0.00", tranTotal == null ? "0.00" : tranTotal); // initial tran totals //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else if (state.matches("readyForNextItem.*") || state.startsWith("sssItemRemoved")) { //$NON-NLS-1$ //$NON-NLS-2$
                    // Closes any open dialog (-1), then stores the item and, unless it was
                    // removed, sends it to clients.
                    wasLoyaltyNumberValidated();
                    String[] info =
                        new String[] { "SHOW_DIALOG:-1" }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                    // Only the payload matters to handleResponse; the other arguments are passed
                    // through.
                    handleResponse(displayPayload, message, tranTotal, balDue);

                } else if (state.equals("sssMode")) { //$NON-NLS-1$
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                      "SHOW_DIALOG:3" }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                } else if (state.startsWith("sssItemAdded")) { //$NON-NLS-1$
                    // The newest row with this code is deleted when its price text exceeds 11
                    // characters, then the item is stored without being sent to clients.
                    String itemId = getItemId(displayPayload);
                    deleteItemsWithException(itemId); // remove item from DB
                    handleItemEntryResponse(displayPayload, false);
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                      "SHOW_DIALOG:3" }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                } else if (state.matches(".*QtyForItem")) { //$NON-NLS-1$
                    // Minimum defaults to 1 and maximum to the configured max.qty.required.
                    String minQtyString = (String)displayPayload.get("minQty"); //$NON-NLS-1$
                    String maxQtyAllowed = (String)displayPayload.get("maxQty"); //$NON-NLS-1$
                    if (maxQtyAllowed == null) {
                        maxQtyAllowed = maxQtyString;
                    }
                    if (minQtyString == null) {
                        minQtyString = "1"; //$NON-NLS-1$
                    }
                    // identifies quantity request
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                      "SHOW_DIALOG:4", //$NON-NLS-1$
                                      "MINQTY:" + minQtyString, //$NON-NLS-1$
                                      "MAXQTY:" + maxQtyAllowed }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                } else if ("sessionEnded".equals(state) || "order.being.transferred".equals(state)) { //$NON-NLS-1$ //$NON-NLS-2$
                    // The session ends here: local data is cleared and sessionEnded set before any
                    // disconnect.
                    doTransactionCleanup();
                    sessionEnded = true;
                    // A non-persistent connection disconnects and quits the looper; this runs on
                    // the socket thread, which re-enters its own running lock.
                    if (! mAppProperties.isMsPersistentConn()) {
                        disconnect(true); // immediate disconnect
                    }
                    boolean displayGoodBye;
                    // Whether a goodbye dialog (8) or message 124 is shown comes from
                    // dialog.goodbye.display, defaulting to true on error.
                    try {
                        displayGoodBye = mAppProperties.getBundle().getConfigBoolean("dialog.goodbye.display", true); //$NON-NLS-1$
                    }
                    catch(DeviceException exc) {
                        Log.w(TAG, "Unable to get property 'dialog.goodbye.display'.", exc); //$NON-NLS-1$
                        displayGoodBye = true;
                    }
                    if(displayGoodBye) {
                        String[] info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "SHOW_DIALOG:8" }; //$NON-NLS-1$
                        mService.sendToClients(buildMessage(107, info));
                    }
                    else {
                        mService.sendToClients(Message.obtain(null, 124));
                    }
                    // Returning false keeps the control payload from being sent after the session
                    // ended.
                    mService.sendToClients(Message.obtain(null, 103));
                    return false;
                } else if ((inputType != null) && (inputType.equals("4"))) { //$NON-NLS-1$
                    // Input type 4 asks for alphanumeric entry; a secure request adds
                    // INPUT_SECURE.
                    String[] info;
                    if (inputSecure) {
                        info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "ALPHA_NUMERIC_INPUT_REQUESTED:true", //$NON-NLS-1$
                                          "INPUT_SECURE:true", //$NON-NLS-1$
                                          "STATE:" + state }; //$NON-NLS-1$
                    } else {
                        info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "ALPHA_NUMERIC_INPUT_REQUESTED:true", //$NON-NLS-1$
                                          "STATE:" + state }; //$NON-NLS-1$
                    }
                    mService.sendToClients(buildMessage(107, info));
                } else if ((inputType != null) && (inputType.equals("3"))) { //$NON-NLS-1$
                    // Input types 3 and 6 open dialogs 2 and 11 respectively.
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, "SHOW_DIALOG:2" }; //$NON-NLS-1$ //$NON-NLS-2$
                    mService.sendToClients(buildMessage(107, info));
                } else if ((inputType != null) && (inputType.equals("6"))) { //$NON-NLS-1$
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, "SHOW_DIALOG:11" }; //$NON-NLS-1$ //$NON-NLS-2$
                    mService.sendToClients(buildMessage(107, info));
                } else if ((inputType != null) && (inputType.equals("7"))) { //$NON-NLS-1$
                    // Input type 7 asks for the automatic numeric keyboard, and type 8 below for
                    // the alphanumeric one.
                    String[] info;
                    if (inputSecure) {
                        info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "AUTO_NUMERIC_KEYBOARD:true", //$NON-NLS-1$
                                          "INPUT_SECURE:true", //$NON-NLS-1$
                                          "STATE:" + state }; //$NON-NLS-1$
                    } else {
                        info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "AUTO_NUMERIC_KEYBOARD:true", "STATE:" + state }; //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    mService.sendToClients(buildMessage(107, info));
                } else if ((inputType != null) && (inputType.equals("8"))) { //$NON-NLS-1$
                    String[] info;
                    if (inputSecure) {
                        info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "AUTO_ALPHANUMERIC_KEYBOARD:true", //$NON-NLS-1$
                                          "INPUT_SECURE:true", "STATE:" + state }; //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "AUTO_ALPHANUMERIC_KEYBOARD:true", //$NON-NLS-1$
                                          "STATE:" + state }; //$NON-NLS-1$
                    }
                    mService.sendToClients(buildMessage(107, info));
                } else if (state.equalsIgnoreCase("transferringTransactionToTerminalFailed") || //$NON-NLS-1$
                           state.equals("readyToRemoveItem")) { // remove prompt upon scan //$NON-NLS-1$
                    // These states pass their state name so clients can react, for example by
                    // removing on scan.
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, "STATE:" + state }; //$NON-NLS-1$ //$NON-NLS-2$
                    mService.sendToClients(buildMessage(107, info));
                } else {
                    // Any other state just shows its message.
                    String[] info = new String[] { "ERROR_TEXT:" + message }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                }
            return result;
        }

        @SuppressWarnings("unchecked")
        protected void processNotificationRequest(MobileMsg notificationMsg) {
            // Stores each notification. Item-based ones go into the item alert mapping with code
            // and sequence; others replace any earlier alert with the same master key. Transaction
            // notifications are forwarded (112) when new or previously read, item-based ones
            // always, and other categories are only stored. One failure stops the rest of the
            // batch.
            try {

                List<NotificationPayload> notificationPayloads = (List<NotificationPayload>)((NotificationMsg)notificationMsg).getNotificationPayloads();

                int mNotificationPayloadsSize = notificationPayloads.size();
                for (int i = 0; i < mNotificationPayloadsSize ; i++) {

                    NotificationPayload np = notificationPayloads.get(i);

                    String masterKey = np.getMasterKey();
                    String image = np.getImage();
                    String title = np.getTitle();
                    String content = np.getContent();
                    String contentType = np.getContentType();
                    String notificationType = np.getNotificationType();
                    String groupingName = np.getGroupingName();

                    // A non-numeric category throws and ends processing of the remaining payloads.
                    int category = Integer.parseInt(np.getCategory());

                    Boolean originalReadState = null;

                    ContentValues newTransaction = new ContentValues();
                    Uri uri;

                    // Item-based notifications map to an item by code and sequence and are never
                    // deduplicated.
                    if (category == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE) {
                        uri = dbColumnDefs.getItemAlertsMappingTable().CONTENT_URI;

                        String itemCode = np.getOrginalItemId();
                        String itemSeq = np.getSequenceId();
                        newTransaction.put("number", masterKey); //$NON-NLS-1$
                        newTransaction.put("responseItemCode", itemCode); //$NON-NLS-1$
                        newTransaction.put("itemSequence", itemSeq); //$NON-NLS-1$
                    } else {
                        uri = dbColumnDefs.getAlertsTable().CONTENT_URI;

                        // check originalReadState of the ad to see if notification is new
                        originalReadState = getTranOrAdAlertReadState(masterKey);
                        // A repeated master key replaces the older row, so the table holds one row
                        // per key.
                        if (originalReadState != null) {
                            // delete the old alert
                            deleteTranOrAdAlert(masterKey);
                        }

                        newTransaction.put("number", masterKey); //$NON-NLS-1$
                    }

                    newTransaction.put("category", category); //$NON-NLS-1$
                    newTransaction.put("image", image); //$NON-NLS-1$
                    newTransaction.put("title", title); //$NON-NLS-1$
                    newTransaction.put("details", content); //$NON-NLS-1$
                    newTransaction.put("dtype", contentType); //$NON-NLS-1$
                    newTransaction.put("atype", notificationType); //$NON-NLS-1$
                    if (groupingName != null) {
                        newTransaction.put("groupn", groupingName); //$NON-NLS-1$
                    }

                    // Inserting into the alerts table also fires the ad thread's content observer.
                    mService.getContentResolver().insert(uri, newTransaction);

                    // avoid posting an already-read operator message:
                    // If ad was previously received - check whether to post
                    // based on old read state
                    // If ad was not previously received - do not check old
                    // read state
                    if (((category == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_TRANSACTION_VALUE) &&
                         ((originalReadState == null) || (originalReadState != null && originalReadState)))
                        || (category == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE)) {
                        // Only these categories reach clients directly; the ad thread shows
                        // category 0 rows from the table.
                        Message message = Message.obtain(null, 112, np);
                        mService.sendToClients(message);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "Unable to process notification msg.", e); //$NON-NLS-1$
            }
        }

        /** Get the read state of a transaction or advertising alert.
         * @param aNumber Number of the alert.
         * @return read flag, null if not in database
         */
        protected Boolean getTranOrAdAlertReadState(String aNumber) {
            // Newest matching row decides: read=1 gives true, other values false, and no row or an
            // error gives null.
            StringBuilder myWhereClause = new StringBuilder();
            String mySelectionArgs[] = new String[1];
            myWhereClause.append("number=?");
            mySelectionArgs[0] = aNumber;
            Cursor myCursor = null;
            Boolean myReadFlag = null;
            try {
                myCursor = mService.getContentResolver().query(dbColumnDefs.getAlertsTable().CONTENT_URI, new String[] { "read" }, myWhereClause.toString(), mySelectionArgs, "rowid DESC");
                if (myCursor.getCount() > 0) {
                    myCursor.moveToFirst();
                    int n = myCursor.getInt(myCursor.getColumnIndex("read"));
                    if (n == 1)
                        myReadFlag = new Boolean(true);
                    else
                        myReadFlag = new Boolean(false);
                }
            } catch (Throwable myException) {
                Log.e(TAG, "getTranOrAdAlertReadState() = " + myException);
            } finally {
                if (myCursor != null) {
                    myCursor.close();
                }
            }
            return myReadFlag;
        }

        /** Delete a transaction or advertising alert from the database.
         *  @param aNumber Number of the alert.
         */
        protected void deleteTranOrAdAlert(String aNumber) {
            // Deletes every alert row with this number; errors are logged.
            String myWhereClause = "number=?";
            String mySelectionArgs[] = new String[1];
            mySelectionArgs[0] = aNumber;
            try {
                mService.getContentResolver().delete(dbColumnDefs.getAlertsTable().CONTENT_URI, myWhereClause, mySelectionArgs);
            } catch (Throwable myException) {
                Log.e(TAG, "deleteTranOrAdAlert(" + aNumber + ")", myException);
            }
        }

        /** Handle response from server in reaction to a request to add or delete item.
         *  @param aPayload Parsed XML.
         *  @param aRequestItemCode Item code in the request.
         *  @param aItemSeqNum Item sequence number in the response.
         *  @param aIsVoided Whether the item was voided or not.
         */
        protected void handleResponse(DisplayPayload aPayload, String aRequestItemCode, String aItemSeqNum, String aIsVoided) {
            // do same processing for all responses,
            // except that for an item-removed state, don't send the item info to the clients

            String state = aPayload.getState();
            // sssItemRemoved states store the item without sending it to clients, while every
            // other state stores and sends.
            if (state.startsWith("sssItemRemoved")) {
                handleItemEntryResponse(aPayload, false);
            } else {
                handleItemEntryResponse(aPayload,true);
            }

        }

        /**
         * @param aPayload Parsed XML
         * @param aRequestItemCode Item code in the request.
         * @param aItemSeqNum Item sequence number.
         */
        protected void processCouponList(DisplayPayload aPayload, String aRequestItemCode, String aItemSeqNum) {
            // One mapping row per coupon, with trimmed description, quantity and value; a zero
            // value is kept as sent. A coupon without CouponItem throws.
            List myCoupons = (List)aPayload.get("CouponList");
            if (myCoupons != null) {
                for(Iterator<HashMap> i = myCoupons.iterator(); i.hasNext(); ) {
                    HashMap<?, ?> myC = (HashMap<?, ?>)i.next();
                    HashMap<?, ?> myCouponItem = (HashMap<?, ?>)myC.get("CouponItem");

                    // Trimmed so stray whitespace from the payload does not appear in the list.
                    String myDesc = (String)myCouponItem.get("Description");
                    if (myDesc != null) {
                        myDesc = myDesc.trim();
                    }
                    String myVoidFlag = (String)myCouponItem.get("VoidFlag");

                    String myValue = (String)myCouponItem.get("Value");
                    // keepZero true: a zero coupon value stays in its original form.
                    myValue = formatCurrency(myValue, true);

                    String myQuantity = (String)myCouponItem.get("Quantity");

                    ContentValues myValuesForInsert = new ContentValues(); // for inserting item coupons
                    myValuesForInsert.put("itemSequence", Integer.valueOf(aItemSeqNum));
                    myValuesForInsert.put("responseItemCode", aRequestItemCode);

                    myValuesForInsert.put("description", myDesc);
                    myValuesForInsert.put("quantity", myQuantity);
                    myValuesForInsert.put("price", myValue);

                    Log.i(TAG, "Adding coupon to database, itemCode = " + aRequestItemCode + " itemSeq = " + aItemSeqNum + " desc=" + myDesc + " price=" + myValue);
                    mService.getContentResolver().insert(dbColumnDefs.getItemCouponMappingTable().CONTENT_URI, myValuesForInsert);
                }
            }
        }

        /**
         * @param aPayload Parsed XML
         * @param aRequestItemCode Item code in the request.
         * @param aItemSeqNum Item sequence number.
         */
        protected void processLinkedItemsList(DisplayPayload aPayload, String aRequestItemCode, String aItemSeqNum) {
            // One mapping row per linked item. A quantity above 1 is appended to the description,
            // e.g. Bag with quantity 2 becomes "Bag, " plus the localized label and " 2". A
            // non-numeric quantity throws NumberFormatException.
            List myLinkedItems = (List)aPayload.get("LinkedItemList");
            if (myLinkedItems != null) {
                for(Iterator<HashMap> i = myLinkedItems.iterator(); i.hasNext(); ) {
                    HashMap myLI = (HashMap) i.next();
                    String myItemType = (String)myLI.get("ItemType");
                    String myDesc = (String)myLI.get("Description");
                    if (myDesc != null) {
                        myDesc = myDesc.trim();
                    }
                    String myIsVoided = (String)myLI.get("VoidFlag");
                    String myExtendedPrice = (String)myLI.get("ExtendedPrice");
                    myExtendedPrice = formatCurrency(myExtendedPrice, true);
                    String myQuantity = (String)myLI.get("Quantity");

                    // Only quantities above 1 change the description.
                    int myQuantityCount = Integer.parseInt(myQuantity);
                    if (myQuantityCount > 1)
                        myDesc += ", " + myGetString(GlobalState.getResId(mService, "string", "mob_sh_linkedItem_quantity")) + " " + myQuantity;

                    ContentValues myValuesForInsert = new ContentValues(); // for inserting linked items
                    myValuesForInsert.put("itemSequence", Integer.valueOf(aItemSeqNum));
                    myValuesForInsert.put("responseItemCode", aRequestItemCode);

                    myValuesForInsert.put("description", myDesc);
                    myValuesForInsert.put("quantity", myQuantity);
                    myValuesForInsert.put("price", myExtendedPrice);

                    Log.i(TAG, "Adding linked item to database, itemCode = " + aRequestItemCode + " itemSeq = " + aItemSeqNum + " desc=" + myDesc + " price=" + myExtendedPrice + " quantity=" + myQuantity);
                    mService.getContentResolver().insert(dbColumnDefs.getItemLinkedItemMappingTable().CONTENT_URI, myValuesForInsert);
                }
            }
        }

        /** Store a single item in the database and send a message back to the clients.
         *
         * @param aPayload Parsed XML
         * @param aSendResponse true=send item info to the clients.
         */
        protected void handleItemEntryResponse(DisplayPayload aPayload, boolean aSendResponse) {

            // Stores one item reply and optionally sends it to clients. An existing online row
            // with the same sequence is updated by sequence; failing that, the oldest offline row
            // is replaced by _id; otherwise a row is inserted. A merge deletes both old rows and
            // inserts afresh. Coupons and linked items are rewritten on every stored reply.
            HashMap lineItemProps = (HashMap)aPayload.get("LineItem");

            String myPrice = getPrice(aPayload);
            String myUnitPrice = getRegularPrice(aPayload);
            String myDesc = getDescription(aPayload);
            String myTotalItemCouponSavings = getTotalItemCouponSavings(aPayload);
            String myItemId = getItemId(aPayload);
            String myDispOnlyFlag = (String)aPayload.get("displayOnly");

            String mySeqNum = (String)aPayload.get("itemSeqNum");
            String myVoidFlag = (String)aPayload.get("VoidFlag");
            // A void flag starting with 't' deletes the row by sequence and makes the item
            // display-only, so it is not stored again.
            if (myVoidFlag != null && myVoidFlag.charAt(0) == 't') {
                Log.i(TAG, "Deleting item with seq="+mySeqNum +" UPC=" + myItemId);
                deleteItem(mySeqNum);
                // a voided item is not stored in the database again
                myDispOnlyFlag = myVoidFlag;
            }

            // ItemMerged="true" means the server merged this line into an existing one.
            String myItemMerged = (String)aPayload.get("ItemMerged");
            boolean myItemJustMerged = (myItemMerged != null && myItemMerged.equals("true"));

            // Allowed only when configuration allows changes and the payload does not say "false".
            String myQtyChgStr = (String)aPayload.get("MobileQuantityChangeAllowed");
            boolean myQtyChangeAllowed = mAppProperties.isQtyChangeAllowed() && (myQtyChgStr == null || !myQtyChgStr.equals("false"));

            String myLineItemQuantity = null, myItemWeight = null;
            if (lineItemProps != null) {
                myLineItemQuantity = (String)lineItemProps.get("Quantity");
                // A weight of "0.00" is dropped; others get the configured unit, e.g. "1.50" and
                // kg become "1.50 kg". The else belongs to the inner if.
                myItemWeight = (String)lineItemProps.get("Weight");
                if (myItemWeight != null)
                    if ("0.00".equals(myItemWeight))  // ignore a weight of zero
                    myItemWeight = null;
                else
                    myItemWeight += " " + configuredWeightUnitOfMeasure;
            } else {
                Log.e(TAG, "ERROR: lineItemsProps == null");
            }

            if (myVoidFlag != null && myVoidFlag.charAt(0) == 't') {
                // if item removed, set savings to 0.00
                myTotalItemCouponSavings = "0.00";
            }
            // A regular price equal to the price is blanked, so no separate regular price is
            // stored.
            if (myUnitPrice != null && myUnitPrice.equals(myPrice)) {
                myUnitPrice = "";
            }

            Log.i(TAG, "setValues...seq=" + mySeqNum + " UPC=" + myItemId + " " + myDesc + " " + myPrice + " " + myTotalItemCouponSavings);

            // Display-only replies (including voids) skip the database.
            if (myDispOnlyFlag == null) { // if displayOnly state, don't store data in the database
                String myQuantityRequired = (String)aPayload.get("itemQuantityRequired");
                boolean myQuantityRequiredFlag = (myQuantityRequired != null && myQuantityRequired.equals("true"));

                // mySeqNum must be numeric here, or Integer.valueOf throws.
                int mySeq = Integer.valueOf(mySeqNum).intValue();
                ContentValues values = new ContentValues();
                values.put("itemSequence", mySeq); // save the item sequence number
                values.put("responseItemCode", myItemId);
                values.put("description", myDesc);
                values.put("quantity", myLineItemQuantity);
                values.put("weight", myItemWeight);
                values.put("price", myPrice);
                values.put("regprice", myUnitPrice);
                values.put("itemSavings", myTotalItemCouponSavings);
                values.put("offline", new Integer(0));
                if (myQtyChangeAllowed) {
                    values.put("qtychg", new Integer(1));
                }
                values.put("qtyReqd", Integer.valueOf((myQuantityRequiredFlag) ? 1 : 0));

                StringBuilder myWhereClause = null;
                String mySelectionArgs[] = null;

                int myOldSeq = 0;

                // If there was an "offline" Item matching the UPC from the request,
                // then replace it by searching for the _id
                int _id = getIdOfOldestOfflineItem(myItemId);
                // Any offline row at all is replaced, oldest first, since the lookup ignores the
                // code.
                if (_id > 0) {
                    myWhereClause = new StringBuilder();
                    mySelectionArgs = new String[1];
                    myWhereClause.append("_id=?");
                    mySelectionArgs[0] = String.valueOf(_id);
                    myOldSeq = _id;
                }

                boolean isUpdate = (myOldSeq != 0);
                // If there was an "already added"/accepted Item matching the
                // sequence number from the response, then replace it by searching
                // for this sequence
                int mySequenceId = doesItemExist(mySeqNum);
                // An existing online row with this sequence takes precedence over the offline
                // match.
                if (mySequenceId > 0) {
                    myWhereClause = new StringBuilder();
                    mySelectionArgs = new String[1];
                    myWhereClause.append("itemSequence=?");
                    mySelectionArgs[0] = mySeqNum;
                    isUpdate = true;
                }

                String myUpdItemId = null;
                // The merge keeps the request code of the row it replaces.
                if (myItemJustMerged) {
                    // Looks up by _id using the row id from doesItemExist.
                    myUpdItemId = this.getRequestItemCodeFromDatabase(String.valueOf(mySequenceId));

                    // if an "offline" Item was found,
                    // first clean it out from the table
                    if (myOldSeq != 0) {
                        deleteItemFromDatabase(myOldSeq);
                    }

                    // if there was an "already added"/accepted Item found, then
                    // delete the record for its sequence number
                    if (mySequenceId > 0) {
                        deleteItemFromDatabase(mySequenceId);

                        // delete coupons from the database
                        this.deleteCoupons(mySeqNum, myItemId);
                        // delete linked items
                        this.deleteLinkedItems(mySeqNum, myItemId);

                    } else {
                        Log.e(TAG, "ERROR: itemMerged=true but there is no record in database for item sequence number");
                    }
                    // After deleting both old rows, the merged item is inserted as a new row.
                    isUpdate = false;
                }

                // mySelectionArgs is set whenever isUpdate is true, since merges clear isUpdate.
                if (isUpdate) { // update using custom where clause
                    Log.i(TAG, "Updating item in database, itemCode= " + myItemId + " whereClause= " + myWhereClause + " whereArgs= " + mySelectionArgs[0]);
                    mService.getContentResolver().update(dbColumnDefs.getItemsTable().CONTENT_URI, values, myWhereClause.toString(), mySelectionArgs);
                    // remove old coupons from the previous item and replace them by the new coupons from the response
                    this.deleteCoupons(mySeqNum, myItemId);
                    // remove old linked items and replace
                    this.deleteLinkedItems(mySeqNum, myItemId);

                } else {
                    // a merged item keeps the request item code of the replaced record
                    if (myUpdItemId == null)
                        values.put("requestItemCode", myItemId);
                    else
                        values.put("requestItemCode", myUpdItemId);
                    Log.i(TAG, "Adding item to database, itemCode = " + myItemId + " itemSeq = " + mySeqNum);
                    mService.getContentResolver().insert(dbColumnDefs.getItemsTable().CONTENT_URI, values);

                }

                // Next, process coupon list
                this.processCouponList(aPayload, myItemId, mySeqNum);

                // Next, process linked items list
                this.processLinkedItemsList(aPayload, myItemId, mySeqNum);
            }

            // Message 108 uses the same keys as displayOfflineItemToUser; absent values appear as
            // the text null.
            if (aSendResponse) {

                int env = 0;
                String items[] = {
                        "ITEMCODE:" + myItemId,
                        "DESC:" + myDesc,
                        "PRICE:" + myPrice,
                        "SAVINGS:" + myTotalItemCouponSavings,
                        "ITEMSEQ:" + mySeqNum,
                        "REMOVED:" + myVoidFlag,
                        "DISP_ONLY:" + myDispOnlyFlag,
                        "QUANTITY:" + myLineItemQuantity,
                        "WEIGHT:" + myItemWeight
                };

                // env walks the array in order only to build the log line.
                Log.i(TAG, "Sending item info to activity, " + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++]);

                mService.sendToClients(buildMessage(108, items));
            }
        }

        /**
         * @param aItemSeq Database row id of the item.
         * @return request item code or null if not found.
         */
        protected String getRequestItemCodeFromDatabase(String aItemSeq) {
            // Looks up a row by _id and returns its requestItemCode, or null when the row is
            // missing.
            String mySelectionArgs[] = new String[1];
            mySelectionArgs[0] = aItemSeq;
            String[] myProjection = new String[1];
            myProjection[0] = "requestItemCode";
            Cursor mCursor = null;
            String myRequestItemCode = null;
            try {
                // Query exceptions are not caught here.
                mCursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, myProjection, "_id=?", mySelectionArgs,
                    "_id DESC");
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    if (mCursor.isAfterLast() == false) {
                        myRequestItemCode = mCursor.getString(mCursor.getColumnIndex("requestItemCode"));
                    }
                }
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
            return myRequestItemCode;
        }

        /** Get the item description from the response.
         *  @param aPayload Parsed XML from response
         */
        protected String getDescription(DisplayPayload aPayload) {
            // Prefers the LineItem description, falls back to itemDesc, and trims the result.
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");

            String myDesc = ((anItemProps != null) ? (String)anItemProps.get("Description") : null);
            if (myDesc == null) {
                myDesc = (String)aPayload.get("itemDesc");
            }
            if (myDesc != null) {
                myDesc = myDesc.trim();
            }
            return myDesc;
        }

        /** Get the item ID (UPC) from the response.
         *  @param aPayload Parsed XML from response
         * */
        protected String getItemId(DisplayPayload aPayload) {
            // Prefers the LineItem identifier and falls back to a top-level ItemIdentifier.
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");

            String myItemId = (anItemProps != null) ? (String)anItemProps.get("ItemIdentifier") : null;
            if (myItemId == null) {
                myItemId = (String)aPayload.get("ItemIdentifier");
            }
            return myItemId;
        }

        /** Get current price of item from the response.
         *  @param aPayload Parsed XML from response
         * */
        protected String getPrice(DisplayPayload aPayload) {
            // The net price keeps zeros as sent. Without one, the error description text is used
            // as the price.
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");
            String myPrice = ((anItemProps != null) ? (String)anItemProps.get("mobileDeviceNetPrice") : null);
            if (myPrice == null) {
                // Error text is returned unformatted.
                myPrice = (String)aPayload.get("ErrorCodeDesc");
            } else {
                myPrice = formatCurrency(myPrice, true);
            }

            return myPrice;
        }

        /** Get regular price (non-discounted price) from the response.
         *  @param aPayload Parsed XML from response
         * */
        protected String getRegularPrice(DisplayPayload aPayload) {
            // A zero regular price becomes "0.00"; null stays null.
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");
            String myUnitPrice = ((anItemProps != null) ? (String)anItemProps.get("RegularUnitPrice") : null);
            myUnitPrice = formatCurrency(myUnitPrice, false);
            return myUnitPrice;
        }

        /** Get savings from the response.
         *  @param aPayload Parsed XML from response
         * */
        protected String getTotalItemCouponSavings(DisplayPayload aPayload) {
            // Zero savings become "0.00"; null stays null.
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");
            String myTotalItemCouponSavings = ((anItemProps != null) ? (String)anItemProps.get("totalItemCouponSavings") : null);
            myTotalItemCouponSavings = formatCurrency(myTotalItemCouponSavings, false);
            return myTotalItemCouponSavings;
        }

        /** Replace an all-zero price by "0.00" unless the zero value is to be kept as it is.
         *  @param aPriceStr Price string.
         *  @param keepZero keep zero value?
         */
        protected String formatCurrency(String aPriceStr, boolean keepZero) {
            // With keepZero the text is returned unchanged. Otherwise an all-zero price such as
            // "0" or "$0.000" becomes "0.00". Null stays null.
            if (aPriceStr != null) {
                if (isZero(aPriceStr)) {
                    if (keepZero) {
                    } else {
                        aPriceStr = "0.00";
                    }
                }
            }
            return aPriceStr;
        }

        /** Return True if a string contains no digit other than zero.
         *  @param aPriceStr String representing a price.
         *  @return True if the string is all zeros.
         */
        protected boolean isZero(String aPriceStr) {
            // Non-digits are ignored, so "-0.00" and "" count as zero, while "0.01" does not.
            int myLength = aPriceStr.length();
            for (int myI = 0; myI < myLength; myI++) {
                char myCh = aPriceStr.charAt(myI);
                // Any digit above '0' makes the price nonzero.
                if (Character.isDigit(myCh)) {
                    if (myCh > '0') {
                        return false;
                    }
                }
            }
            return true;
        }

        /** Delete the newest item with the given response item code if its price text is longer than 11 characters.
         *  @param aItemCode Response item code.
         */
        protected void deleteItemsWithException(String aItemCode) {
            // Looks at the newest row with this response code and deletes it when its price text
            // is over 11 characters. A null price throws.
            String mySelectionArgs[] = new String[1];
            mySelectionArgs[0] = aItemCode;
            String[] myProjection = new String[2];
            myProjection[0] = "_id";
            myProjection[1] = "price";
            String selection = "responseItemCode=?";
            Cursor mCursor = null;
            try {
                // Retrieve items matching the response item code, newest first
                mCursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, myProjection, selection, mySelectionArgs,
                    "_id DESC");
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();

                    long myId = mCursor.getLong(mCursor.getColumnIndex("_id")); // row id of the item

                    String myPrice = mCursor.getString(mCursor.getColumnIndex("price"));
                    // Example: a 12-character price text deletes the row; "1.99" keeps it.
                    if (myPrice.length() > 11) {
                        Uri myItemsUri = ContentUris.withAppendedId(dbColumnDefs.getItemsTable().CONTENT_URI, myId);
                        mService.getContentResolver().delete(myItemsUri, null, null);
                    }
                }
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }

        /** Delete an item from the database.
         *  @param aItemSeqStr Item sequence number.
         */
        protected void deleteItem(String aItemSeqStr) {
            // Deletes every row with this sequence, online or offline.
            String mySelectionArgs[] = new String[1];
            mySelectionArgs[0] = aItemSeqStr;
            String mySelectStmt = "itemSequence=?";
            try {
                mService.getContentResolver().delete(dbColumnDefs.getItemsTable().CONTENT_URI, mySelectStmt, mySelectionArgs);
            } catch (Throwable myException) {
                Log.e(TAG, "deleteItem(" + aItemSeqStr + ")", myException);
            }
        }

        /** Delete coupons for an item.
         *  @param aItemSeq Item sequence number.
         *  @param aItemCode Item code or UPC.
         */
        protected void deleteCoupons(String aItemSeq, String aItemCode) {
            // Both sequence and code must match, so coupons of other items with the same sequence
            // stay.
            String mySelectionArgs[] = new String[2];
            mySelectionArgs[0] = aItemSeq;
            mySelectionArgs[1] = aItemCode;
            String mySelectStmt = "itemSequence=? AND responseItemCode=?";
            try {
                int myCount = mService.getContentResolver().delete(dbColumnDefs.getItemCouponMappingTable().CONTENT_URI, mySelectStmt, mySelectionArgs);
                Log.i(TAG, "Deleted " + myCount + " coupons for item sequence " + aItemSeq + " and item code " + aItemCode);
            } catch (Throwable myException) {
                Log.e(TAG, "deleteCoupons...itemCode=" + aItemCode + " itemSeq=" + aItemSeq, myException);
            }
        }

        /** Delete linked items for an item.
         *  @param aItemSeq Item sequence number.
         *  @param aItemCode Item code or UPC.
         */
        protected void deleteLinkedItems(String aItemSeq, String aItemCode) {
            // Same matching rule as deleteCoupons.
            String mySelectionArgs[] = new String[2];
            mySelectionArgs[0] = aItemSeq;
            mySelectionArgs[1] = aItemCode;
            String mySelectStmt = "itemSequence=? AND responseItemCode=?";
            try {
                int myCount = mService.getContentResolver().delete(dbColumnDefs.getItemLinkedItemMappingTable().CONTENT_URI, mySelectStmt, mySelectionArgs);
                Log.i(TAG, "Deleted " + myCount + " linked items for item sequence " + aItemSeq + " and item code " + aItemCode);
            } catch (Throwable myException) {
                Log.e(TAG, "deleteLinkedItems...itemCode=" + aItemCode + " itemSeq=" + aItemSeq, myException);
            }
        }

        /** Reset items table in database by setting offline column to true and item sequence number to 0.
         */
        protected int resetItemTableForResend() {
            // Turns every online row into an offline row with sequence 0, so replay sends each as
            // a new add. Returns how many rows changed.
            ContentValues myValues = new ContentValues(); // for updating offline items
            myValues.put("itemSequence", new Integer(0));
            myValues.put("offline", new Integer(1));

            String mySelectionArgs[] = new String[1];
            mySelectionArgs[0] = "0";
            String mySelectStmt = "offline=?";
            int myCount = mService.getContentResolver().update(dbColumnDefs.getItemsTable().CONTENT_URI, myValues, mySelectStmt, mySelectionArgs);

            Log.i(TAG, "Reset " + myCount + " items to offline for resend to ME");
            return myCount;
        }

        /** Update GUI.
         * @param aErrorText Error text or null.
         * @param aBalance New balance.
         * @param aSavings Savings.
         */
        protected void updateTotals(String aErrorText, String aBalance, String aSavings) {
            // Message 105 always starts with ERROR_TEXT, followed by SAVINGS and BALANCE when
            // given. Balance keeps zeros as sent and savings zero becomes 0.00. Example: (" ",
            // "0.00", "0.00") gives three entries.
            String myBalance = null;
            int size = 1;
            if (!TextUtils.isEmpty(aBalance)) {
                myBalance = formatCurrency(aBalance, true);
                if (myBalance != null)
                    size++;
            }
            String mySavings = null;
            if (!TextUtils.isEmpty(aSavings)) {
                mySavings = formatCurrency(aSavings, false);
                if (mySavings != null)
                    size++;
            }

            String myItems[] = new String[size];

            // size counts ERROR_TEXT plus each extra present, so index starts at 1.
            myItems[0] = "ERROR_TEXT:" + aErrorText;
            int index = 1;
            if (mySavings != null)
                myItems[index++] = "SAVINGS:" + mySavings;
            if (myBalance != null)
                myItems[index++] = "BALANCE:" + myBalance;

            mService.sendToClients(buildMessage(105, myItems));
        }

        /** Get the int value of the specified property (textual number to an int).
         *
         * @param mobileserverConfig configuration message holding the properties
         * @param someKey key of the sought property
         * @param aDefaultValue default value of the sought property
         * @return int value of the specified property
         */
        public int getConfigInteger(ConfigurationMsg mobileserverConfig, String someKey, int aDefaultValue) {
            // A missing key gives the default. A non-integer value logs a warning and also gives
            // the default, e.g. "abc" returns aDefaultValue.
            String myNumberInString = null;
            try {
                myNumberInString = mobileserverConfig.getProperty(someKey);
                if (myNumberInString != null) { // allow the default value
                    return Integer.valueOf(myNumberInString).intValue();
                }
            } catch (NumberFormatException myException) {
                Log.w(TAG, "Invalid property: " + someKey + " = " + myNumberInString);
            }
            return aDefaultValue;
        }

        /**
         * Held by run() until the thread ends; see disconnect.
         */
        public Object getRunningLock() {
            return runningLock;
        }

        /**
         * Parse a comma separated list of symbology codes and store the matching Honeywell
         * symbologies in the application properties.
         *
         * @param someSymbologies string representing scanner formats
         */
        protected void parseSymbologies(String someSymbologies) {
            // Codes without a mapping are skipped. The ids of all mapped codes are stored in input
            // order. If none map, the stored set stays unchanged.
            try {
                final String DELIMITER = ",";
                StringTokenizer myTokenizer = new StringTokenizer(someSymbologies, DELIMITER);

                Vector<Integer> mySymbologies = new Vector<Integer>();
                String acceptedSymbologies = new String();

                // Loop thru each symbology that may be enabled
                while(myTokenizer.hasMoreElements()) {
                    String s = myTokenizer.nextToken().trim();
                    int[]myMappedSymbologies = mapMeToHoneywellSymbologies(s);

                    // Skip codes that have no Honeywell mapping
                    if (myMappedSymbologies != null) {
                        // Builds the list of accepted codes for the log, e.g. "1,x,9" logs 1,9.
                        if (acceptedSymbologies.length() != 0)
                            acceptedSymbologies += DELIMITER;
                        acceptedSymbologies += s;

                        // Add all matching symbologies
                        for(int j=0; j<myMappedSymbologies.length; j++) {
                            mySymbologies.add(myMappedSymbologies[j]);
                        }
                    }
                }

                Log.i(TAG, "Final set of symbologies to enable = " + acceptedSymbologies);

                // Only a non-empty set replaces the current one.
                if (mySymbologies.size() > 0) {
                    // Move the symbologies from the vector into an int array
                    int[] myEnabledSymbologies = new int[mySymbologies.size()];

                    // remove(0) drains the vector in order while j fills the array.
                    for(int j=0; mySymbologies.size()>0; j++) {
                        myEnabledSymbologies[j] = mySymbologies.remove(0);
                    }
                    mAppProperties.setHoneywellSymbologies(myEnabledSymbologies);
                } else {
                    Log.w(TAG, "No valid symbologies enabled.  Using defaults.");
                }
            } catch (Throwable t) {
                Log.e(TAG, "Unable to parse symbologies = " + someSymbologies, t);
            }
        }

        /**
         * Map a Mobile Server symbology code to the matching Honeywell symbology ids.
         *
         * @param numericCode symbology code from the Mobile Server
         * @return Honeywell symbology ids, or null if the code is not supported
         */
        protected int[] mapMeToHoneywellSymbologies(String numericCode) {
            // Returns one or more scanner ids per server code. Unknown and non-numeric codes are
            // logged and give null.
            try {
                int id = Integer.parseInt(numericCode);
                switch(id) {
                case 1:
                    return new int[] { 436273169 };
                case 2:
                    return new int[] { 436277249, 436277250 };
                case 8:
                    return new int[] { 436281345 };
                case 9:
                    return new int[] { 436285441 };
                case 10:
                    return new int[] { 436310017 };
                case 11:
                    return new int[] { 436297729 };
                case 12:
                    return new int[] { 436289537 };
                case 14:
                    return new int[] { 436346881, 436346882, 436346883 };
                case 15:
                    return new int[] { 436293633 };
                case 16:
                    return new int[] { 436379649 };
                case 17:
                    return new int[] { 436314113 };
                case 18:
                    return new int[] { 436334593 };
                case 20:
                    return new int[] { 436273156, 436273157 };
                case 21:
                    return new int[] { 436277254, 436277255 };
                case 22:
                    return new int[] { 436281347, 436281348 };
                case 23:
                    return new int[] { 436285443, 436285444 };
                default:
                    Log.e(TAG, "Skipping unexpected mobileserver.properties symbology constant ("+numericCode+"="+id+")");
                    return null;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Exception processing mobileserver.properties symbology constant ("+numericCode+")",t);
                return null;
            }
        }
		
		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
		}
		
		/**
		 * Subclass hook. Returning true stops all further handling of the message; the default
		 * lets every message through.
		 */
		public boolean preProcessMessage(MobileMsg inMsg) {
			return false;
		}
		
		/**
		 * Subclass hook, called after display and control handling only.
		 */
		public void postProcessMessage(MobileMsg inMsg) {			
		}
	}
	
	/**
	 * Broadcast receiver for wifi connection change events, used to reconnect
	 * to server, after connection is reestablished.
	 */
	protected class WiFiBcastReceiver extends BroadcastReceiver {
		/**
		 * Listens for Wi-Fi broadcasts while waitForWiFiConnection waits. Once mySSID is connected
		 * it records the fact, unregisters itself and wakes the waiter.
		 */
		private final static String TAG = "WiFiBcastReceiver";
		/**
		 * Set by waitForWiFiConnection when registering and cleared here after unregistering, so
		 * only one side unregisters.
		 */
		public boolean isRegistered = false;
		protected ConnectivityManager connectivityMgr = (ConnectivityManager) mService
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		public WiFiBcastReceiver() {

		}

		/**
		 * The intent is not read: the result comes from comparing the connected SSID with mySSID.
		 */
		public boolean isConnected(Intent intent) {

			boolean isConnected = false;

			// Connected when the current network is the expected SSID
			if (mySSID.equals(getSsidOfConnectedNetwork())) {
				Log.i(TAG, ">>>>> WIFI CONNECTED <<<<<");
				isConnected = true;
			}

			return isConnected;
		}

		/**
		 * Logs DHCP data for diagnosis only.
		 */
		protected void logIpInfo() {
			String logString;
			DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();
			// A null DHCP info is logged, and the toString below then fails into the catch.
			if (dhcpInfo == null) {
				Log.e(TAG, "wifiMan.getDhcpInfo() returned null");
			}
			try {
				logString = dhcpInfo.toString();
				Log.i(TAG, "ip info = " + logString);
			} catch (Throwable t) {
				Log.e(TAG, "getIpAddress, exception = " + t);
			}
		}

		/**
		 * On a network state change it checks whether mySSID is connected. If so it unregisters
		 * itself and notifies the waiter. Other actions are only logged.
		 */
		public void onReceive(Context context, final Intent intent) {

			Log.i(TAG, "Received event from connectivity manager: " + intent);
			NetworkInfo networkInfo = null;

			if (intent != null) {
				ConnectivityManager cm = (ConnectivityManager) mService
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					networkInfo = ConnectivityManagerCompat
							.getNetworkInfoFromBroadcast(cm, intent);
				}
			}

			if (networkInfo != null
					&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				Log.i(TAG, "networkInfo = " + networkInfo);
				if (networkInfo.isConnected()
						&& wifiMan.getConnectionInfo() != null) {
					Log.i(TAG,
							"connected to ssid = "
									+ wifiMan.getConnectionInfo().toString());
				}
			}

			String action = intent.getAction();
			// Only network state changes are acted on; the other registered actions only reach the
			// log.
			if (action.equals("android.net.wifi.STATE_CHANGE")) {
				Log.i(TAG,
						"===== NETWORK_STATE_CHANGE_ACTION event happened....");
				isWirelessConnected = isConnected(intent);
				if (isWirelessConnected) {

					logIpInfo();

					try {
						if (mService != null) {
							// Unregistering from within onReceive stops further broadcasts for
							// this wait.
							mService.unregisterReceiver(wifiBcastReceiver);
							isRegistered = false;
						} else {
							Log.e(TAG,
									"Unable to unregister wifiBcastReceiver...mService is null");
						}
					} catch (Throwable t) {
						Log.e(TAG, "unregisterReceiver..." + "wifiBcastReceiver = "
								+ wifiBcastReceiver, t);
					}
					// The notify is taken under the receiver's monitor, the same one
					// waitForWiFiConnection waits on. If the wait already timed out the notify is
					// lost, but isWirelessConnected is still set.
					synchronized (this) {
						notify();
					}
				}
			} else {
				Log.i(TAG, "Action received = " + action);
			}
		}

		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.\n\n";
		}

	}
	
	
	/**
	 * Performs one connect: Wi-Fi on, network joined, server located and socket opened. run()
	 * handles the first connect and starts the reader and ad threads; SocketThread calls
	 * connectToMobileEngine directly for reconnects.
	 */
	protected class ConnectRunnable implements Runnable {
		private final String TAG = ConnectRunnable.class.getSimpleName();
		
		/**
		 * Set by connectSocket and returned by connectToMobileEngine; null after any failure.
		 */
		protected Socket connectedSocket;
		
		/**
		 * Only the first connect (counter 0) can latch the flags, and they are never cleared here.
		 */
		public ConnectRunnable(boolean enableWiFi, boolean disableStaticIp) {
			if (mNumberOfConnects == 0) {
				if (!mEnableWiFi)
					mEnableWiFi = enableWiFi;
				if (!mDisableStaticIp)
					mDisableStaticIp = disableStaticIp;
			}
			
		}
		
		/**
		 * First-connect path. It records the earlier network, connects, builds and starts the
		 * reader and ad threads, opens the session and starts the handshake. Any unexpected error
		 * closes what was opened and shows the connect-failed dialog.
		 */
		public void run() {

			// Already connected: clients are told so again and nothing else happens.
			if ( mConnected ) {
				Log.e(TAG, "WARNING: connect() called while connected.");
				mService.sendToClients(Message.obtain(null, 104));
				return;
			}
			try {
				// Gives hasProgressDialogBeenDisplayedTooLong the longer startup margin until the
				// first status reply.
				initialStartup = true;
				
				// Refreshed here because this runs on the looper thread, possibly long after
				// construction.
				wifiMan = (WifiManager) mService.getSystemService("wifi");
                if (wifiMan == null) {
                    fatalError(myGetString(GlobalState.getResId(mService, "string", "mob_sh_wifiman")));
                    return;
                }
                
                // Remember the network the phone was on, if it differs from the configured SSID.
                Log.i(TAG, "Checking initial WiFI state...");
                // Remembered once, only when forcing Wi-Fi and on a different SSID, so disconnect
                // can return the phone to it.
                if (wifiMan.isWifiEnabled() && (initialSSID == null) && forceWiFi) {
            		WifiInfo myInfo = wifiMan.getConnectionInfo();
            		
                	String currSSID = getSsidOfConnectedNetwork();
                	if ((currSSID != null) && !currSSID.equals(mAppProperties.getSsid())) {
                		initialSSID = currSSID;
                		initialNetworkID = myInfo.getNetworkId();
                	}
                }
                // This call may block.
                Socket connectedSocket = connectToMobileEngine(0);
                if (connectedSocket == null) {
                	// Record whether last attempt to connect was successful.
                	lastConnectSuccessful = false;
                	return;
                }
                lastConnectSuccessful = true;
                Log.i(TAG, "Phone is now connected to mobile engine.  Number of connects = " + mNumberOfConnects);
                
                try {
                	// Built through the factory by name, with this connection and the socket as
                	// arguments, so a subclass can be substituted.
                	Object[] objArray = {msConn, this.connectedSocket};
                	// Pass the socket connection to the listener thread.                	
                	socketThread = (SocketThread)FactoryImpl.getInstance().createObject("mobileServerSocketThread", objArray );
                }
                catch( Throwable th) {
                	Log.e( TAG, "Unable to create mobileServerSocketThread class", th);
        			fatalError(myGetString(GlobalState.getResId(mService, "string", "mob_sh_class_create")));
        			return;                	
                }
                // Starting the reader before the status is sent means the reply is read as soon as
                // it arrives.
                socketThread.start();
                
                // Shows ads while connected; disconnect stops it.
                adUpdateThread = new AdUpdateThread();
                adUpdateThread.start();
                
                // A new session is open, so disconnect will send EndSession again.
                sessionEnded = false;

                // Resets the sequence and starts the handshake; queued user input waits for the
                // reply.
                fireDeviceStatus();
                
                if (connectedSocket != null) {
        		    mService.sendToClients(Message.obtain(null, 104));
                }
			}
            catch (Throwable th) {
            	// The reader is closed and dropped so a later connect starts clean.
            	if (socketThread != null) {
            		socketThread.closeConnection();
            		socketThread = null;
            	}
            	promptIfErrorOnInitialConnect(null);
            }
		}

		/**
		 * Steps that each return null on failure: Wi-Fi on, static IP check, on the first connect
		 * the choice of security info, joining the SSID when forcing Wi-Fi, resolving or
		 * discovering the server, and opening the socket. A success counts one more connect.
		 * Errors reach the user only on the first connect, so reconnects fail quietly and retry.
		 */
		protected Socket connectToMobileEngine(int connectAttempts) {
			
			connectedSocket = null;

			try {


				// ------------------------------------------------------------------------------------------------
		        // If WiFi not enabled, can't do anything.
				// ------------------------------------------------------------------------------------------------        
				int wifiEnabled = checkWiFiEnabled();
				Log.v(TAG, "Checking wifi enabled: " + wifiEnabled);
				// -1 means Wi-Fi is off and could not or may not be enabled.
				if ((-1 == wifiEnabled) ) {
					Log.w(TAG,"WIFI not enabled.  Returning.");
					return null;
				}


				// ------------------------------------------------------------------------------------------------
				// Check the static IP setting.
				// ------------------------------------------------------------------------------------------------
				Log.v(TAG, "Checking static IP: " + checkStaticIp());
				// Always 0 here, since checkStaticIp only returns 0; a subclass may return -1.
				if ((-1 == checkStaticIp())) {
					return null;
				}

				//	---------------------------------------------------------
				//	Only for the very first connection should the App 
				//	Properties dictate the SSID.
				// ---------------------------------------------------------
				if (mNumberOfConnects == 0) {

					// This local only selects the source; the field mySSID is set below from
					// wifiSecurityInfo.
					String mySSID = mAppProperties.getSsid();

					if (mySSID != null) {
						// Make a new WiFiSecurityInfo that has parameters from AppProperties.
						Log.i(TAG, "Creating WiFiSecurityInfo with SSID=" + mySSID + " security method=" + mAppProperties.getSecurityMethod());
						// Plain values from AppProperties; this info starts unexpired.
						wifiSecurityInfo = new WiFiSecurityInfo(mySSID, mAppProperties.getSecurityMethod(), mAppProperties.getWifiKey() );
						// Marks the configured values as used for the first connection.
						mAppProperties.setInitialConnection(false);
					}
					else if (forceWiFi) {
						// No configured SSID: the stored QR data is decrypted.
						wifiSecurityInfo = new WiFiSecurityInfo();

						// If the security info has expired, prompt the user for it, either through the
						// error dialog or by asking to scan the security barcode.
						if (wifiSecurityInfo.isSecurityInfoExpired()) {
							// Without the scan-QR button the connect-failed dialog is shown; with
							// it the user is asked to scan a new barcode.
							if (!mAppProperties.isShowScanQRButton()) {
								Log.i(TAG, "Prompting user to exit or update settings with wifi information.");
								promptIfErrorOnInitialConnect(null);
							}
							else {
								Log.i(TAG, "Prompting user to scan QR barcode");
								String[] params = {"ERROR_TEXT:" + myGetString(GlobalState.getResId(mService, "string", "mob_sh_scan_security_barcode")),
										"SHOW_DIALOG:14", "STATE:6"};
								mService.sendToClients(buildMessage(107, params));
							}
							// Let it be retried later.
							resetNumberOfConnects();
							// The counter was reset to -1 just before, so the user's next connect
							// counts as a first attempt.
							return null;
						}
					}
				}

				Log.v(TAG,"Getting SSID.");
				// The field mySSID is set here; it is what connectPhoneToWifi and the receiver
				// compare against.
				if (wifiSecurityInfo != null) {
					mySSID = wifiSecurityInfo.getSSID();
				}
				else {
					// Without security info the current SSID is used as reported by the platform,
					// possibly in quotes.
					mySSID = wifiMan.getConnectionInfo().getSSID();
				}
				Log.v(TAG, "SSID: " + mySSID);

				// When forcing WiFi, explicitly connect the phone to the SSID we have.
				if (forceWiFi) {
					// On the first connect the join error is shown as a fatal error; on reconnects
					// it is silent.
					String connectError = connectPhoneToWifi(connectAttempts);
					if (connectError != null) {
						if (mNumberOfConnects == 0) {
							fatalError(connectError);
						}
						return null;
					}
				}
				else {
					// Without forced Wi-Fi the device id is set here; otherwise connectPhoneToWifi
					// sets it.
					setDeviceId();
				}

				String mobileServerIP = mAppProperties.getMeAddress();
				Log.v(TAG,"ME Address: " + mobileServerIP);
				// A configured address that fails to resolve is logged, and discovery takes over
				// below.
				if ( ( mobileServerIP != null ) ) {
					try{
						serverIpAddress = InetAddress.getByName(mobileServerIP);
					}
					// If an error, ignore it, and we'll go down to the discovery methodology.
					catch ( Throwable th) {
						Log.e(TAG, "Unable to get InetAddress of host >" + mobileServerIP + "<");
					}
					// Need to know the port...
					if (serverIpAddress != null)
						serverPort = Integer.valueOf(mAppProperties.getMePort());
				}

				Log.v(TAG,"ME IP Address: " + serverIpAddress);

				// If we don't have a host IP address, need to try and discover the server.
				if (serverIpAddress == null) {
					// Discovery runs only while the address is unknown, so a discovered server is
					// reused on reconnects.
					String connError = discoverServer();

					if ( connError != null ) {
						if (mNumberOfConnects == 0) {
							fatalError(connError);
						}
						// Remove any configured network (i.e. connection) to cause it to be dropped.
						removeConfiguredNetwork();
						// Dropping the network makes the next attempt rejoin from scratch.
						return null;
					}
				}

				Log.i(TAG,"Connecting to server at " + serverIpAddress + ":" + serverPort);
				// connectSocket returns an error text, but success is judged by connectedSocket.
				String connError = connectSocket();
				if (connectedSocket == null) {
					Log.e(TAG, "Unable to establish socket connection to mobile engine");
					// If first try to connect, then put up error.
					if (mNumberOfConnects == 0) {
						promptIfErrorOnInitialConnect(connError);
						// After the first failed connect the counter returns to -1 so the user can
						// retry.
						resetNumberOfConnects();
					}
					// Remove any configured network (i.e. connection) to cause it to be dropped.
					removeConfiguredNetwork();
				}
				else {						
					// Tells AppProperties the server has been reached; disconnect clears this.
					mAppProperties.setInitialConnectToMeComplete(true);
					if ((mNumberOfConnects == 0) && (mAppProperties.getMeAddress() != null) ) {
						mService.sendToClients(Message.obtain(null, 116));
					}
					// Counting only successes makes every later attempt a reconnect.
					mNumberOfConnects++;
				}
			}
			catch (Throwable th) {
				Log.e(TAG, "Unexpected exception during connect.", th);
				if (mNumberOfConnects == 0) {
					promptIfErrorOnInitialConnect(null);
				}
			}
			return connectedSocket;
		}

		/**
		 * Returns null once the phone is on mySSID, or an error text. The current connection is
		 * reused when it is already mySSID and enabled, except that it is rejoined when the
		 * attempt count is a multiple of 3, including 0 after a failed connect. Otherwise it
		 * disconnects, finds or adds the configuration, enables it and waits for the broadcast.
		 */
		protected String connectPhoneToWifi(int numberOfConnectFailures) {
			String retVal = null;

			int retryCount = 0;

			retVal = null;

			// Each pass ends at the break at its end.
			while (retryCount < 1) {
				if (retryCount > 0) {
					try {
						Log.i(TAG, "Sleeping five seconds...");
						Thread.sleep(5000);
					} catch (Throwable e) {
						Log.e(TAG, "Sleep interrupted", e);
					}

					/* re-enable WiFi if necessary */

					if (!wifiMan.isWifiEnabled()) {
						wifiMan.setWifiEnabled(true);
						waitForWiFiEnableChange(true, 250, 20);
					}
					Log.i(TAG, "connectPhoneToWifi retry = " + retryCount);
				}

				/* Make sure we are not already connected to the network! */
				String currentSSID = getSsidOfConnectedNetwork();

				// Null means not associated, so there is nothing to reuse or disconnect.
				if (currentSSID != null) {
					Log.i(TAG, "currentSSID = >" + currentSSID
							+ "< configured SSID = >" + mySSID + "<");

					// Reuse also needs the radio to be fully enabled.
					int wifiState = wifiMan.getWifiState();

					/* determine if we can reuse the existing wifi connection */
					boolean reuseExistingWifiConnection = true;

					/*
					 * if right after starting app, or previous connection not
					 * successful, re-connect even if currentSSID.equals(mySSID)
					 */
					if (!(numberOfConnectFailures == 0 && retryCount == 0 && lastConnectSuccessful)) {
						/*
						 * if numberOfConnectFailures is >0, keep trying and
						 * disconnect every 3rd time
						 */
						if (numberOfConnectFailures % 3 == 0) {
							reuseExistingWifiConnection = false;
						}
					}

					// Example: attempts 1 and 2 reuse the current network; attempts 3 and 6, or
					// attempt 0 after a failed connect, rejoin it.
					if (currentSSID.equals(mySSID) && wifiState == WifiManager.WIFI_STATE_ENABLED
							&& reuseExistingWifiConnection) {
						Log.i(TAG,
								"Re-using existing Wifi connection. SSID = "
										+ currentSSID);
						if (mNumberOfConnects == 0) {
							setDeviceId();
							mService.sendToClients(Message.obtain(null, 115));
						}
						return null;
					} else { /* need to disconnect */
						Log.i(TAG,
								"Disconnecting from existing Wifi connection. SSID = "
										+ currentSSID);
						boolean disconnectionSuccessful = false;
						// Up to three tries, five seconds apart when the platform refuses.
						for (int i = 0; i < 3; i++) { /*
													 * try 3 times to disconnect
													 * before giving up
													 */
							if (!wifiMan.disconnect()) {
								Log.e(TAG,
										"ERROR: Unable to disconnect from current SSID = "
												+ currentSSID + " retryCount="
												+ i);

								try {
									int millis = 5000;
									Log.i(TAG,
											"Sleeping five seconds due to wifiMan.disconnect() call not being successful...");
									Thread.sleep(millis);

								} catch (Throwable e) {
									Log.e(TAG, "Sleep interrupted", e);
								}
							} else {
								disconnectionSuccessful = true;
								break;
							}
						}

						if (disconnectionSuccessful) {
							// Checks again after disconnecting, then waits up to 500 ms plus 20
							// more checks of 500 ms for the SSID to clear.
							currentSSID = getSsidOfConnectedNetwork(); /*
																		 * don't
																		 * know
																		 * if
																		 * I
																		 * trust
																		 * the
																		 * disconnect
																		 * so
																		 * check
																		 * again
																		 */
							if (currentSSID != null && !currentSSID.equals("")) {
								/*
								 * wait for WiFi to disconnect from the
								 * 'current' network
								 */
								try {
									Log.i(TAG,
											"Waiting for WiFi to disconnect.  Current WiFi='"
													+ currentSSID + "'");
									Thread.sleep(500);
									currentSSID = getSsidOfConnectedNetwork();
									// At most 20 extra checks, about 10.5 s in total with the
									// first sleep.
									int waitCount = 0;
									while (waitCount < 20
											&& currentSSID != null
											&& !currentSSID.equals("")) {
										Log.i(TAG,
												"Still waiting for WiFi disconnect.  Current WiFi='"
														+ currentSSID + "'");
										Thread.sleep(500);
										currentSSID = getSsidOfConnectedNetwork();
										++waitCount;
									}
								} catch (Throwable e) {
									Log.w(TAG,
											"Error occurred while waiting for WiFi to disconnect from current network.",
											e);
								}
							}
						}
					}
				}

				/* if the wifi connection could not be re-used */
				removeConfiguredNetwork();
				// Reset so the broadcast receiver's result from this attempt alone is used.
				isWirelessConnected = false; /* start fresh */
				configuredNetworkId = -1;

				/*
				 * Check if we need to add the wifi configuration to wifi file.
				 */
				List<WifiConfiguration> wifiConfigs = wifiMan
						.getConfiguredNetworks();
				// Reuses an existing saved configuration for mySSID if there is one, instead of
				// adding a duplicate.
				Iterator<WifiConfiguration> wifiConfigsItr = wifiConfigs
						.iterator();

				while (wifiConfigsItr.hasNext()) {
					WifiConfiguration wifiConfig = wifiConfigsItr.next();
					// Saved SSIDs may be quoted or not, so both forms are matched.
					if (wifiConfig.SSID.equals(mySSID)
							|| wifiConfig.SSID.equals("\"" + mySSID + "\"")) { /*
																				 * found
																				 * configured
																				 * network
																				 */

						configuredNetworkId = wifiConfig.networkId;

						Log.i(TAG, "Found configured network "
								+ wifiConfig.SSID + ", id = "
								+ configuredNetworkId);
						break;
					}
				}

				/* add the network if no configuration exists yet */

				if (configuredNetworkId == -1) { /*
												 * need to add the configuration
												 */

					retVal = null;

					// Up to three tries; between tries the old configuration is deleted and Wi-Fi
					// is toggled off and on.
					int maxLoopCount = 3;
					int currentLoopCount = 0;
					while (currentLoopCount < maxLoopCount) {
						Log.i(TAG, ">>> START add configuration for SSID = "
								+ mySSID + "  WIFI ENABLED? "
								+ wifiMan.isWifiEnabled());
						/* Next line is where the WiFi connection starts...... */

						configuredNetworkId = wifiMan.addNetwork(wifiSecurityInfo
								.getWifiConfiguration());
						// addNetwork returns -1 on failure and the new id otherwise.
						if (configuredNetworkId >= 0) {
							break;
						}

						String errorMsg = myGetString(GlobalState.getResId(
								mService, "string",
								"mob_sh_unable_to_add_network"))
								+ " "
								+ "\"" + mySSID + "\".";
						Log.e(TAG, ">>> " + errorMsg + "retryCount="
								+ currentLoopCount);
						++currentLoopCount;
						// After the third failure the error text is returned.
						if (currentLoopCount == maxLoopCount) {
							retVal = errorMsg;
						} else {
							/* Maybe something got into a 'bad state?' */
							try {
								/*
								 * Clean up WiFi config so we can start with a
								 * 'clean' phone
								 */
								deleteWiFiConfigIfExists(wifiSecurityInfo
										.getWifiConfiguration());

								// The radio is toggled so the next addNetwork starts from a fresh
								// Wi-Fi state.
								boolean wasWifiEnabled = wifiMan
										.setWifiEnabled(false);
								Log.i(TAG, "Disable WiFi result = "
										+ wasWifiEnabled);
								waitForWiFiEnableChange(false, 500, 10);
							} catch (Throwable e) {
								Log.e(TAG, "Sleep interrupted", e);
							} finally {
								// Re-enabled in finally so the radio comes back on even if the off
								// step threw.
								boolean wasWifiEnabled = wifiMan
										.setWifiEnabled(true);
								Log.i(TAG, "Re-enable WiFi result = "
										+ wasWifiEnabled);
								waitForWiFiEnableChange(true, 500, 20);
							}
						}
					}
				}

				/* proceed only if a network configuration is available */
				if (configuredNetworkId >= 0) {

					Log.i(TAG, ">>> END add configuration");

					Log.i(TAG, ">>> START connect to network");

					// Passing true disables other networks so the phone joins this one.
					if (!wifiMan.enableNetwork(configuredNetworkId, true)) {
						String errorMessage = myGetString(GlobalState.getResId(
								mService, "string",
								"mob_sh_unable_to_connect"));
						retVal = errorMessage + " " + "\"" + mySSID + "\".";
						Log.e(TAG, ">>> " + retVal);

						removeConfiguredNetwork();
					} else {
						/*
						 * wait for connection; it is not guaranteed that 'true'
						 * means we are actually connected!!
						 */

						Log.i(TAG, ">>> END connect to network");

						Log.i(TAG, ">>> Calling waitForWiFiConnection()");

						// true does not prove the join, so the broadcast and connectivity manager
						// are waited on.
						boolean isConnected = waitForWiFiConnection();

						if (isConnected) {
							Log.i(TAG, ">>> END waitForWiFiConnection()");

							Log.i(TAG, ">>> START getConnectionInfo");

							WifiInfo wifiInfo = wifiMan.getConnectionInfo();
							int networkId = wifiInfo.getNetworkId();
							// -1 means the phone is not associated despite the broadcast, so the
							// configuration is removed.
							if (networkId != -1) {
								if (mNumberOfConnects == 0) {
									mService.sendToClients(Message.obtain(null, 115));
								}

								Log.e(TAG, ">>> getConnectionInfo SUCCESS");
								setDeviceId();
								break;
							} else {
								String errorMessage = myGetString(GlobalState
										.getResId(mService, "string",
												"mob_sh_unable_to_get_wifi_info"));
								retVal = errorMessage;
								Log.e(TAG, ">>> " + retVal);
								removeConfiguredNetwork();
							}
						} else {
							// Timed out: the error text gets the SSID substituted for its first
							// placeholder.
							String errorMessage = myGetString(GlobalState
									.getResId(mService, "string",
											"mob_sh_timed_out_connecting"));

							// The text format uses placeholder {0}; e.g. "Timed out on {0}" with
							// SSID Store gives "Timed out on Store".
							retVal = MessageFormat.format(errorMessage,
									new String[] { mySSID });
							
							Log.e(TAG, ">>> " +retVal);
						}
					}
				}
				// Ends the pass; retVal holds the result.
				break;
			}
			return retVal;
		}

		/**
		 * Removes saved configurations with the same quoted SSID and identical key-management
		 * bits, so a stale entry of the same kind is cleared before re-adding.
		 */
		public void deleteWiFiConfigIfExists(WifiConfiguration originalConfig) {
			if (originalConfig != null) {
				List<WifiConfiguration> wifiConfigs = wifiMan
						.getConfiguredNetworks();
				for (int i = 0; i < wifiConfigs.size(); i++) {
					WifiConfiguration wifiConfig = wifiConfigs.get(i);
					// Both sides are quoted here, since the configuration built by
					// generateWifiConfig quotes its SSID.
					if (originalConfig.SSID.equals(wifiConfig.SSID)) {
						BitSet allowedKeyManagement = originalConfig.allowedKeyManagement;
						BitSet wifiConfigAllowedKeyManagement = wifiConfig.allowedKeyManagement;
						if (allowedKeyManagement != null && allowedKeyManagement
								.equals(wifiConfigAllowedKeyManagement)) {
							int networkId = wifiConfig.networkId;
							boolean removed = wifiMan.removeNetwork(networkId);
							Log.i(TAG,
									"WiFi config removed successfully = "
											+ removed + ", networkId="
											+ networkId);
						}
					}
				}
			}
		}

		/**
		 * Refreshes the cached device id once the network is known.
		 */
		protected void setDeviceId() {
			mDeviceID = mAppProperties.getDeviceId();
		}

		/**
		 * Sends the multicast request from a separate thread while this thread blocks on receive
		 * for one reply. The socket timeout is the response timeout, and sends are spaced a third
		 * of it apart, rounded up. A valid reply sets the server address and port. Returns null on
		 * success or an error text.
		 */
		protected String discoverServer() {
			try {

				String retVal = null;

				/* discover only if the server address is not yet known */
				if (serverIpAddress == null) {
					/* Use a proprietary protocol to discover the local server */
					WifiManager.MulticastLock multicastLock = null;
					MulticastSocket multicastSocket = null;

					// A failure to create the socket is reported as unable to discover.
					try {
						multicastSocket = new MulticastSocket();
					} catch (IOException e) {
						Log.e(TAG, "Exception creating multicast socket", e);
						String errorMsg = myGetString(GlobalState.getResId(mService, "string", "mob_sh_unable_disc_server"));
						return errorMsg;
					}

					try {
						multicastLock = wifiMan.createMulticastLock(TAG);
						multicastLock.acquire();
						int responseTimeout = mAppProperties.getResponseTimeoutMsecs();
						// Example: timeout 10000 gives 3334 ms between sends, so three sends fit
						// within one receive timeout.
						int sendIntervalMsecs = responseTimeout / 3;
						if (responseTimeout % 3 != 0) {
							sendIntervalMsecs += 1;
						}
						// One receive timeout bounds the whole discovery wait.
						multicastSocket.setSoTimeout(responseTimeout);
						// In MulticastSocket, true means loopback is disabled; it is turned off so
						// the device does not receive its own request.
						boolean loopbackDisabled = multicastSocket.getLoopbackMode();
						Log.i(TAG, "Initial multicast loopback mode = " + (loopbackDisabled ? "disabled" : "enabled"));
						if (!loopbackDisabled) {
							multicastSocket.setLoopbackMode(true);
							loopbackDisabled = multicastSocket.getLoopbackMode();
							Log.i(TAG, "Multicast loopback mode after disable = " + (loopbackDisabled ? "disabled" : "enabled"));
						}

						// Binds outgoing multicast to the Wi-Fi interface when DHCP info is
						// available.
						DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();
						if (dhcpInfo != null) {
							int ipAddress = dhcpInfo.ipAddress;
							byte[] quads = new byte[4];
							for (int k = 0; k < 4; k++) {
								// The lowest byte of the int becomes the first of the four address
								// bytes.
								quads[k] = (byte) ((ipAddress >> k * 8) & 0xFF);
							}

							Inet4Address inetAddress = (Inet4Address) Inet4Address.getByAddress(quads);
							try {
								// A failure here is logged and the default interface is used.
								multicastSocket.setInterface(inetAddress);
							} catch (Throwable e) {
								Log.e(TAG, "setInterface()", e);
							}
						}

						// The send thread shares this socket; it is closed in finally here, which
						// ends any later sends.
						new MulticastSendThread(multicastSocket, sendIntervalMsecs).start();

						// Gives the sender a chance to start before receive blocks.
						Thread.yield(); /* yield to give thread a chance to start */
						
						/* Wait for a single response packet */

						while (true) {
							// Replies longer than 100 bytes are cut. The whole buffer is turned
							// into a string, so trailing zero bytes follow the data into the last
							// field.
							byte[] buffer = new byte[100]; /* pick some reasonable size */

							DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
							try {
								Log.i(TAG, "Starting multicast receive, is lock held=" + multicastLock.isHeld());
								// Blocks until a reply arrives or the response timeout passes.
								multicastSocket.receive(packetReceived);

								// Decoded with the platform default charset.
								String dataPacket = new String(packetReceived.getData());

								final String EXPECTED_RESPONSE = "ibm|mobile|server|";

								if (dataPacket.startsWith(EXPECTED_RESPONSE)) {

									// Exactly four ':' fields: the second is the host and the
									// third the port.
									String[] data = dataPacket.split(":");

									// Any other count is reported as an invalid reply.
									if (data.length != 4) {
										Log.e(TAG,"Invalid number of elements in discover server response >" +dataPacket+ "<");
										retVal = myGetString(GlobalState.getResId(mService, "string", "mob_sh_invalid_disc_server"));
									} else {
										// Setting the address also stops the send thread after its
										// current pause.
										serverIpAddress = InetAddress.getByName(data[1]);
										serverPort = Integer.valueOf(data[2]);

										/* avoid having to wait for timeout */
										synchronized (multicastSocket) {
											multicastSocket.notify();
										}
										
										if (mNumberOfConnects == 0) {
											mService.sendToClients(Message.obtain(null, 116));
										}
									}
									// One reply is taken, valid or not.
									break;
								} else {
									// A datagram without the expected prefix ends discovery with
									// an error.
									retVal = myGetString(GlobalState.getResId(mService, "string", "mob_sh_invalid_disc_server"));
									Log.e(TAG, retVal + ">"+dataPacket+"<");
									break;
								}
							} catch (SocketTimeoutException e) {
								// No reply within the response timeout.
								String errorMsg = myGetString(GlobalState.getResId(mService, "string", "mob_sh_disc_server_timeout"));
								Log.e(TAG, errorMsg, e);
								retVal = errorMsg;
								break;
							} catch (Throwable e) {
								String errorMsg = myGetString(GlobalState.getResId(mService, "string", "mob_sh_disc_server_error"));
								Log.e(TAG, errorMsg, e);
								retVal = errorMsg;
								break;
							}
						}
					} catch (Throwable e) {
						retVal = myGetString(GlobalState.getResId(mService, "string", "mob_sh_unable_disc_server"));
						Log.e(TAG, retVal, e);
					} finally {
						// Closing the socket also makes later sends on the other thread fail.
						if (multicastSocket != null) {
							multicastSocket.close();
						}
						if (multicastLock != null) {
							multicastLock.release();						
						}
					}

				} else {
					// Address already known: discovery is skipped and null is returned.
					if (mNumberOfConnects == 0) {
						Log.i(TAG, "Skipping ME discovery process");
					}
				}
				return retVal;
			} catch (Throwable thrown) {
				throw thrown;
			}
		}
        
        /**
         * Registers the receiver, then waits on it for up to the Wi-Fi connect timeout. Afterwards
         * it polls the active network for up to about 10.5 s until it is available Wi-Fi. The
         * result is isWirelessConnected. On failure, unless terminating, the configuration is
         * removed and Wi-Fi switched off; on the first connect it is switched back on after 3 s.
         */
        protected boolean waitForWiFiConnection() {

            // One receiver is reused across waits.
            if (wifiBcastReceiver == null) {
                wifiBcastReceiver = new WiFiBcastReceiver();
            }
        	
            // Create the intent filter.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("android.net.wifi.STATE_CHANGE");
            iFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
            iFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

            // Register the intent filter.
            Date startWifiConnWait = new Date();
            // Registered before the wait so a broadcast cannot be missed while entering it.
            mService.registerReceiver(wifiBcastReceiver, iFilter);
            wifiBcastReceiver.isRegistered = true;

        	// Waiting on the receiver's monitor pairs with the notify in onReceive; a timeout just
        	// continues.
        	synchronized(wifiBcastReceiver) {
	        	try {
	        		// Wait for the WIFI Broadcast to come through.
	        		wifiBcastReceiver.wait(mAppProperties.getWifiConnectTimeoutMsecs());
	        	}catch (Throwable e) {
	        		Log.e(TAG, "wifi bcast wait() interrupted", e);
	        	}
        	}

            ConnectivityManager connectivityManager = (ConnectivityManager) mService.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo connectionInfo = connectivityManager.getActiveNetworkInfo();

            // Log network info
            logActiveNetworkInfo(connectionInfo);

            // Wait for the connectivity manager to report an available wifi network.
            if (connectionInfo == null || connectionInfo.getType() != ConnectivityManager.TYPE_WIFI || !connectionInfo.isAvailable()) {
                // The broadcast may arrive before the network is usable, so availability is polled
                // separately.
                Log.i(TAG, "Waiting for network to be available.");
                try {
                    Thread.sleep(500);

                    connectionInfo = connectivityManager.getActiveNetworkInfo();
                    logActiveNetworkInfo(connectionInfo);
                    // Up to 20 more checks 500 ms apart after the first sleep.
                    for (int networkWaitAttempt = 0; networkWaitAttempt < 20; networkWaitAttempt++) {
                        if (connectionInfo != null && connectionInfo.getType() == ConnectivityManager.TYPE_WIFI && connectionInfo.isAvailable()) {
                            break;
                        }
                        Log.i(TAG, "Still waiting for network to be available.");
                        Thread.sleep(500);

                        connectionInfo = connectivityManager.getActiveNetworkInfo();
                        logActiveNetworkInfo(connectionInfo);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Wait for network to be available was interrupted.", t);
                }
            }

            Date now = new Date();
            long elapsedTime = now.getTime() - startWifiConnWait.getTime();

        	// The receiver unregisters itself on success; this covers the case where it never
        	// fired.
        	if (wifiBcastReceiver.isRegistered) {
	        	try {
	        		if( mService != null ) {
	        			mService.unregisterReceiver(wifiBcastReceiver);
	        		} else {
	        			Log.e(TAG, "Unable to unregister wifiBcastReceiver...mService is null" );
	        		}
    			}catch (Throwable e) {
    				Log.e(TAG, "unregisterReceiver...wifiBcastReceiver = " + wifiBcastReceiver, e);
    			}
        	}

            // Set by the receiver; still false if no matching broadcast came.
            boolean connected = isWirelessConnected;
   		    if (connected) {
   		    	Log.i(TAG, "Wifi bcast results received after " + elapsedTime + " msec");
   		    } else {
		    	Log.i(TAG, "Wifi bcast results NOT received after " + elapsedTime + " msec");
                // Don't change device wireless settings if we are terminating
		    	if (!mTerminating) {
		    	    // Remove the configured network before turning off wifi
		    	    removeConfiguredNetwork();
		    	    // On reconnects Wi-Fi is left off; checkWiFiEnabled turns it on again at the
		    	    // next attempt.
		    	    if (mNumberOfConnects > 0) {
		    	        // This is not our first attempt - only disable
		    	        // first turn off wifi
		    	        boolean wifiDisAbleResult = wifiMan.setWifiEnabled(false);
		    	        Log.i(TAG, "Result of setting wifi DISabled = " + wifiDisAbleResult);                
		    	    } else {
		                // Attempting to connect for first time. Disable and then re-enable wifi
		    	        // first turn off wifi
		    	        boolean wifiDisAbleResult = wifiMan.setWifiEnabled(false);
		    	        Log.i(TAG, "Result of setting wifi DISabled on first connect = " + wifiDisAbleResult);
		                try {
		                    // sleep a while before re-enabling wifi
		                    Thread.sleep(3000);
		                } catch (Throwable exc) {
		                    Log.e(TAG, "Connect wifi disable sleep interrupted", exc);
		                }
                        // First connect: the radio is cycled so the next try starts from a fresh
                        // state.
                        boolean wifiEnableResult = wifiMan.setWifiEnabled(true);
		                Log.i(TAG, "Result of re-enabling wifi on first connect = " + wifiEnableResult);
		    	    }
		    	}
		    }

            return connected;
        }

        /**
         * Debug logging of the active network only.
         */
        protected void logActiveNetworkInfo(NetworkInfo connectionInfo) {
            Log.d(TAG, "***** NETWORK INFO *****");
            Log.d(TAG, "Connection info: " + connectionInfo);
            Log.d(TAG, "Does connectivity manager have an active network? " + (connectionInfo != null));
            if (connectionInfo != null) {
                Log.d(TAG, "Connectivity manager's active network is: " + connectionInfo.toString());
                Log.d(TAG, "Is connectivity manager's active network wifi? " + (connectionInfo.getType() == ConnectivityManager.TYPE_WIFI));
                Log.d(TAG, "Is connectivity manager's active network available? " + connectionInfo.isAvailable());
                Log.d(TAG, "Is connectivity manager's active network connected? " + connectionInfo.isConnected());
            }
            Log.d(TAG, "************************");
        }

        /**
         * Polls after an initial sleep until the radio reaches the wanted state. Example: (true,
         * 500, 20) waits at most 500 + 20 x 500 = 10500 ms. An interruption is logged and ends the
         * wait.
         */
        protected void waitForWiFiEnableChange(boolean toEnabled, int waitMsecPerAttempt, int maxAttempts) {

            // Wait until the wifi radio reaches the requested state
            if (wifiMan.isWifiEnabled() != toEnabled) {
                Log.i(TAG, "Waiting for Radio to turn "   + (toEnabled ? "on" : "off") + ".");
                
                try {
                    Thread.sleep(waitMsecPerAttempt);
                    // Stops as soon as the state matches.
                    for (int wifiDisableWaitAttempt = 0; wifiDisableWaitAttempt < maxAttempts; wifiDisableWaitAttempt++) {
                        if (wifiMan.isWifiEnabled() == toEnabled) {
                            break;
                        }
                        Log.i(TAG, "Still waiting for Radio to turn "  + (toEnabled ? "on" : "off") + ".");
                        Thread.sleep(waitMsecPerAttempt);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Sleep was interrupted while waiting for WiFi radio to turn "  + (toEnabled ? "on" : "off") + ".", t);
                }
            }
        }

        /**
         * Returns an unconnected socket, or null on any error, including a failure building the
         * TLS factory.
         */
        protected Socket getNewSocket() {
            Socket newSocket = null;

            try {
                // The factory creates the socket unconnected; connectSocket connects it and then
                // runs the handshake.
                if (mAppProperties.isSslEnabled()) {
                    newSocket = getSSLSocketFactory().createSocket();
                    String protocol = mAppProperties.getProtocol();
                    // Limits the TLS socket to the configured protocol only.
                    if (protocol != null) {
                        String[] protocolArray = {protocol};
                        ((SSLSocket)newSocket).setEnabledProtocols(protocolArray);
                    }
                } else {
                    newSocket = new Socket();
                }
            } catch (Throwable t) {
                Log.e(TAG, Log.getStackTraceString(t));
            }
            return newSocket;
        }

        /**
         * The first attempt uses a fixed 5 s timeout, and on timeout a fresh socket retries with
         * the configured connect timeout. Then read timeout and linger are set and the warnings
         * reset. For TLS the handshake runs here, and its failure closes the socket. Callers judge
         * success by connectedSocket, not by the returned text.
         */
        protected String connectSocket() {
        	
            // A fresh socket on every attempt, since a socket that failed to connect cannot be
            // reused.
            connectedSocket = getNewSocket();
            if (connectedSocket == null) {
                return myGetString(GlobalState.getResId(mService, "string", "mob_sh_unable_to_allocate_socket"));
            }
            
            String result = null;
            try {
			InetSocketAddress remoteSockAddr = null;
			try {
                // An unresolved address or an out-of-range port throws IllegalArgumentException
                // here.
                remoteSockAddr = new InetSocketAddress(serverIpAddress, serverPort);
                Log.i(TAG, "Connecting to ME at (" + serverIpAddress + ") and port (" + serverPort + ")");
			} catch (IllegalArgumentException ex) {
		    	Log.e(TAG, "ERROR: remote IP address (" + serverIpAddress + ") or port ("
		    			+ serverPort + ") is invalid.");
			    Log.e(TAG, Log.getStackTraceString(ex));
				return "Either IP address or port is invalid";
			}
			
			try {
			    // Attempt to connect.  Attempt to connect this socket to the server.
				try {
		            Log.i(TAG, "Starting first connect");
	                // A short first try lets a slow network get a second, longer try.
	                connectedSocket.connect(remoteSockAddr, 5000);
				} catch( SocketTimeoutException ste ) {
					
					Log.w(TAG, "WARNING: A timeout occurred connecting to the ME. Trying again", ste);
                    // A socket whose connect timed out is closed and cannot be reused.
                    connectedSocket = getNewSocket();
                    if (connectedSocket == null) {
                        Log.e(TAG, "ERROR: Unable to get new socket for second ME connect attempt.");
                        throw ste;
                    }

					// try again
					connectedSocket.connect(remoteSockAddr, mAppProperties.getConnectTimeoutMsecs()); 
				}

                Log.i(TAG, "Connection established");
			    // Reads time out after the response timeout until socketReadLoop sets its own
			    // per-read value.
			    connectedSocket.setSoTimeout(mAppProperties.getResponseTimeoutMsecs());
			    // On close, up to 3 s are allowed to send pending data.
			    connectedSocket.setSoLinger(true,  3);  // 3 seconds to send data if we get closed.
				
                // A new connection starts a new outage, so both warnings can fire again.
                displayedFirstWarning = false;
				displayedSecondWarning = false;
				
                // Plain sockets are done here; TLS continues with the handshake.
                if (!mAppProperties.isSslEnabled()) {
                    return null;
                }
                
                // SSL socket
                try {
                    // Set the host name of the server address to its IP address string,
                    // so that no reverse dns lookup is done during the handshake.
                    String serverIpAddr = serverIpAddress.getHostAddress();
                    // Uses the literal address so the handshake does no reverse lookup.
                    injectHostname(connectedSocket, serverIpAddr);
                    // Do the handshake.
                    ((SSLSocket)connectedSocket).setUseClientMode(true);
                    ((SSLSocket)connectedSocket).startHandshake();
                    SSLSession session = ((SSLSocket)connectedSocket).getSession();
                    if (session == null) {
                        Log.e(TAG, "ERROR: Session not established.  Probably handshake error.");
                    }else {
                        Log.e(TAG, "SSL socket connected using cipher suite: " + session.getCipherSuite());
                    }
                } catch (SSLException e) {
                    Log.e(TAG, "ERROR: SSL handshake failed.", e );
                    // Set return value to exception message and drop the socket.
                    result = e.getMessage();
                    // The failed TLS socket is closed and the exception text returned as the
                    // error.
                    connectedSocket.close();
                    connectedSocket = null;
                    return result;
                }
                return null;
			}catch( SocketTimeoutException ste ) {
				
				// The second connect attempt timed out too.
				Log.e(TAG, "ERROR: A timeout occurred connecting to the mobile engine.");
				
				connectedSocket = null;
				return myGetString(GlobalState.getResId(mService, "string", "mob_sh_connect_server_timeout"));
				
			}catch( Throwable t ) {
			    // Other connect errors leave the socket null and return null text.
			    Log.e(TAG, "ERROR: Establishing the socket connection. " + t);
			    Log.e(TAG, Log.getStackTraceString(t));
				connectedSocket = null;
				return result;
			}
            } catch (Throwable t) {
                Log.e(TAG, "ERROR: connectSocket() " + t);
                Log.e(TAG, Log.getStackTraceString(t));
                connectedSocket = null;
                return result;
            }
        }

        /**
         * Uses reflection to set the host name of the socket's remote address
         * to the given string, so that no reverse dns lookup is done for it.
         *
         * @param sock open socket
         * @param hostname string to use in place of hostname
         */
        private void injectHostname(Socket sock, String hostname) {
            try {
                // Relies on InetAddress having a private field named hostName; where it does not
                // exist the exception is logged and nothing changes.
                Field field = InetAddress.class.getDeclaredField("hostName");
                field.setAccessible(true);
                field.set(sock.getInetAddress(), hostname);
            } catch (Exception e) {
                Log.i(TAG, "Exception injecting hostname", e);
            }
        }

        /**
         * Shows the error in dialog 9, adds a scan-QR hint when that button is enabled, and resets
         * the connect counter so the user can retry.
         */
        protected void fatalError(String errorStr) {
            Log.e(TAG, "fatalError(): " + errorStr);

            String qrScanStr = null;
            // The hint follows a blank line after the error text.
            if(mAppProperties.isShowScanQRButton()) {
            	// If supported, append string to prompt user to scan new QR code.
            	qrScanStr = myGetString(GlobalState.getResId(mService, "string", "mob_sh_press_exit_qr"));
            }

            // Update the error information for the activity.
            Message msg = buildMessage(107,
                new String[]{
                    "ERROR_TEXT:" + errorStr + (qrScanStr == null ? "" :
                                                 ("\n\n" + qrScanStr)),
                    "SHOW_DIALOG:9"});
            // Send to all activities.
            mService.sendToClients(msg);

            // Lets the next connect() call through as a first attempt.
            resetNumberOfConnects();
        }


        /**
         * Only a counter of 0 is reset, so after any successful connect the count is kept.
         */
        protected void resetNumberOfConnects() {
            synchronized (mSynchronizationObject) {
                // Setting the mNumberOfConnects to -1 will ensure that the next time
                // through the connection is handled as the first time.  If this has
                // been a series of failures, the others have been ignored.
                if (mNumberOfConnects == 0) {
                    // Lets connect() start again.
                    mNumberOfConnects = -1;
                }
            }
        }

        /**
         * Check whether WiFi is enabled.
         *
         * @return int 0 if WiFi enabled or could be enabled, -1 if processing cannot continue
         */
        protected int checkWiFiEnabled() {

        	// check has WIFI been enabled?
        	if (wifiMan.isWifiEnabled() == false) {

        		// if there have not been any connections, then this is the first.
        		// Ask the user if it is OK to enable the WIFI connection.
        		if(mNumberOfConnects == 0 && mEnableWiFi == false ) {

                    // Display the error message to the user.
        			String wifiError = myGetString(GlobalState.getResId(mService, "string", "mob_sh_wifi_not_enabled"));
                    // First attempt without permission to enable Wi-Fi: the user is asked with
                    // dialog 6 and state 1, and the attempt is abandoned.
                    Message msg = buildMessage(107, new String[]{"ERROR_TEXT:" + wifiError, "SHOW_DIALOG:6", "STATE:1"});
                    // Send to all activities.
                    mService.sendToClients(msg);
                    mService.sendToClients(Message.obtain(null, 103));

                	Log.i(TAG, "WIFI is not enabled...prompting user");
                	// The next connect() counts as a first attempt again.
                	resetNumberOfConnects();
                	return -1;
                }else {
                	// Either permission was given or this is a reconnect, so Wi-Fi is switched on
                	// without asking.
                	Log.i(TAG, "Enabling WIFI per user authorization");
                	// Otherwise enable the WiFi.
		        	boolean retval = wifiMan.setWifiEnabled(true);
		        	// A refusal is a fatal error on the first connect and silent on reconnects.
		        	if(retval == false) {
                        // If this was the first time through, process the
                        // failure by reporting a fatal error.
                        if (mNumberOfConnects == 0) {

				            String wifiError = myGetString(GlobalState.getResId(mService, "string", "mob_sh_wifi_enable_error"));

				            // Display the error message to the user.
				            fatalError(wifiError);
                        }
				        
				        return -1;
		        	}else {
		        		Log.i(TAG, "WiFi was successfully enabled.");
		        		// Waits up to 10.5 s for the radio to come on before the next steps.
		        		waitForWiFiEnableChange(true,
				                               500,
				                                20);
		        	}
		        }
		    }

            return 0;
        }

        /**
         * Static IP address check.
         *
         * @return int always 0
         */
        protected int checkStaticIp() {
            // Hook for subclasses; returning -1 would stop the connect.
            return 0;
        }

        String copyright() {
        	return ("\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n");
        }
	}

	/**
	 * Sends the discovery datagram up to three times to the configured group and port, sleeping
	 * the interval between sends. It stops once serverIpAddress is set by the receiving thread.
	 */
	protected class MulticastSendThread extends Thread {
		
		private final String TAG = MulticastSendThread.class.getSimpleName();
		
		/**
		 * Shared with discoverServer, which receives on it and closes it when done.
		 */
		protected MulticastSocket socket;		
		/**
		 * Pause between sends, a third of the response timeout rounded up.
		 */
		protected int bcastRespTimeoutMsecs;		
		
		public MulticastSendThread ( MulticastSocket inSocket, int timeOutValue ) throws IOException {
			super("MulticastSendThread");

			socket = inSocket;
			bcastRespTimeoutMsecs = timeOutValue;
		}

		/**
		 * Send errors are logged per try; the loop continues.
		 */
		public void run() {
			Log.i(TAG, "MulticastSendThread running.");
			try {
		        // Try to discover the server on the LAN by multicast, with up to 3 tries.
		        InetAddress groupAddress = InetAddress.getByName(mAppProperties.getMulticastAddress());                
		        // Request text is the client prefix alone.
		        byte[] buf = "ibm|mobile|client|".getBytes();
		        // Lets the receiving thread reach receive before the first send.
		        yield();
		        // Three sends in total at most.
		        for (int i = 0; i < 3; i++) {
		                try
		                {
		                        DatagramPacket packet = new DatagramPacket(buf, buf.length, groupAddress, mAppProperties.getMulticastPort());
		                        Log.i(TAG, "Trying to discover server using multicast address " + mAppProperties.getMulticastAddress() + " and port " + mAppProperties.getMulticastPort() + " using local IP address=" + socket.getInterface().getHostAddress());
		                        // Fails once discoverServer has closed the socket; the error is
		                        // logged.
		                        socket.send(packet);
		                }
		                catch(Throwable th)
		                {
		                        Log.e(TAG, "ERROR sending multicast msg", th);
		                }
		                
		                // Wait for a reply while the server has not been found yet.
		                if (serverIpAddress == null) {
		                        Log.i(TAG, "Waiting " + bcastRespTimeoutMsecs + " msecs. before sending next multicast");
		                        try
		                        {
			                        // An interruption just ends the pause early.
			                        Thread.sleep(bcastRespTimeoutMsecs);			                        
		                        }
		                        catch (Throwable th)
		                        {
		                        	// Ignore it.		                        	
		                        }
		                }
		                // The address is set by the receiving thread after a valid reply.
		                if (serverIpAddress != null)
		                {		        			
		                        break;
		                }
		        }
		        Log.i(TAG, "Multicast send thread ended");
		}
		catch (Throwable th)
		{
		        Log.e(TAG, "Multicast send thread exception", th);
		}
			
		}
		
		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
		}
		
	}
    
    /**
     * Cycles ad titles (category 0 alerts, newest first) to clients every adScrollTimeMsecs. A
     * content observer on the alerts table sets refresh and notifies, which restarts the cycle
     * with a fresh query. With no ads it waits until notified. mTerminating ends it, and it
     * notifies on exit so disconnect can stop waiting.
     */
    protected class AdUpdateThread extends Thread {

    	/**
    	 * Set by the observer, cleared by run after it has broken out of the scroll.
    	 */
    	protected boolean refresh;
    	protected AdAlertContentObserver adAlertContentObserver;
    	
		public AdUpdateThread() {
			super("AdUpdateThread");
		}

		/**
		 * Registers the observer, then alternates between scrolling the current ads and waiting
		 * for changes, until terminating or an error.
		 */
		@Override
        public void run() {
			
			refresh = false;
			
			ContentResolver cr = mService.getContentResolver();
			// The observer's callbacks run on mHandler's looper thread, which then notifies this
			// thread.
			adAlertContentObserver = new AdAlertContentObserver(mHandler);
			cr.registerContentObserver(dbColumnDefs.getAlertsTable().CONTENT_URI, true, adAlertContentObserver);

			while (true) {

				Cursor cursor = null;
				try {
					
					// A new query on each pass picks up inserted and deleted ads.
					cursor = doQuery();
   					if (cursor.getCount() > 0) {

						// Restarts scrolling after each full pass, until refresh asks for a new
						// query.
						while (!mTerminating) {
    						scrollAdAlerts(cursor);
    						if (refresh) {
    							refresh = false;
    							break;
    						}
    					}

						cursor.close();
						cursor = null;
					} else {

						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
						// No ads: waits until the observer or disconnect notifies.
						synchronized (this) {
                            try {
								wait();
							} catch (Throwable t) {
	                            Log.e(TAG, "adUpdateThread wait() interrupted", t);
							}
						}
					}

					// Check the terminating flag here to terminate the thread.
					if (mTerminating) break;
				} catch (Throwable t) {
                    // Any error ends the thread; the observer is still unregistered below.
                    Log.e(TAG, "getAdAlerts() ", t);
                    break;
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
			
			// Be sure to clean up the registered content observers.
			this.unregisterContentObserver();
			
    		Log.i(TAG, "AdUpdateThread ended");

			// Notify anyone waiting for this thread to end.
			synchronized (this) {
				// Wakes disconnect, which waits up to 5 s on this object.
				notify();
            }
		}
		
		/**
		 * Unregisters once and clears the field so a second call does nothing.
		 */
		private void unregisterContentObserver() {
			
			ContentResolver cr = mService.getContentResolver();
			if (adAlertContentObserver != null) {
				cr.unregisterContentObserver(adAlertContentObserver);  
				adAlertContentObserver = null;
				Log.i(TAG, "Unregistered adAlertContentObserver");
			}
		}
		
		/**
		 * Shows each title in turn as message 113 with category 0, one per interval, and loops
		 * over the cursor again until terminating or refresh. A notify cuts the current interval
		 * short. Errors pause one interval.
		 */
		protected void scrollAdAlerts(final Cursor cursor) {
			
			while (true) {
				
				try {
					// Starts over from the newest ad on each pass.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
					    
					    int columnIndex = cursor.getColumnIndex("title");
					    String title = columnIndex > -1 ? cursor.getString(columnIndex) : null;
					    
					    NotificationPayload adPayload = new NotificationPayloadImpl();
					    adPayload.setCategory("0");
					    adPayload.setTitle(title);
						// Only the title is sent; the payload is built fresh for each ad.
						Message msg = Message.obtain(null, 113, adPayload);
						mService.sendToClients(msg);
				
						cursor.moveToNext();

						synchronized (this) {
							try {
								// A timed wait so the observer or disconnect can end the pause
								// early.
								wait(adScrollTimeMsecs);
							} catch (InterruptedException e) {
	    				        Log.e(TAG, "adUpdateThread wait interrupted", e);
	    					}
						}

						// Checked after each ad so a change or shutdown takes effect within one
						// interval.
						if (mTerminating || refresh) break;
					}
					
				} catch (Throwable t) {
    				Log.e(TAG, "adUpdateThread process loop exception", t);
                    try {
                        // Pauses before retrying so a persistent error does not spin.
                        Thread.sleep(adScrollTimeMsecs);
                    } catch (Throwable ignore) {
					}
				}
				
				if (mTerminating || refresh) break;
			}
			
		}
		
		/**
		 * Titles of category 0 alerts, newest first by rowid.
		 */
		protected Cursor doQuery() {
  			   
   			String[] PROJECTION = new String[] {
   				"title"
    	    		} ;
   			
   			String SELECTION = "category=?" ;
   	        String[] SELECTION_ARGS = {"0"};
    		
   	        String SORT_ORDER = "rowid DESC" ;
  
   	        return mService.getContentResolver().query(dbColumnDefs.getAlertsTable().CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
   	        
    	}
		
		/** Handles data updates to be delivered by the AdUpdateThreadInstance. */
		class AdAlertContentObserver extends ContentObserver {

			/**
			 * The handler decides which thread runs onChange; here it is the looper thread.
			 */
			public AdAlertContentObserver(Handler handler) {
		        super(handler);
		    }

			/**
			 * Sets refresh and wakes the ad thread while holding its monitor, the same one it
			 * waits on, so the notify reaches it.
			 */
			@Override
		    public void onChange(boolean selfChange) {

				synchronized (adUpdateThread) {
					refresh = true;
					adUpdateThread.notify();
	            }
		    }

		    String copyright() {
	        	return ("\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n");
	        }
		}


		String copyright() {
        	return ("\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n");
        }

	}
}
