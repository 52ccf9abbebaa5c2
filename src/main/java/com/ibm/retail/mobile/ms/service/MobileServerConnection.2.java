package com.ibm.retail.mobile.ms.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.Version;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.msg.ButtonPressedEventMsg;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCReplyMsg;
import com.ibm.retail.mobile.device.msg.DeviceStatusMsg;
import com.ibm.retail.mobile.device.msg.EndSessionMsg;
import com.ibm.retail.mobile.device.msg.ErrorReportMsg;
import com.ibm.retail.mobile.device.msg.MobileMsg;
import com.ibm.retail.mobile.device.msg.QtyChangeMsg;
import com.ibm.retail.mobile.device.msg.ScanEventMsg;
import com.ibm.retail.mobile.device.msg.TextEventMsg;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/*
 * This class handles data in and out from Mobile Engine.  
 * 
 */

public class MobileServerConnection extends Thread {
    private static final String                         TAG;

    protected ServerConnectionService                   mService;
    protected int                                       mSequenceNum;

    
    protected String                                      mDeviceID             = null;
    
    protected int                                       mIdOfItemBeingProcessed;    // db ID of the offline item being processed

    protected SocketThread socketThread;
    
    protected final Object                              mSynchronizationObject;                
    protected boolean                                   inTransaction;
    protected boolean                                   meHandshakeComplete;
    
    protected long                                      mTimeOfLastDisconnect;
    
    protected boolean                                   mConnected;
    protected String                                    msgFrameType;
    protected String                                    displayState;  // current state of the display
    protected String                                    posSessionID;
    
    protected DBColumnDefs                              dbColumnDefs;
    protected AppProperties mAppProperties;

    public Handler mHandler;
    protected LoyaltyInfo loyaltyInfo;


    public class LoyaltyInfo {
        protected String loyaltyValue;
        protected String loyaltySymbology;

        protected LoyaltyInfo(String loyaltyValue, String loyaltySymbology) {
            this.loyaltyValue = loyaltyValue;
            this.loyaltySymbology = loyaltySymbology;
        }
        public String getLoyaltyValue() {
            return loyaltyValue;
        }
        public String getLoyaltySymbology() {
            return loyaltySymbology;
        }
        String copyright() {return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";}
    }

    /**
     * Fills in the fields shared by every outbound message.
     */
    protected void setCommonMsgFields(MobileMsg msg) {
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
    

    public static String generateQRStartTimestamp() {
        // Now - add thirty (30) minutes
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.MINUTE, 30);
        String startTimestamp = sdf.format(cal.getTime());
        return startTimestamp;
    }
    
    public static void saveQRStartTimestamp(Context context) {
        String startTimestamp = generateQRStartTimestamp();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mob_sh_pref_wifi_qr_start_time", startTimestamp);
        editor.commit();
    }

    public void fireErrorReport(final String description, final String errorLog) {      
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // parse log file into chunks and send each separately
                int idx = 0;
                try {
                    synchronized (mSynchronizationObject) {
                        int logLength = errorLog.length();
                        int maxSizeBuffer = mAppProperties.getMaxMessageSize();
                        int msgLength = 0;
                        int chunk = 0;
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
                                int allowedChunk = maxSizeBuffer - msgLength - 100; // leave room for additional frame data
                                chunk = allowedChunk + idx > logLength ? logLength - idx : allowedChunk;                                
                                msg.setLog("<![CDATA[" + errorLog.substring(idx, idx + chunk) + "]]>");
                                // now send it
                                try {
                                    byte[] bytes = msg.getBytes();
                                    Log.i(TAG, "Sending error report (logcat) message of length = " + bytes.length + " total=" + errorLog.length());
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

    protected void fireEndSession() {
        synchronized (mSynchronizationObject) {
            if (mConnected) {
                try {
                    EndSessionMsg msg = (EndSessionMsg)FactoryImpl.getInstance().createObject("7");
                    mSequenceNum++;
                    setCommonMsgFields(msg);
                    Log.i(TAG, "Outbound message: " + msg);
                    sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());
                } catch (DeviceException ex) {
                    Log.e(TAG, "Unable to create EndSessionMsg.", ex);
                }              
            }
        }
    }

    protected void fireQtyChange(String qty, String seq, String itemCode,
            boolean itemBeingProcessed, boolean allowInQueue) {
        try {
            synchronized (mSynchronizationObject) {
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

    protected void fireScanOrTextEvent(String symbology, String data, String weight, String quantity,
            boolean itemBeingProcessed, boolean ignoreLoyaltyInfo, boolean allowInQueue) {
        // first, see if we need to maintain this like an offline item
        boolean offlineBehavior = itemBeingProcessed && !"readyToCheckItemPrice".equals(displayState) && !"readyForUserID".equals(displayState) 
                                    && !"readyForPW".equals(displayState) && !"readyForWiFiPrinterInfo".equals(displayState);
        // scan event if a symbology is given, text event otherwise
        String msgType = symbology != null ? "4" : "8";
        try {
            synchronized (mSynchronizationObject) {
                if ((!allowInQueue && mConnected) || (allowInQueue && meHandshakeComplete)) { // handshake complete
                    MobileMsg msg = (MobileMsg)FactoryImpl.getInstance().createObject(msgType);
                    mSequenceNum++;
                    setCommonMsgFields(msg);
                    String truncatedData = MobileUtilCommon.getInstance().getValidXMLString(data);
                    if (symbology != null) {
                        ((ScanEventMsg)msg).setScannedData(truncatedData);
                        if ("readyForPW".equals(displayState)) {
                            ((ScanEventMsg)msg).setResponseSecure(true);
                        }
                        ((ScanEventMsg)msg).setScannedSymbology(symbology);
                        ((ScanEventMsg)msg).setScanSource("1");
                        if (weight != null) ((ScanEventMsg)msg).setInWeight(weight);
                        if (quantity != null) ((ScanEventMsg)msg).setInQuantity(quantity);
                    } else {
                        ((TextEventMsg)msg).setText(truncatedData);
                        if ("readyForPW".equals(displayState)) {
                            ((TextEventMsg)msg).setResponseSecure(true);
                        }                        
                        if (weight != null) ((TextEventMsg)msg).setInWeight(weight);
                        if (quantity != null) ((TextEventMsg)msg).setInQuantity(quantity);
                    }
                    if ("readyForCustomer".equals(displayState) || "invalidCustomer".equals(displayState)) {
                        if (!ignoreLoyaltyInfo) {
                            loyaltyInfo = new LoyaltyInfo(truncatedData, symbology);
                        }
                        displayState = null;
                    } else if (offlineBehavior) {
                        if (mIdOfItemBeingProcessed != -1) {
                            throw new DeviceException("mIdOfItemBeingProcessed=" + mIdOfItemBeingProcessed + " not -1");
                        }
                        mIdOfItemBeingProcessed = storeOfflineOperation(truncatedData, symbology, false);
                    }
                    Log.i(TAG, "Outbound message: " + msg);
                    sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());
                } else {
                    if (offlineBehavior) {
                        storeOfflineOperation(data, symbology, true);
                    }
                }
            }
        } catch (DeviceException ex) {
            Log.e(TAG, "Unable to create " + (symbology != null ? "ScanEventMsg" : "TextEventMsg"), ex);
        }
    }    

    protected void fireButtonPress(String button, String msgId, boolean allowInQueue) {
        try {
            synchronized (mSynchronizationObject) {
                if ((allowInQueue == false && mConnected) || (allowInQueue && this.meHandshakeComplete)) {                
                    ButtonPressedEventMsg msg = (ButtonPressedEventMsg)FactoryImpl.getInstance().createObject("3");
                    mSequenceNum++;
                    setCommonMsgFields(msg);
                    msg.setButtonPressed(button);
                    if (msgFrameType.equals("20")) {
                        msg.setFrameType("30");
                    }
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
    
    protected boolean isTransactionActive() {
        boolean active = false;
        if (inTransaction) {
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
    
    protected void fireDeviceStatus() {
        try {
            synchronized (mSynchronizationObject) {
                DeviceStatusMsg msg = (DeviceStatusMsg)FactoryImpl.getInstance().createObject("2");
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
                    msg.setLastItemSequenceReceived(getLastSoldItemSequence());
                    msg.setLastTransactionNotificationIDReceived(getLastTransactionNotificationMasterKey());
                    msg.setLastItemNotificationIDReceived(getLastItemNotificationIdentifier());
                } else {
                    deletePOSSessionID();
                }
                Log.i(TAG, "Outbound message: " + msg);
                sendMessage(msg.getFrameType(), msg.getBytes(), msg.getMsgType());
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Unable to create DeviceStatusMsg.", ex);
        }   
    }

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
        return storeOfflineOperation(itemCode, "0", "", symbology, displayItem);
    }
    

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

        id = Integer.valueOf(dbUri.getLastPathSegment());// row id of the inserted item

        return id;
    }
    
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
        mService.sendToClients(buildMessage(108, text));

        if (beepOnItemCode) {
            mService.sendToClients(Message.obtain(null, 107));
        }
    }
    

    // returns the row id of the oldest offline item, or -1 if there is none
    protected int getIdOfOldestOfflineItem(String itemCode) {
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
}
