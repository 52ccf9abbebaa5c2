package com.ibm.retail.mobile.ms.service;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class MobileServerConnection extends Thread {

	private static final String TAG = MobileServerConnection.class.getSimpleName();

	protected InetAddress serverIpAddress = null;

	protected int serverPort;

	protected String mDeviceID = null;

	protected AppProperties mAppProperties;

	protected WifiManager wifiMan;

	protected ServerConnectionService mService;

	protected boolean isWirelessConnected;

	protected boolean lastConnectSuccessful;

	protected String mySSID;

	protected WiFiSecurityInfo wifiSecurityInfo;

	protected int configuredNetworkId;

	protected int mNumberOfConnects;

	protected class ConnectRunnable implements Runnable {
		private final String TAG = ConnectRunnable.class.getSimpleName();

		protected String connectPhoneToWifi(int numberOfConnectFailures) {
			String retVal = null;

			int retryCount = 0;

			retVal = null;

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

				if (currentSSID != null) {
					Log.i(TAG, "currentSSID = >" + currentSSID
							+ "< configured SSID = >" + mySSID + "<");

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

					if (currentSSID.equals(mySSID) && wifiState == 3 /*
																	 * WifiManager
																	 * .
																	 * WIFI_STATE_ENABLED
																	 */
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
				isWirelessConnected = false; /* start fresh */
				configuredNetworkId = -1;

				/*
				 * Check if we need to add the wifi configuration to wifi file.
				 */
				List<WifiConfiguration> wifiConfigs = wifiMan
						.getConfiguredNetworks();
				Iterator<WifiConfiguration> wifiConfigsItr = wifiConfigs
						.iterator();

				while (wifiConfigsItr.hasNext()) {
					WifiConfiguration wifiConfig = wifiConfigsItr.next();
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

					int maxLoopCount = 3;
					int currentLoopCount = 0;
					while (currentLoopCount < maxLoopCount) {
						Log.i(TAG, ">>> START add configuration for SSID = "
								+ mySSID + "  WIFI ENABLED? "
								+ wifiMan.isWifiEnabled());
						/* Next line is where the WiFi connection starts...... */

						configuredNetworkId = wifiMan.addNetwork(wifiSecurityInfo
								.getWifiConfiguration());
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

								boolean wasWifiEnabled = wifiMan
										.setWifiEnabled(false);
								Log.i(TAG, "Disable WiFi result = "
										+ wasWifiEnabled);
								waitForWiFiEnableChange(false, 500, 10);
							} catch (Throwable e) {
								Log.e(TAG, "Sleep interrupted", e);
							} finally {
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

						boolean isConnected = waitForWiFiConnection();

						if (isConnected) {
							Log.i(TAG, ">>> END waitForWiFiConnection()");

							Log.i(TAG, ">>> START getConnectionInfo");

							WifiInfo wifiInfo = wifiMan.getConnectionInfo();
							int networkId = wifiInfo.getNetworkId();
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
							String errorMessage = myGetString(GlobalState
									.getResId(mService, "string",
											"mob_sh_timed_out_connecting"));

							retVal = MessageFormat.format(errorMessage,
									new String[] { mySSID });
							
							Log.e(TAG, ">>> " +retVal);
						}
					}
				}
				break;
			}
			return retVal;
		}

		public void deleteWiFiConfigIfExists(WifiConfiguration originalConfig) {
			if (originalConfig != null) {
				List<WifiConfiguration> wifiConfigs = wifiMan
						.getConfiguredNetworks();
				for (int i = 0; i < wifiConfigs.size(); i++) {
					WifiConfiguration wifiConfig = wifiConfigs.get(i);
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

		protected void setDeviceId() {
			mDeviceID = mAppProperties.getDeviceId();
		}

		protected String discoverServer() {
			try {

				String retVal = null;

				/* discover only if the server address is not yet known */
				if (serverIpAddress == null) {
					/* Use a proprietary protocol to discover the local server */
					WifiManager.MulticastLock multicastLock = null;
					MulticastSocket multicastSocket = null;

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
						int sendIntervalMsecs = responseTimeout / 3;
						if (responseTimeout % 3 != 0) {
							sendIntervalMsecs += 1;
						}
						multicastSocket.setSoTimeout(responseTimeout);
						boolean loopbackDisabled = multicastSocket.getLoopbackMode();
						Log.i(TAG, "Initial multicast loopback mode = " + (loopbackDisabled ? "disabled" : "enabled"));
						if (!loopbackDisabled) {
							multicastSocket.setLoopbackMode(true);
							loopbackDisabled = multicastSocket.getLoopbackMode();
							Log.i(TAG, "Multicast loopback mode after disable = " + (loopbackDisabled ? "disabled" : "enabled"));
						}

						DhcpInfo dhcpInfo = wifiMan.getDhcpInfo();
						if (dhcpInfo != null) {
							int ipAddress = dhcpInfo.ipAddress;
							byte[] quads = new byte[4];
							for (int k = 0; k < 4; k++) {
								quads[k] = (byte) ((ipAddress >> k * 8) & 0xFF);
							}

							Inet4Address inetAddress = (Inet4Address) Inet4Address.getByAddress(quads);
							try {
								multicastSocket.setInterface(inetAddress);
							} catch (Throwable e) {
								Log.e(TAG, "setInterface()", e);
							}
						}

						new MulticastSendThread(multicastSocket, sendIntervalMsecs).start();

						Thread.yield(); /* yield to give thread a chance to start */
						
						/* Wait for a single response packet */

						while (true) {
							byte[] buffer = new byte[100]; /* pick some reasonable size */

							DatagramPacket packetReceived = new DatagramPacket(buffer, buffer.length);
							try {
								Log.i(TAG, "Starting multicast receive, is lock held=" + multicastLock.isHeld());
								multicastSocket.receive(packetReceived);

								String dataPacket = new String(packetReceived.getData());

								final String EXPECTED_RESPONSE = "ibm|mobile|server|";

								if (dataPacket.startsWith(EXPECTED_RESPONSE)) {

									String[] data = dataPacket.split(":");

									if (data.length != 4) {
										Log.e(TAG,"Invalid number of elements in discover server response >" +dataPacket+ "<");
										retVal = myGetString(GlobalState.getResId(mService, "string", "mob_sh_invalid_disc_server"));
									} else {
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
									break;
								} else {
									retVal = myGetString(GlobalState.getResId(mService, "string", "mob_sh_invalid_disc_server"));
									Log.e(TAG, retVal + ">"+dataPacket+"<");
									break;
								}
							} catch (SocketTimeoutException e) {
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
						if (multicastSocket != null) {
							multicastSocket.close();
						}
						if (multicastLock != null) {
							multicastLock.release();						
						}
					}

				} else {
					if (mNumberOfConnects == 0) {
						Log.i(TAG, "Skipping ME discovery process");
					}
				}
				return retVal;
			} catch (Throwable thrown) {
				throw rethrow$(thrown);
			}
		}
	}

}
