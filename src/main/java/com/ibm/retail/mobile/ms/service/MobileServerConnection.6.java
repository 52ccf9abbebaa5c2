package com.ibm.retail.mobile.ms.service;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.msg.DeviceControlPayload;
import com.ibm.retail.mobile.device.msg.DisplayPayload;
import com.ibm.retail.mobile.device.msg.MobileMsg;
import com.ibm.retail.mobile.device.msg.NotificationMsg;
import com.ibm.retail.mobile.device.msg.NotificationPayload;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
import java.util.HashMap;
import java.util.List;

public class MobileServerConnection extends Thread {

    protected boolean isLoyaltyValid;
    protected boolean storedLoyaltyRejected;
    private static final String TAG = "MobileServerConnection"; //$NON-NLS-1$
    protected ServerConnectionService mService;
    protected AppProperties mAppProperties;
    protected final Object mSynchronizationObject = new Object();
    protected DBColumnDefs dbColumnDefs;
    protected int mIdOfItemBeingProcessed;
    protected long msecLastMsgSent;
    protected int mSequenceNum;
    protected boolean sessionEnded;

    protected String displayState;
    protected String maxQtyString;

    protected class SocketThread extends Thread {
        private final String TAG = SocketThread.class.getSimpleName();
        protected String inputType;
        protected boolean inputSecure;
        protected boolean firstMsg;
        protected boolean offlineItemSend;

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
               if (cursor.getCount() <= 0) {
                   mIdOfItemBeingProcessed = -1;
               } else {
                   cursor.moveToFirst();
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
                               if (symbologyId.length() == 0) {
                                   symbologyId = null;
                               }
                               int qtyReqd = cursor.getInt(cursor.getColumnIndex("qtyReqd")); //$NON-NLS-1$
                               String weight = cursor.getString(cursor.getColumnIndex("weight")); //$NON-NLS-1$
                               if (weight != null && weight.length() > 0) {
                                   weight = weight.substring(0, weight.indexOf(" ")); //$NON-NLS-1$
                               } else {
                                   weight = null;
                               }
                               String qty = null;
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

        protected void processControlPayload(DeviceControlPayload deviceControlPayload) {

            Message deviceControlMsg = Message.obtain(null, 111, deviceControlPayload);
            mService.sendToClients(deviceControlMsg);
        }

        // Returns false if the state was answered here or the stored loyalty ID was sent on.
        protected boolean processDisplayPayload(DisplayPayload displayPayload) {
            String state = displayPayload.getState();
            String message = displayPayload.getMessage();
            boolean result = true;
            String tranTotal = (String)displayPayload.get("totalSavings"); //$NON-NLS-1$
            String balDue = (String)displayPayload.get("balDue"); //$NON-NLS-1$

                displayState = state;  // remember the state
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

                if ("readyToAddItemAlt".equals(state)) { //$NON-NLS-1$
                    setInTransaction(null, true); // mark the transaction as in progress
                }

                if (!mAppProperties.isLoyaltyValidated() &&
                    ("readyToAddItemAlt".equals(state) || //$NON-NLS-1$
                     "readyToAddItem".equals(state) || //$NON-NLS-1$
                     "readyForNextItem".equals(state) || //$NON-NLS-1$
                     "readyForNextItemNotWeighed".equals(state) || //$NON-NLS-1$
                     "readyForNextItemNavigating".equals(state))) { //$NON-NLS-1$
                    mAppProperties.setLoyaltyValidated(true);
                }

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

                if (offlineItemSend) {
                    if ("addItemCheckAgePrompt".equals(state) || "addItemException".equals(state)) { //$NON-NLS-1$ //$NON-NLS-2$
                        fireButtonPress("7", null, false); // bypass age verify //$NON-NLS-1$
                        return false;
                    } else if ("sessionNotAvailable".equals(state)) { //$NON-NLS-1$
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

                String itemSeqNum = (String) displayPayload.get("itemSeqNum"); //$NON-NLS-1$
                if (itemSeqNum != null) {
                    int seqNum = Integer.valueOf(itemSeqNum);
                    if (seqNum > mSequenceNum) {
                        mSequenceNum = seqNum;
                    }

                }

                if (!state.equalsIgnoreCase("readyForCustomer")) { //$NON-NLS-1$
                    // html messages are not passed on to the totals
                    updateTotals(message.contains("<html>") ? null : message, balDue, tranTotal); //$NON-NLS-1$
                }
                if (state.equalsIgnoreCase("displayRemovedItem")) { //$NON-NLS-1$
                    HashMap<String, String> lineItem = (HashMap<String, String>)displayPayload.get("LineItem"); //$NON-NLS-1$
                    if (lineItem == null && itemSeqNum != null) {
                        deleteItem(itemSeqNum);
                    }
                }

                if (state.equalsIgnoreCase("readyForCustomer") || state.equalsIgnoreCase("invalidCustomer")) { //$NON-NLS-1$ //$NON-NLS-2$
                    mAppProperties.setRocmInTransaction(true);

                    if (balDue != null) {
                        updateTotals(null, balDue, tranTotal);
                    }
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mService);
                    String loyaltyID = sharedPreferences.getString("mob_sh_pref_loyalty_id", null); //$NON-NLS-1$
                    String loyaltySymbology = sharedPreferences.getString("mob_sh_pref_loyalty_symbology", null); //$NON-NLS-1$
                    String loyaltyVersion = sharedPreferences.getString("mob_sh_pref_loyalty_version", null); //$NON-NLS-1$
                    if (state.equalsIgnoreCase("invalidCustomer") && //$NON-NLS-1$
                        !TextUtils.isEmpty(loyaltyID) &&
                        loyaltyVersion != null) {
                        storedLoyaltyRejected = true;  // prior stored value was rejected by MS
                    }
                    if (state.equalsIgnoreCase("readyForCustomer")) { //$NON-NLS-1$
                        isLoyaltyValid = true;
                    }
                    if ((mAppProperties.isAssociateRole() && !offlineItemSend)
                        || TextUtils.isEmpty(loyaltyID) || loyaltyVersion == null
                        || state.equalsIgnoreCase("invalidCustomer") //$NON-NLS-1$
                            || (storedLoyaltyRejected)) {
                        Log.i(TAG, "Setting Loyalty ID to  "+ loyaltyID); //$NON-NLS-1$
                        Log.i(TAG, "Loyalty version is "+ loyaltyVersion); //$NON-NLS-1$

                        String[] info =
                            new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                          "STATE:5" }; //$NON-NLS-1$
                        if (state.equalsIgnoreCase("invalidCustomer")) { //$NON-NLS-1$
                            if (mAppProperties.getRole().equals("Customer") && //$NON-NLS-1$
                                !mAppProperties.isCustomerLoyaltyIDRequired()) {
                                mAppProperties.setValidLoyaltyIDEntered(false);
                                isLoyaltyValid = false;  // to reset
                            }
                        }

                        mService.sendToClients(buildMessage(107, info));

                    } else {
                        displayState = null;  // if entering loyalty id, won't send last msg
                        fireScanOrTextEvent(loyaltySymbology, loyaltyID, null, null, false, true, false);
                        result = false;
                    }
                } else if (state.equalsIgnoreCase("readyToAddItemAlt")) { //$NON-NLS-1$
                    wasLoyaltyNumberValidated();
                    if (balDue == null) {
                        updateTotals(message, "0.00", tranTotal == null ? "0.00" : tranTotal); // initial tran totals //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else if (state.matches("readyForNextItem.*") || state.startsWith("sssItemRemoved")) { //$NON-NLS-1$ //$NON-NLS-2$
                    wasLoyaltyNumberValidated();
                    String[] info =
                        new String[] { "SHOW_DIALOG:-1" }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                    handleResponse(displayPayload, message, tranTotal, balDue);

                } else if (state.equals("sssMode")) { //$NON-NLS-1$
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                      "SHOW_DIALOG:3" }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                } else if (state.startsWith("sssItemAdded")) { //$NON-NLS-1$
                    String itemId = getItemId(displayPayload);
                    deleteItemsWithException(itemId); // remove item from DB
                    handleItemEntryResponse(displayPayload, false);
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, //$NON-NLS-1$
                                      "SHOW_DIALOG:3" }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                } else if (state.matches(".*QtyForItem")) { //$NON-NLS-1$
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
                    doTransactionCleanup();
                    sessionEnded = true;
                    if (! mAppProperties.isMsPersistentConn()) {
                        disconnect(true); // immediate disconnect
                    }
                    boolean displayGoodBye;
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
                    mService.sendToClients(Message.obtain(null, 103));
                    return false;
                } else if ((inputType != null) && (inputType.equals("4"))) { //$NON-NLS-1$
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
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, "SHOW_DIALOG:2" }; //$NON-NLS-1$ //$NON-NLS-2$
                    mService.sendToClients(buildMessage(107, info));
                } else if ((inputType != null) && (inputType.equals("6"))) { //$NON-NLS-1$
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, "SHOW_DIALOG:11" }; //$NON-NLS-1$ //$NON-NLS-2$
                    mService.sendToClients(buildMessage(107, info));
                } else if ((inputType != null) && (inputType.equals("7"))) { //$NON-NLS-1$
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
                    String[] info =
                        new String[] { "ERROR_TEXT:" + message, "STATE:" + state }; //$NON-NLS-1$ //$NON-NLS-2$
                    mService.sendToClients(buildMessage(107, info));
                } else {
                    String[] info = new String[] { "ERROR_TEXT:" + message }; //$NON-NLS-1$
                    mService.sendToClients(buildMessage(107, info));
                }
            return result;
        }

        @SuppressWarnings("unchecked")
        protected void processNotificationRequest(MobileMsg notificationMsg) {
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

                    int category = Integer.parseInt(np.getCategory());

                    Boolean originalReadState = null;

                    ContentValues newTransaction = new ContentValues();
                    Uri uri;

                    if (category == 2) {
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

                    mService.getContentResolver().insert(uri, newTransaction);

                    // avoid posting an already-read operator message:
                    // If ad was previously received - check whether to post
                    // based on old read state
                    // If ad was not previously received - do not check old
                    // read state
                    if (((category == 1) &&
                         ((originalReadState == null) || (originalReadState != null && originalReadState)))
                        || (category == 2)) {
                        Message message = Message.obtain(null, 112, np);
                        mService.sendToClients(message);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "Unable to process notification msg.", e); //$NON-NLS-1$
            }
        }
    }
}
