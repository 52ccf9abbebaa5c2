/*
 * Extends the mobile server connection so that NRSC location events are forwarded to the Mobile
 * Engine. The socket thread registers a LocationListenerImpl with the NRSCLocationManager
 * singleton when a display payload reports a ready-for-item state. It removes that listener when
 * an incoming message of type "7" arrives, and disconnect also removes it. Each location event
 * becomes a frame-type "10" NRSCLocationMsg, which is sent under the shared synchronization object
 * only while connected. The socket thread also copies nrsc.* properties from configuration
 * messages into the manager, and turns custom POPUP and CRITICAL alert payloads into dialog
 * messages for the clients. mLocationListener is the state these paths share: null means no
 * listener is registered.
 */
package com.ibm.retail.mobile.ms.service;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.msg.ConfigurationMsg;
import com.ibm.retail.mobile.device.msg.DisplayPayload;
import com.ibm.retail.mobile.device.msg.MobileMessageParser;
import com.ibm.retail.mobile.device.msg.MobileMsg;
import com.ibm.retail.mobile.device.msg.NRSCLocationMsg;
import com.ibm.retail.mobile.ms.util.NRSCLocationManager;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

/**
 * Mobile server connection that forwards NRSC location events to the Mobile Engine.
 */
public class NRSCMobileServerConnection extends MobileServerConnection {

	private static final String TAG = "NRSCLocMobileServerConn";

	/**
	 * processDisplayPayload adds a listener only while this is null, so repeated ready-state
	 * payloads do not register duplicates. disconnect and a session-end message clear it so that a
	 * later session can register again.
	 */
	private NRSCLocationManager.LocationListener mLocationListener;

	public NRSCMobileServerConnection(ServerConnectionService sc) throws DeviceException {
		super(sc);
	}

	@Override
	public void disconnect(boolean destroyed) {
		Log.i(TAG, "Removing LocationListener due to disconnect");
		// Unregistering before the base disconnect stops the manager from calling back into this
		// connection after teardown.
		if (mLocationListener != null) {
			NRSCLocationManager.getInstance().removeLocationListener(mLocationListener);
			mLocationListener = null;
		}
		super.disconnect(destroyed);
	}

	/**
	 * Builds one location message from the event bundle and sends it. The message is discarded,
	 * with a log, when not connected, or when the "nrscLocationId" string or the
	 * "nrscLocationEventType" serializable is missing. Holding mSynchronizationObject keeps the
	 * connected check, the sequence increment and the send together against other users of that
	 * lock. Any exception is logged here and never propagates into the manager's callback.
	 */
	private void sendNRSCLocationMsg(Bundle data) {
		try {
			synchronized (mSynchronizationObject) {
				if (!mConnected) {
					Log.w(TAG, "Not connected to Mobile Engine; location message discarded");
				} else {
					FactoryImpl fact = FactoryImpl.getInstance();
					NRSCLocationMsg msg = (NRSCLocationMsg) fact
							.createObject("NRSCLocationMsg");
					// The increment comes before the id and event type are checked, so a message
					// that is later discarded still uses up a sequence number.
					mSequenceNum++;
					setCommonMsgFields(msg);
					msg.setFrameType("10");
					String locationId = data.getString("nrscLocationId");
					if (locationId == null) {
						Log.e(TAG, "Location id is null; location message discarded");
					} else {
						msg.setLocationId(locationId);
						// A value of any other type throws ClassCastException, which the outer
						// catch logs.
						NRSCLocationMsg.EventType eventType = (NRSCLocationMsg.EventType) data.getSerializable("nrscLocationEventType");
						if (eventType == null) {
							Log.e(TAG, "Location event type is null; location message discarded");
						} else {
							msg.setEventType(eventType);
							Log.i(TAG, "Sending location message to Mobile Engine; locationId = " + msg.getLocationId());
							sendMessage(msg.getFrameType(), msg.getBytes(true),
									msg.getMsgType());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't send location message to Mobile Engine", e);
		}
	}

	/**
	 * Provides a copyright statements
	 *
	 * @return String
	 */
	public static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
	}

	/**
	 * Socket reader that adds listener registration and removal, alert handling and location
	 * configuration on top of the base thread. Every override except processActivationFile and the
	 * alert branch of processDisplayPayload also runs the base method.
	 */
	protected class SocketThread extends MobileServerConnection.SocketThread {

		// ******************************************************************************
		// Constructors
		// ******************************************************************************

		/**
		 * Creates the thread for the given socket.
		 *
		 * @param socket
		 * @throws IOException
		 */
		public SocketThread(Socket socket) throws IOException {
			super(socket);
		}

		@Override
		protected void processIncomingMsg(byte[] bytes) throws DeviceException {
			// A local copy ensures that the listener that was checked is the same one removed,
			// even if another thread changes the field meanwhile.
			NRSCLocationManager.LocationListener listener = mLocationListener;
			if (listener != null) {
				FactoryImpl fact = FactoryImpl.getInstance();
				MobileMessageParser mmp = (MobileMessageParser) fact.createObject("MobileMessageParser");
				if (mmp != null) {
					Map msg = mmp.parseByteStream(bytes);
					if (mmp.isMsgValid()) {
						String msgType = (String) msg.get("msgType");
						if (msgType != null) {
							MobileMsg mm = (MobileMsg) fact.createObject(msgType, new Object[]{msg});
							// Message type "7" ends the session
							if (mm != null && mm.getMsgType().equals("7")) {
								Log.i(TAG, "Removing LocationListener due to session end");
								// The field is cleared before removal so that a later ready-state
								// payload can register a fresh listener.
								mLocationListener = null;
								NRSCLocationManager.getInstance().removeLocationListener(listener);
							}
						}
					}
				}
			}
			super.processIncomingMsg(bytes);
		}

		@Override
		protected boolean processDisplayPayload(DisplayPayload dp) {
			// Checking if we need to start receiving location updates.
			if (mLocationListener == null) {
				String state = dp.getState();
				if (state.equalsIgnoreCase("readyToAddItemAlt")
						|| state.matches("readyForNextItem.*")) {
					Log.i(TAG, "Adding LocationListener");
					mLocationListener = new LocationListenerImpl();
					NRSCLocationManager.getInstance().addLocationListener(mLocationListener);
				}
			}

			// Checking for custom NRSC message for POPUP or CRITICAL alerts
			if (inputType != null && inputType.equals("6")) {
				// Only reached when inputType is "6". POPUP and CRITICAL are compared
				// case-sensitively against the alertType value.
				Object alertType = dp.get("alertType");
				if (alertType != null) {
					if ("POPUP".equals(alertType)) {
						// The strings are the payload message as error text, the SHOW_DIALOG:11
						// entry and the alert type tag. The POPUP and CRITICAL branches differ
						// only in the NRSC_ALERT_TYPE value.
						String[] stringsToSend = new String[3];
						stringsToSend[0] = "ERROR_TEXT:" + dp.getMessage();
						stringsToSend[1] = "SHOW_DIALOG:11";
						stringsToSend[2] = "NRSC_ALERT_TYPE:" + "NRSC_POPUP_ALERT";
						mService.sendToClients(buildMessage(107,
								stringsToSend));
						// Returning here skips the base display handling for this payload.
						return true;
					} else if ("CRITICAL".equals(alertType)) {
						String[] stringsToSend = new String[3];
						stringsToSend[0] = "ERROR_TEXT:" + dp.getMessage();
						stringsToSend[1] = "SHOW_DIALOG:11";
						stringsToSend[2] = "NRSC_ALERT_TYPE:" + "NRSC_CRITICAL_ALERT";
						mService.sendToClients(buildMessage(107,
								stringsToSend));
						return true;
					} else {
						// Unrecognized alert types fall through to the base display handling.
						Log.w(TAG, "Unrecognized 'alertType': " + alertType);
					}
				}
			}

			return super.processDisplayPayload(dp);
		}

		@Override
		protected void processConfigMsg(MobileMsg msg) {

			Log.d(TAG, "processConfigMsg() invoked");

			// Base configuration handling runs first. The cast below then assumes a
			// ConfigurationMsg, and any other type throws ClassCastException after the base
			// handling has already run.
			super.processConfigMsg(msg);

			ConfigurationMsg confMsg = (ConfigurationMsg) msg;
			Bundle bundle = new Bundle();

			// Each property is copied only when present. Boolean.parseBoolean yields true only for
			// "true" in any case, so a value such as "yes" or "1" is stored as false.
			String nrscLocationDisabled = confMsg.getProperty("nrsc.location.disabled");
			if (nrscLocationDisabled != null) {
				bundle.putBoolean("nrsc.location.disabled", Boolean.parseBoolean(nrscLocationDisabled));
			}

			String nrscLocationProximityRange = confMsg.getProperty("nrsc.location.proximity.range");
			if (nrscLocationProximityRange != null) {
				bundle.putString("nrsc.location.proximity.range", nrscLocationProximityRange);
			}

			String nrscLocationDomain = confMsg.getProperty("nrsc.location.domain");
			if (nrscLocationDomain != null) {
				bundle.putString("nrsc.location.domain", nrscLocationDomain);
			}

			// An integer setting is added only when getConfigInteger returns a positive value. The
			// -1 fallback and a value of 0 both leave the key out, while "15" is stored as 15.
			int nrscExitThreshold = getConfigInteger(confMsg, "nrsc.store.exit.threshold.minutes", -1);
			if (nrscExitThreshold > 0) {
				bundle.putInt("nrsc.store.exit.threshold.minutes", nrscExitThreshold);
			}

			String nrscLocationMsgSupported = confMsg.getProperty("nrsc.location.msg.supported");
			if (nrscLocationMsgSupported != null) {
				bundle.putBoolean("nrsc.location.msg.supported", Boolean.parseBoolean(nrscLocationMsgSupported));
			}

			int nrscLocationMinDupIntervalSeconds = getConfigInteger(confMsg, "nrsc.location.min.dup.interval.seconds", -1);
			if (nrscLocationMinDupIntervalSeconds > 0) {
				bundle.putInt("nrsc.location.min.dup.interval.seconds", nrscLocationMinDupIntervalSeconds);
			}

			// The bundle is passed even when empty, which happens when none of the six properties
			// are set.
			NRSCLocationManager.getInstance().updateConfiguration(bundle);

		}

		/**
		 * Process activation file.
		 *
		 * @param clientMsg client message
		 */
		@Override
		void processActivationFile(ConfigurationMsg clientMsg) {
			// The "hwActFile" property is Base64 text that is decoded with Base64.DEFAULT and
			// stored in mAppProperties. A missing property is logged. Any Throwable, including the
			// IllegalArgumentException from malformed Base64, is logged and swallowed, and the
			// base method is never called.
			try {
				String activationStream = clientMsg.getProperty("hwActFile");
				if (activationStream == null) {
					Log.e(TAG, "ERROR: No hwActFile node in ConfigurationMsg, " + clientMsg.toString());
				} else {
					byte[] actbytes = Base64.decode(activationStream, Base64.DEFAULT);
					Log.i(TAG, "hwActFile size = " + actbytes.length);
					mAppProperties.setHwActivationFile(actbytes);
				}
			} catch (Throwable t) {
				Log.e(TAG, "ERROR processing activation file", t);
			}
		}

		/**
		 * Provides a copyright statements
		 *
		 * @return String
		 */
		@Override
		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
		}

	}

	/**
	 * Bridges manager callbacks to sendNRSCLocationMsg. That method takes the shared lock itself,
	 * whatever thread the manager calls from.
	 */
	private class LocationListenerImpl implements NRSCLocationManager.LocationListener {

		// ******************************************************************************
		// Implements LocationListener
		// ******************************************************************************

		@Override
		public void onLocationEvent(Bundle data) {
			sendNRSCLocationMsg(data);
		}

		/**
		 * Provides a copyright statements
		 *
		 * @return String
		 */
		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
		}

	}

}
