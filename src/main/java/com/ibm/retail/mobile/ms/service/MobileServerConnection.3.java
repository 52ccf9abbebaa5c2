package com.ibm.retail.mobile.ms.service;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import com.ibm.retail.mobile.device.msg.NotificationPayloadImpl;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** @TMSVersionDoNotTranslate */
public class MobileServerConnection extends Thread
{
    private static final String TAG;

    /** A handler used to post events in the correct thread */
    public Handler mHandler;

    /** access to content provider helpers */
    protected DBColumnDefs       dbColumnDefs;

    /**
     * Time that the last message was sent by the mobile server, in msec
     */
    protected       long              lastMsgSentTime;

    /** Time of last heartbeat sent */
    protected long                    msecLastHbSent;

    /** Time of last message sent */
    protected long                    msecLastMsgSent;

    /** access to service for the content resolver, preferences, etc */
    protected ServerConnectionService mService;

    /** Communicating thread that sends socket messages to the mobile phone */
    protected SocketThread            socketThread;

    /** Whether the connection is online; messages are skipped while offline */
    protected boolean                 mConnected;

    /** Find the item sequence of the newest non-offline item in the mobile DB */
    protected String getLastSoldItemSequence()
    {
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
                long currTime =  new Date().getTime();
                if (mobileMsgBytes.length > 11)
                {
                    msecLastMsgSent = currTime;
                }
                else
                {
                    msecLastHbSent = currTime;
                }

            }

            lastMsgSentTime =  new Date().getTime();

            Log.i(TAG, "Sending msg to Handler for output to ME");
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

    protected boolean isInfoEnabled()
    {
        return (Log.isLoggable(TAG, Log.INFO));
    }

    static String copyright()
    {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n"; /** @TMSVersionDoNotTranslate */
    }

    public class LoyaltyInfo
    {
        protected String loyaltyValue;
        protected String loyaltySymbology;

        protected LoyaltyInfo(String loyaltyValue, String loyaltySymbology)
        {
            this.loyaltyValue = loyaltyValue;
            this.loyaltySymbology = loyaltySymbology;
        }

        public String getLoyaltyValue()
        {
            return loyaltyValue;
        }

        public String getLoyaltySymbology()
        {
            return loyaltySymbology;
        }

        String copyright()
        {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; /** @TMSVersionDoNotTranslate */
        }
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
        protected final String AES_STRING            = "AES";

        public static final String NO_KEY_MGMT = "NONE";

        public static final String WEP_KEY_MGMT = "WEP";

        public static final String WPA2_KEY_MGMT = "WPA2";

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
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mService);
            String prefSecurityInfo = sharedPreferences.getString("mob_sh_pref_wifi_security_info", null);
            /** @TMSVersionDoNotTranslate */
            Log.i(TAG, "prefSecurityInfo = null");
            if (prefSecurityInfo != null)
            {
                try
                {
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
                    int expectedSize = moduleVersion.length() + 64 + 32;
                    if (prefSecurityInfo.length() < expectedSize)
                    {
                        throw new InvalidParameterException("Info. length too small to contain version, length = " + // / @TMSVersionDoNotTranslate
                                prefSecurityInfo.length() + " expected " + expectedSize); // / @TMSVersionDoNotTranslate
                    }
                    int startIV = moduleVersion.length();
                    int startEncrypted = startIV + 64;
                    int startOfTimestamp = startEncrypted + 32;

                    byte[] encryptedKey = stringToHex(prefSecurityInfo.substring(startIV, startEncrypted));
                    byte[] enctypedIV = stringToHex(prefSecurityInfo.substring(startEncrypted, startOfTimestamp));

                    IvParameterSpec ivspec = new IvParameterSpec(enctypedIV, 0, enctypedIV.length);
                    byte[] encoded = stringToHex(prefSecurityInfo.substring(startOfTimestamp));

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); // / @TMSVersionDoNotTranslate

                    /* Symmetric Key Generator */

                    final int AES_KEY_LEN = 16;
                    byte[] aesKey = new byte[AES_KEY_LEN];
                    for (int i = 0; i < aesKey.length; ++i)
                    {
                        aesKey[i] = (byte) ((encryptedKey[i + 5] - i));
                    }

                    SecretKeySpec key = new SecretKeySpec(aesKey, 0, aesKey.length, AES_STRING);

                    cipher.init(Cipher.DECRYPT_MODE, key, ivspec);

                    byte[] original = cipher.doFinal(encoded, 0, encoded.length);
                    String[] decodedElements = new String[4];
                    String delimit = "~"; // / @TMSVersionDoNotTranslate
                    StringTokenizer tokenizer = new StringTokenizer(new String(original, "US-ASCII"), delimit); // / @TMSVersionDoNotTranslate
                    int index = 0;
                    while (tokenizer.hasMoreElements())
                    {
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
                    if (decodedElements[0].length() >= "YYYYMMDDHHMMSS".length() && // / @TMSVersionDoNotTranslate
                            !"0000".equals(decodedElements[0].substring(0, 4))) // / @TMSVersionDoNotTranslate
                    // If the timestamp doesn't start with "0000" then use it as the expiry
                    {
                        mExpiryDateTime = decodedElements[0];
                    }
                    else
                    {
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
            mWifiConfiguration = new WifiConfiguration();
            mWifiConfiguration.SSID = '"' + mSSID + '"';
            mWifiConfiguration.status = WifiConfiguration.Status.ENABLED;
            mWifiConfiguration.priority = 40;
            if (NO_KEY_MGMT.equalsIgnoreCase(mSecurityMethod) || WEP_KEY_MGMT.equalsIgnoreCase(mSecurityMethod))
            {
                mWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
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
            if (mExpiryDateTime == null)
            {
                Log.e(TAG, "mExpiryDateTime = null"); // / @TMSVersionDoNotTranslate
                return true;
            }
            try
            {
                Date expiryDate = convertStringToDate(mExpiryDateTime).getTime();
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
}
