package com.ibm.retail.mobile.ms.service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.ibm.retail.mobile.device.msg.NotificationPayload;
import com.ibm.retail.mobile.device.msg.NotificationPayloadImpl;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class MobileServerConnection extends Thread {
    private static final String TAG;

    protected boolean mEnableWiFi;
    protected InetAddress serverIpAddress;
    protected int serverPort;

    protected WiFiBcastReceiver wifiBcastReceiver;
    protected WifiManager wifiMan;
    protected boolean isWirelessConnected;

    protected ServerConnectionService mService;
    protected AppProperties mAppProperties;

    protected int mNumberOfConnects = 0;
    
    protected AdUpdateThread adUpdateThread;
    public Handler mHandler;
    boolean displayedFirstWarning;
    boolean displayedSecondWarning;

    protected final Object mSynchronizationObject;

    protected boolean mTerminating;

    protected DBColumnDefs dbColumnDefs;

    protected int adScrollTimeMsecs;

    protected class ConnectRunnable implements Runnable {
        private final String TAG = ConnectRunnable.class.getSimpleName();

        protected Socket connectedSocket;
        
        protected boolean waitForWiFiConnection() {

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
            mService.registerReceiver(wifiBcastReceiver, iFilter);
            wifiBcastReceiver.isRegistered = true;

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
                Log.i(TAG, "Waiting for network to be available.");
                try {
                    Thread.sleep(500);

                    connectionInfo = connectivityManager.getActiveNetworkInfo();
                    logActiveNetworkInfo(connectionInfo);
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

            boolean connected = isWirelessConnected;
   		    if (connected) {
   		    	Log.i(TAG, "Wifi bcast results received after " + elapsedTime + " msec");
   		    } else {
		    	Log.i(TAG, "Wifi bcast results NOT received after " + elapsedTime + " msec");
                // Don't change device wireless settings if we are terminating
		    	if (!mTerminating) {
		    	    // Remove the configured network before turning off wifi
		    	    removeConfiguredNetwork();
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
                        boolean wifiEnableResult = wifiMan.setWifiEnabled(true);
		                Log.i(TAG, "Result of re-enabling wifi on first connect = " + wifiEnableResult);
		    	    }
		    	}
		    }

            return connected;
        }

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

        protected void waitForWiFiEnableChange(boolean toEnabled, int waitMsecPerAttempt, int maxAttempts) {

            // Wait until the wifi radio reaches the requested state
            if (wifiMan.isWifiEnabled() != toEnabled) {
                Log.i(TAG, "Waiting for Radio to turn "   + (toEnabled ? "on" : "off") + ".");
                
                try {
                    Thread.sleep(waitMsecPerAttempt);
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

        protected Socket getNewSocket() {
            Socket newSocket = null;

            try {
                if (mAppProperties.isSslEnabled()) {
                    newSocket = getSSLSocketFactory().createSocket();
                    String protocol = mAppProperties.getProtocol();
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

        protected String connectSocket() {
        	
            connectedSocket = getNewSocket();
            if (connectedSocket == null) {
                return myGetString(GlobalState.getResId(mService, "string", "mob_sh_unable_to_allocate_socket"));
            }
            
            String result = null;
            try {
			InetSocketAddress remoteSockAddr = null;
			try {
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
	                connectedSocket.connect(remoteSockAddr, 5000);
				} catch( SocketTimeoutException ste ) {
					
					Log.w(TAG, "WARNING: A timeout occurred connecting to the ME. Trying again", ste);
                    connectedSocket = getNewSocket();
                    if (connectedSocket == null) {
                        Log.e(TAG, "ERROR: Unable to get new socket for second ME connect attempt.");
                        throw ste;
                    }

					// try again
					connectedSocket.connect(remoteSockAddr, mAppProperties.getConnectTimeoutMsecs()); 
				}

                Log.i(TAG, "Connection established");
			    connectedSocket.setSoTimeout(mAppProperties.getResponseTimeoutMsecs());
			    connectedSocket.setSoLinger(true,  3);  // 3 seconds to send data if we get closed.
				
                displayedFirstWarning = false;
				displayedSecondWarning = false;
				
                if (!mAppProperties.isSslEnabled()) {
                    return null;
                }
                
                // SSL socket
                try {
                    // Set the host name of the server address to its IP address string,
                    // so that no reverse dns lookup is done during the handshake.
                    String serverIpAddr = serverIpAddress.getHostAddress();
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
                    connectedSocket.close();
                    connectedSocket = null;
                    return result;
                }
                return null;
			}catch( SocketTimeoutException ste ) {
				
				Log.e(TAG, "ERROR: A timeout occurred connecting to the mobile engine.");
				
				connectedSocket = null;
				return myGetString(GlobalState.getResId(mService, "string", "mob_sh_connect_server_timeout"));
				
			}catch( Throwable t ) {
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
                Field field = InetAddress.class.getDeclaredField("hostName");
                field.setAccessible(true);
                field.set(sock.getInetAddress(), hostname);
            } catch (Exception e) {
                Log.i(TAG, "Exception injecting hostname", e);
            }
        }

        protected void fatalError(String errorStr) {
            Log.e(TAG, "fatalError(): " + errorStr);

            String qrScanStr = null;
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

            resetNumberOfConnects();
        }


        protected void resetNumberOfConnects() {
            synchronized (mSynchronizationObject) {
                // Setting the mNumberOfConnects to -1 will ensure that the next time
                // through the connection is handled as the first time.  If this has
                // been a series of failures, the others have been ignored.
                if (mNumberOfConnects == 0) {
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
                    Message msg = buildMessage(107, new String[]{"ERROR_TEXT:" + wifiError, "SHOW_DIALOG:6", "STATE:1"});
                    // Send to all activities.
                    mService.sendToClients(msg);
                    mService.sendToClients(Message.obtain(null, 103));

                	Log.i(TAG, "WIFI is not enabled...prompting user");
                	resetNumberOfConnects();
                	return -1;
                }else {
                	Log.i(TAG, "Enabling WIFI per user authorization");
                	// Otherwise enable the WiFi.
		        	boolean retval = wifiMan.setWifiEnabled(true);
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
            return 0;
        }

        String copyright() {
        	return ("\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n");
        }
    }
    
    protected class AdUpdateThread extends Thread {

    	protected boolean refresh;
    	protected AdAlertContentObserver adAlertContentObserver;
    	
		public AdUpdateThread() {
			super("AdUpdateThread");
		}

		@Override
        public void run() {
			
			refresh = false;
			
			ContentResolver cr = mService.getContentResolver();
			adAlertContentObserver = new AdAlertContentObserver(mHandler);
			cr.registerContentObserver(dbColumnDefs.getAlertsTable().CONTENT_URI, true, adAlertContentObserver);

			while (true) {

				Cursor cursor = null;
				try {
					
					cursor = doQuery();
   					if (cursor.getCount() > 0) {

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
				notify();
            }
		}
		
		private void unregisterContentObserver() {
			
			ContentResolver cr = mService.getContentResolver();
			if (adAlertContentObserver != null) {
				cr.unregisterContentObserver(adAlertContentObserver);  
				adAlertContentObserver = null;
				Log.i(TAG, "Unregistered adAlertContentObserver");
			}
		}
		
		protected void scrollAdAlerts(final Cursor cursor) {
			
			while (true) {
				
				try {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
					    
					    int columnIndex = cursor.getColumnIndex("title");
					    String title = columnIndex > -1 ? cursor.getString(columnIndex) : null;
					    
					    NotificationPayload notifPayload0 = new NotificationPayloadImpl();
					    notifPayload0.setCategory("0");
					    notifPayload0.setTitle(title);
						Message msg = Message.obtain(null, 113, notifPayload0);
						mService.sendToClients(msg);
				
						cursor.moveToNext();

						synchronized (this) {
							try {
								wait(adScrollTimeMsecs);
							} catch (InterruptedException e) {
	    				        Log.e(TAG, "adUpdateThread wait interrupted", e);
	    					}
						}

						if (mTerminating || refresh) break;
					}
					
				} catch (Throwable t) {
    				Log.e(TAG, "adUpdateThread process loop exception", t);
                    try {
                        Thread.sleep(adScrollTimeMsecs);
                    } catch (Throwable ignore) {
					}
				}
				
				if (mTerminating || refresh) break;
			}
			
		}
		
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

			public AdAlertContentObserver(Handler handler) {
		        super(handler);
		    }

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
