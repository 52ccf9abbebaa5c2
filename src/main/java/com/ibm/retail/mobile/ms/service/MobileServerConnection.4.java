package com.ibm.retail.mobile.ms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.support.v4.net.ConnectivityManagerCompat;
import android.util.Log;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.msg.MobileMsgImpl;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

public class MobileServerConnection extends Thread {
	private static final String TAG;

	protected AppProperties mAppProperties;

	protected final Object mSynchronizationObject;

	protected ServerConnectionService mService;

	protected boolean mConnected = false;
	protected boolean mTerminating = false;

	// Current item being processed.
	protected int mIdOfItemBeingProcessed; // -1 for nothing in progress.

	// Used to estimate milliseconds until next time we have to send a
	// heartbeat.
	protected long lastMsgSentTime = 0;
	// When the thread socket starts up, it has to wait for ME to send a
	// protocol handshake
	// before it can send anything. At that time, this flag is set to true.
	protected boolean meHandshakeComplete = false;
	protected boolean isWirelessConnected;

	protected boolean reconnectStarted = false;

	protected WiFiBcastReceiver wifiBcastReceiver;

	boolean displayedFirstWarning = false;
	boolean displayedSecondWarning = false;
	protected boolean sessionEnded = false;
	protected boolean initialStartup;
	protected String mySSID;
	protected WifiManager wifiMan;

	protected boolean lastConnectSuccessful = false;

	protected long msecLastMobileMsgReceived = 0;
	protected long msecLastHbSent;
	protected long msecLastMsgSent;

	protected boolean lastMsgSentWasButtonScanText = false;

	protected class SocketThread extends Thread {
		protected Socket aSocket;
		protected OutputStream out;
		protected InputStream in;
		private final String TAG = SocketThread.class.getSimpleName();

		public static final String STARTS_WITH_READY_FOR_NEXT_ITEM = "readyForNextItem.*";
		public static final String ENDS_WITH_QTY_FOR_ITEM = ".*QtyForItem";

		protected boolean firstMsg;
		protected boolean offlineItemSend;
		protected String inputType;
		protected boolean inputSecure;

		protected Object runningLock = new Object();
		protected WifiManager.WifiLock wifiLock;
		protected GlobalState globalState;

		public SocketThread(Socket aSocket) throws IOException {
			super("SocketThread");
			this.aSocket = aSocket;
			Log.i(TAG, "Socket receive buffer size = "
					+ this.aSocket.getReceiveBufferSize());
			init();
			this.globalState = GlobalState.getInstance();
		}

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

		public void run() {
			synchronized (runningLock) {
				boolean connected2 = false;
				Log.i(TAG, "SocketThread running.");
				wifiLock = wifiMan.createWifiLock(3, TAG);
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();

				Log.i(TAG, "mTerminating: " + mTerminating);

				Date lastConnectAttemptUnFormattedTime = null;
				while (!mTerminating) {
					Log.d(TAG, "Calling socketReadLoop()");
					socketReadLoop();
					Log.d(TAG, "mTerminating2: " + mTerminating);

					if (!mTerminating) {
						msecLastMsgSent = msecLastHbSent = 0;
						synchronized (mSynchronizationObject) {
							mIdOfItemBeingProcessed = -1;
						}
						long connectWaitMsecs = 0;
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

						ConnectRunnable connectRun = new ConnectRunnable(true,
								true);

						// Clear out last sent state
						lastMsgSentWasButtonScanText = false;

						storeDisconnectTime(false);
						int connectAttempts = 0;
						while (!mTerminating) {
							connectAttempts++;
							long currentTimeMsecs = (new Date()).getTime();

							if (msecLastMobileMsgReceived == 0) {
								msecLastMobileMsgReceived = currentTimeMsecs;
							}

							long msecInactivity = currentTimeMsecs
									- msecLastMobileMsgReceived;
							if (msecInactivity < 0) {
								msecLastMobileMsgReceived = currentTimeMsecs;
								msecInactivity = 0;
							}

							connected2 = processDisconnect(false, connectAttempts,
									connectWaitMsecs, msecInactivity);
							Log.d(TAG, "Attempt reconnect? " + connected2);
							if (connected2) {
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
								lastConnectSuccessful = true;
								lastConnectAttemptUnFormattedTime = new Date();
								boolean ok = init();
								if (ok) {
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

				wifiLock.release();
				Log.e(TAG, "SocketThread terminating.");
			}
		}

		public boolean processDisconnect(boolean isStatus, int connectAttempts,
				long connectWaitMsecs, long inactivityMsecs) {
			boolean connect = false;

			// Make sure current app state has been initialized
			if (!isStatus) {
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

			long seconds = getDisconnectTimeMsecs();
			Log.d(TAG, "is aSocket null?" + (aSocket == null));
			if (aSocket == null) {
				if (!displayedFirstWarning
						&& mAppProperties.getInactivityTimeoutMsecs() < inactivityMsecs
								+ mAppProperties.getConnectWaitMsecs()) {
					Log.i(TAG, "First disconnected warning: "
							+ "attempts = "
							+ connectAttempts
							+ " seconds disconnected = "
							+ seconds / 1000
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

			if (!displayedFirstWarning || !displayedSecondWarning)
				connect = true;

			return connect;
		}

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

						aSocket.setSoTimeout(waitTimeMsecs);
						byte[] receivedMsg = readSocketMsg();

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
				resetStateWhenNoMsgReceived();
				String msgText = myGetString(GlobalState.getResId(mService, "string",
						"mob_sh_no_msg_from_me"));
				String[] args = new String[] { "ERROR_TEXT:" + msgText,
						"SHOW_DIALOG:5",
						"STATE:10" };

				mService.sendToClients(buildMessage(107, args));

				throw new DeviceException("Progress dialog displayed too long");
			} catch (Exception e) {
				Log.e(TAG, "socketReadLoop() exception", e);
			} finally {
				closeConnection();
				Log.i(TAG, "socketReadLoop() ending");
			}
		}

		protected boolean hasProgressDialogBeenDisplayedTooLong() {
			long startTime = globalState.getProgressDialogStart();
			boolean error = false;
			if (startTime != 0) {
				long currentTime = (new Date()).getTime();
				long margin = 10000L;
				if (initialStartup) {
					margin = 3 * mAppProperties.getResponseTimeoutMsecs();
				}
							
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

		protected void sendHeartbeatIfTime() {
			if ((msecLastMsgSent == 0) && (msecLastHbSent == 0)) {
				long currentMsecs = (new Date()).getTime();
				int msecsUntilSend = getMsecsUntilNextHbSend(currentMsecs);
				if (msecsUntilSend < 1000) {
					byte[] heartbeat = new byte[11];
					MobileMsgImpl.addMessageHeaderToMessage(heartbeat, 0);
					Log.i(TAG, "HeartBeat Sent");

					sendMessage("20", heartbeat, null);
				}
			}
		}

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
				long msecsSinceMsgSent = currentMsecs - lastMsgMsecs;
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
			msecsUntilSend = Math.min(otherMsecsUntilSend, responseTime);
			msecsUntilSend = Math.min(msecsUntilSend,
					mAppProperties.getResponseTimeoutMsecs());

			// Catch any order violations and prevent negative time
			if (msecsUntilSend < 0) {
				Log.w(TAG, "Warning - Socket wait time is negative "
						+ msecsUntilSend);
				Log.w(TAG, "XXX - currentMsecs = " + currentMsecs + " HB time = "
						+ otherMsecsUntilSend + " Rsp time = " + responseTime);
				msecsUntilSend = 1000;
			}

			return msecsUntilSend;
		}

		protected void closeConnection() {
			synchronized (mSynchronizationObject) {
				if (mConnected) {
					Log.i(TAG, "closeConnection()");

					mConnected = false;
					meHandshakeComplete = false;

					if (aSocket != null) {
						try {
							if (!sessionEnded)
								saveQRStartTimestamp(mService);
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
		}

	}
	
	/**
	 * Broadcast receiver for wifi connection change events, used to reconnect
	 * to server, after connection is reestablished.
	 */
	protected class WiFiBcastReceiver extends BroadcastReceiver {
		private final static String TAG = "WiFiBcastReceiver";
		public boolean isRegistered = false;
		protected ConnectivityManager connectivityMgr = (ConnectivityManager) mService
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		public WiFiBcastReceiver() {

		}

		public boolean isConnected(Intent intent) {

			boolean isConnected = false;

			// Connected when the current network is the expected SSID
			if (mySSID.equals(getSsidOfConnectedNetwork())) {
				Log.i(TAG, ">>>>> WIFI CONNECTED <<<<<");
				isConnected = true;
			}

			return isConnected;
		}

		protected void logIpInfo() {
			String logString;
			DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();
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
			if (action.equals("android.net.wifi.STATE_CHANGE")) {
				Log.i(TAG,
						"===== NETWORK_STATE_CHANGE_ACTION event happened....");
				isWirelessConnected = isConnected(intent);
				if (isWirelessConnected) {

					logIpInfo();

					try {
						if (mService != null) {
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

	};
}
