package com.ibm.retail.mobile.ms.service;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.msg.MobileMsg;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;

public class MobileServerConnection extends Thread {
	
	@SuppressWarnings("unused")
	private final static String TAG = MobileServerConnection.class.getSimpleName();

	protected boolean initialStartup;
	protected boolean mConnected;

	protected ServerConnectionService mService;
	
	// Listener thread for the connection to the mobile server engine.
	protected SocketThread socketThread;
	
	protected WiFiSecurityInfo wifiSecurityInfo;
	protected AdUpdateThread adUpdateThread;
	protected AppProperties mAppProperties;
	
	protected String mySSID;
	protected WifiManager wifiMan;
	protected int initialNetworkID;
	protected String initialSSID;
	protected int mNumberOfConnects;
	protected boolean forceWiFi;
	protected boolean mEnableWiFi;
	protected boolean mDisableStaticIp;
	
	protected boolean sessionEnded;
	
	protected boolean lastConnectSuccessful;
	
	protected MobileServerConnection msConn;
	

	// Host / port point of contact specific parts.  May be discovered if not in app resource props.
	protected int    serverPort;
	protected InetAddress serverIpAddress;
	
	
	protected class ConnectRunnable implements Runnable {
		private final String TAG = ConnectRunnable.class.getSimpleName();
		
		protected Socket connectedSocket;
		
		public ConnectRunnable(boolean enableWiFi, boolean disableStaticIp) {
			if (mNumberOfConnects == 0) {
				if (!mEnableWiFi)
					mEnableWiFi = enableWiFi;
				if (!mDisableStaticIp)
					mDisableStaticIp = disableStaticIp;
			}
			
		}
		
		public void run() {

			if ( mConnected ) {
				Log.e(TAG, "WARNING: connect() called while connected.");
				mService.sendToClients(Message.obtain(null, 104));
				return;
			}
			try {
				initialStartup = true;
				
				wifiMan = (WifiManager) mService.getSystemService("wifi");
                if (wifiMan == null) {
                    fatalError(myGetString(GlobalState.getResId(mService, "string", "mob_sh_wifiman")));
                    return;
                }
                
                // Remember the network the phone was on, if it differs from the configured SSID.
                Log.i(TAG, "Checking initial WiFI state...");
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
                	Object[] objArray = {msConn, this.connectedSocket};
                	// Pass the socket connection to the listener thread.                	
                	socketThread = (SocketThread)FactoryImpl.getInstance().createObject("mobileServerSocketThread", objArray );
                }
                catch( Throwable th) {
                	Log.e( TAG, "Unable to create mobileServerSocketThread class", th);
        			fatalError(myGetString(GlobalState.getResId(mService, "string", "mob_sh_class_create")));
        			return;                	
                }
                socketThread.start();
                
                adUpdateThread = new AdUpdateThread();
                adUpdateThread.start();
                
                sessionEnded = false;

                fireDeviceStatus();
                
                if (connectedSocket != null) {
        		    mService.sendToClients(Message.obtain(null, 104));
                }
			}
            catch (Throwable th) {
            	if (socketThread != null) {
            		socketThread.closeConnection();
            		socketThread = null;
            	}
            	promptIfErrorOnInitialConnect(null);
            }
		}

		protected Socket connectToMobileEngine(int enterpriseHandling) {
			
			connectedSocket = null;

			try {


				// ------------------------------------------------------------------------------------------------
		        // If WiFi not enabled, can't do anything.
				// ------------------------------------------------------------------------------------------------        
				int wifiEnabled = checkWiFiEnabled();
				Log.v(TAG, "Checking wifi enabled: " + wifiEnabled);
				if ((-1 == wifiEnabled) ) {
					Log.w(TAG,"WIFI not enabled.  Returning.");
					return null;
				}


				// ------------------------------------------------------------------------------------------------
				// Check the static IP setting.
				// ------------------------------------------------------------------------------------------------
				Log.v(TAG, "Checking static IP: " + checkStaticIp());
				if ((-1 == checkStaticIp())) {
					return null;
				}

				//	---------------------------------------------------------
				//	Only for the very first connection should the App 
				//	Properties dictate the SSID.
				// ---------------------------------------------------------
				if (mNumberOfConnects == 0) {

					String mySSID = mAppProperties.getSsid();

					if (mySSID != null) {
						// Make a new WiFiSecurityInfo that has parameters from AppProperties.
						Log.i(TAG, "Creating WiFiSecurityInfo with SSID=" + mySSID + " security method=" + mAppProperties.getSecurityMethod());
						wifiSecurityInfo = new WiFiSecurityInfo(mySSID, mAppProperties.getSecurityMethod(), mAppProperties.getWifiKey() );
						mAppProperties.setInitialConnection(false);
					}
					else if (forceWiFi) {
						wifiSecurityInfo = new WiFiSecurityInfo();

						// If the security info has expired, prompt the user for it, either through the
						// error dialog or by asking to scan the security barcode.
						if (wifiSecurityInfo.isSecurityInfoExpired()) {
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
							return null;
						}
					}
				}

				Log.v(TAG,"Getting SSID.");
				if (wifiSecurityInfo != null) {
					mySSID = wifiSecurityInfo.getSSID();
				}
				else {
					mySSID = wifiMan.getConnectionInfo().getSSID();
				}
				Log.v(TAG, "SSID: " + mySSID);

				// When forcing WiFi, explicitly connect the phone to the SSID we have.
				if (forceWiFi) {
					String connectError = connectPhoneToWifi(enterpriseHandling);
					if (connectError != null) {
						if (mNumberOfConnects == 0) {
							fatalError(connectError);
						}
						return null;
					}
				}
				else {
					setDeviceId();
				}

				String mobileServerIP = mAppProperties.getMeAddress();
				Log.v(TAG,"ME Address: " + mobileServerIP);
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
					String connError = discoverServer();

					if ( connError != null ) {
						if (mNumberOfConnects == 0) {
							fatalError(connError);
						}
						// Remove any configured network (i.e. connection) to cause it to be dropped.
						removeConfiguredNetwork();
						return null;
					}
				}

				Log.i(TAG,"Connecting to server at " + serverIpAddress + ":" + serverPort);
				String connError = connectSocket();
				if (connectedSocket == null) {
					Log.e(TAG, "Unable to establish socket connection to mobile engine");
					// If first try to connect, then put up error.
					if (mNumberOfConnects == 0) {
						promptIfErrorOnInitialConnect(connError);
						resetNumberOfConnects();
					}
					// Remove any configured network (i.e. connection) to cause it to be dropped.
					removeConfiguredNetwork();
				}
				else {						
					mAppProperties.setInitialConnectToMeComplete(true);
					if ((mNumberOfConnects == 0) && (mAppProperties.getMeAddress() != null) ) {
						mService.sendToClients(Message.obtain(null, 116));
					}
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
		
	}

	protected class MulticastSendThread extends Thread {
		
		private final String TAG = MulticastSendThread.class.getSimpleName();
		
		protected MulticastSocket socket;		
		protected int bcastRespTimeoutMsecs;		
		
		public MulticastSendThread ( MulticastSocket inSocket, int timeOutValue ) throws IOException {
			super("MulticastSendThread");

			socket = inSocket;
			bcastRespTimeoutMsecs = timeOutValue;
		}

		public void run() {
			Log.i(TAG, "MulticastSendThread running.");
			try {
		        // Try to discover the server on the LAN by multicast, with up to 3 tries.
		        InetAddress groupAddress = InetAddress.getByName(mAppProperties.getMulticastAddress());                
		        byte[] buf = "ibm|mobile|client|".getBytes();
		        yield();
		        for (int i = 0; i < 3; i++) {
		                try
		                {
		                        DatagramPacket packet = new DatagramPacket(buf, buf.length, groupAddress, mAppProperties.getMulticastPort());
		                        Log.i(TAG, "Trying to discover server using multicast address " + mAppProperties.getMulticastAddress() + " and port " + mAppProperties.getMulticastPort() + " using local IP address=" + socket.getInterface().getHostAddress());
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
			                        Thread.sleep(bcastRespTimeoutMsecs);			                        
		                        }
		                        catch (Throwable th)
		                        {
		                        	// Ignore it.		                        	
		                        }
		                }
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

	protected class SocketThread extends Thread {
		
		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
		}
		
		public boolean preProcessMessage(MobileMsg inMsg) {
			return false;
		}
		
		public void postProcessMessage(MobileMsg inMsg) {			
		}

	}

}
