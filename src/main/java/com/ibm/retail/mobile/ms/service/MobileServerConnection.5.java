package com.ibm.retail.mobile.ms.service;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCReplyMsgImpl;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCRequestMsg;
import com.ibm.retail.mobile.device.msg.ConfigurationMsg;
import com.ibm.retail.mobile.device.msg.DeviceControlPayload;
import com.ibm.retail.mobile.device.msg.DeviceStatusMsg;
import com.ibm.retail.mobile.device.msg.DisplayPayload;
import com.ibm.retail.mobile.device.msg.MobileMessageParser;
import com.ibm.retail.mobile.device.msg.MobileMsg;
import com.ibm.retail.mobile.device.msg.MobileMsgImpl;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;

public class MobileServerConnection extends Thread {
	private static final String TAG;

	protected String configuredWeightUnitOfMeasure;
	protected String displayState;
	protected boolean initialStartup;
	protected boolean lastMsgSentWasButtonScanText;
	protected int mSequenceNum;
	protected String maxQtyString;
	protected long msecLastMsgSent;
	protected String posSessionID;
	protected boolean reconnectStarted;
	protected ServerConnectionService mService;
	protected final Object mSynchronizationObject;
	protected boolean mConnected;
	protected int mIdOfItemBeingProcessed;
	protected boolean meHandshakeComplete;
	protected String msgFrameType;
	protected AppProperties mAppProperties;
	protected int adScrollTimeMsecs;
	protected long mTimeOfLastDisconnect;

	/**
	 * Inner class to perform the incoming and outgoing socket activity.
	 */
	protected class SocketThread extends Thread {
		private final String TAG = SocketThread.class.getSimpleName();
		protected GlobalState globalState;
		protected InputStream in;
		protected OutputStream out;

		/*
		 * inputType and inputSecure are set by the ME through the
		 * DeviceControlPayload on inputRequest.
		 */
		protected boolean offlineItemSend; // True=in process of sending an
											// offline Txn
		protected String inputType; // the persisted input value
		protected boolean inputSecure; // the persisted input value

		// Invoked to read a message, returns body of message, excluding header
		protected byte[] readSocketMsg() throws IOException,
				InvalidParameterException, EOFException, SocketException,
				DataFormatException, DeviceException {
			byte[] buffer = null; // this is what we will return

			// Message format is fixed-length, so read header + length now.
			int headerLength = 11;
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
			InputStream istream = in; // local ref for convenience
			int len;
			int totalBytesRecvd = 0;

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
			try {
				MobileMessageParser msgParser = (MobileMessageParser) FactoryImpl.getInstance().createObject("MobileMessageParser");
				// parse the string, return the message fields
				HashMap msgFields = msgParser.parseByteStream(msgBuffer);

				// Invalid non-notification messages invoke error handling.
				// Invalid notification messages just return.
				String msgType = (String)msgFields.get("msgType");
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
				inboundMsg = (MobileMsg) FactoryImpl.getInstance().createObject(msgType, args); 
				Log.i(TAG, "Inbound message: " + inboundMsg);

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
						globalState.setProgressDialogState(true, true, 0);
					}

					processConfigMsg(inboundMsg);

					// fire an error report if one is pending
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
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

					inputType = null; // reset flag
					DisplayPayload payload;
					String batchState;

					// Load the msg sequence of frame types if this is a data
					// message. The msg is being used to determine frame type
					int seqNum = inboundMsg.getSequence();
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
						if (seqNum == 0) {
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
								offlineItemSend = true;
							} else {
								// start of new transaction
								deleteStoredData(false);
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

					if (controlSection != null) {
						// remember the requested input type
						inputType = controlSection.getInputRequestType();
						inputSecure = controlSection.isInputRequestSecure();
					}

					// Update status related to ME startup if this is a
					// DeviceStatusMsg
					if (inboundMsg instanceof DeviceStatusMsg) {
						meHandshakeComplete = true;
					}

					List displayPayloads = inboundMsg.getDisplayPayloads();

					if (displayPayloads != null) {
						// There is a display payload(s), process them
						Iterator it = displayPayloads.iterator();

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
						if ((foundState != null) && (foundState.matches("readyForNextItem.*"))) {
							batchState = foundState;
						} else {
							batchState = null;
						}
						if (foundState.equalsIgnoreCase("readyToAddItemAlt") || (batchState != null)
								|| (foundState.startsWith("transferring"))) {
							// The ME is ready for the next offline item, send
							// it unless a transfer is in progress.
							synchronized (mSynchronizationObject) {
								if (!foundState.startsWith("transferring")) {
									sendNextOfflineItem();
								}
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
						if ("readyForUserID".equals(foundState)) {
							if (doItemsExist()) {
								controlSection.setButtonEnabled("5", true);
							}
						}
						processControlPayload(controlSection);
					}

					if (inboundMsg instanceof DeviceStatusMsg) {
						// Set this right after we process app state (above)
						initialStartup = false;
					}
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

			try {
				ConfigurationMsg configurationMsg = (ConfigurationMsg) msg;
				// Set maximum quantity for editing and modifiers.
				maxQtyString = configurationMsg.getProperty("max.qty.required");
				if (maxQtyString == null) {
					maxQtyString = "99";
				}

				// pass locale to use in notifications
				String loc = configurationMsg.getProperty("locale.name");
				mAppProperties.setMeLocale(loc);

				// set the unit of measure for text in weighted items
				configuredWeightUnitOfMeasure = configurationMsg.getProperty("weight.unit.of.measure");

				Log.i(TAG, "Weight unit of measure=" + configuredWeightUnitOfMeasure);

				adScrollTimeMsecs = getConfigInteger(configurationMsg, "ad.alert.scroll.seconds", adScrollTimeMsecs / 1000)
						* 1000;

				// Set all/any timeout values sent by ME.
				int timeoutValueInSec;

				timeoutValueInSec = getConfigInteger(configurationMsg, "customer.inactivity.timeout", mAppProperties.getInactivityTimeoutMsecs() / 60000);
				timeoutValueInSec = timeoutValueInSec * 60 * 1000; // reset back
																	// to msecs
				mAppProperties.setInactivityTimeoutMsecs(timeoutValueInSec);

				// Set timeout for unexpected transaction termination via ME
				timeoutValueInSec = getConfigInteger(configurationMsg, "customer.inactivity.end.timeout",
						mAppProperties.getInactivityEndTimeoutMsecs() / 60000)
						* 60 * 1000; // reset back to msecs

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
				if (singleAppMode != null) {
                    boolean singleAppString = Boolean.parseBoolean(singleAppMode);
					mAppProperties.setRocmSingleAppMode(singleAppString);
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

			try {
				String hwActFileString = msg.getProperty("hwActFile");
				if (hwActFileString == null) {
					Log.e(TAG, "ERROR: No hwActFile node in ConfigurationMsg, " + msg.toString());
					return;
				}

				byte[] actFile = Base64.decode(hwActFileString, Base64.DEFAULT);
				Log.i(TAG, "hwActFile size = " + actFile.length);
				mAppProperties.setHwActivationFile(actFile);
			}

			catch (Throwable t) {
				Log.e(TAG, "ERROR processing activation file", t);
			}

		}

	}

}
