package com.ibm.retail.mobile.ms.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.ibm.retail.mobile.device.msg.ConfigurationMsg;
import com.ibm.retail.mobile.device.msg.DisplayPayload;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class MobileServerConnection extends Thread {
    /**
     * Log tag.
     */
    private static final String TAG;

    /**
     * Database table definitions.
     */
    protected DBColumnDefs dbColumnDefs;

    /**
     * Reference to the ServerConnectionService.
     */
    protected ServerConnectionService mService;

    /**
     * Configured weight unit of measure.
     */
    protected String configuredWeightUnitOfMeasure;

    /**
     * Application properties.
     */
    protected AppProperties mAppProperties;

    protected class SocketThread extends Thread {
        /**
         * Log tag.
         */
        private final String TAG = SocketThread.class.getSimpleName();

        protected Object runningLock = new Object();

        /** Get the read state of a transaction or advertising alert.
         * @param aNumber Number of the alert.
         * @return read flag, null if not in database
         */
        protected Boolean getTranOrAdAlertReadState(String aNumber) {
            StringBuilder myWhereClause = new StringBuilder();
            String myCountList[] = new String[1];
            myWhereClause.append("number=?");
            myCountList[0] = aNumber;
            Cursor myCursor = null;
            Boolean myReadFlag = null;
            try {
                myCursor = mService.getContentResolver().query(dbColumnDefs.getAlertsTable().CONTENT_URI, new String[] { "read" }, myWhereClause.toString(), myCountList, "rowid DESC");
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
            String myWhereClause = "number=?";
            String myCountList[] = new String[1];
            myCountList[0] = aNumber;
            try {
                mService.getContentResolver().delete(dbColumnDefs.getAlertsTable().CONTENT_URI, myWhereClause, myCountList);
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

            String state = (String)aPayload.getState();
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
            List myCoupons = (List)aPayload.get("CouponList");
            if (myCoupons != null) {
                for(Iterator<HashMap> i = myCoupons.iterator(); i.hasNext(); ) {
                    HashMap<?, ?> myC = (HashMap<?, ?>)i.next();
                    HashMap<?, ?> myCouponItem = (HashMap<?, ?>)myC.get("CouponItem");

                    String myDesc = (String)myCouponItem.get("Description");
                    if (myDesc != null) {
                        myDesc = myDesc.trim();
                    }
                    String myVoidFlag = (String)myCouponItem.get("VoidFlag");

                    String myValue = (String)myCouponItem.get("Value");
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

            HashMap lineItemsProps2 = (HashMap)aPayload.get("LineItem");

            String myItemDesc = getPrice(aPayload);
            String myUnitPrice = getRegularPrice(aPayload);
            String myExtPriceWithTax = getDescription(aPayload);
            String myTotalItemCouponSavings = getTotalItemCouponSavings(aPayload);
            String myItemId = getItemId(aPayload);
            String myDispOnlyFlag = (String)aPayload.get("displayOnly");

            String mySeqNum = (String)aPayload.get("itemSeqNum");
            String myVoidFlag = (String)aPayload.get("VoidFlag");
            if (myVoidFlag != null && myVoidFlag.charAt(0) == 't') {
                Log.i(TAG, "Deleting item with seq="+mySeqNum +" UPC=" + myItemId);
                deleteItem(mySeqNum);
                // a voided item is not stored in the database again
                myDispOnlyFlag = myVoidFlag;
            }

            String myItemMerged = (String)aPayload.get("ItemMerged");
            boolean myItemJustMerged = (myItemMerged != null && myItemMerged.equals("true"));

            String myQtyChgStr = (String)aPayload.get("MobileQuantityChangeAllowed");
            boolean myQtyChangeAllowed = mAppProperties.isQtyChangeAllowed() && (myQtyChgStr == null || !myQtyChgStr.equals("false"));

            String myLineItemQuantity = null, myItemWeight = null;
            if (lineItemsProps2 != null) {
                myLineItemQuantity = (String)lineItemsProps2.get("Quantity");
                myItemWeight = (String)lineItemsProps2.get("Weight");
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
            if (myUnitPrice != null && myUnitPrice.equals(myItemDesc)) {
                myUnitPrice = "";
            }

            Log.i(TAG, "setValues...seq=" + mySeqNum + " UPC=" + myItemId + " " + myExtPriceWithTax + " " + myItemDesc + " " + myTotalItemCouponSavings);

            if (myDispOnlyFlag == null) { // if displayOnly state, don't store data in the database
                String myQuantityRequired = (String)aPayload.get("itemQuantityRequired");
                boolean myQuantityRequiredFlag = (myQuantityRequired != null && myQuantityRequired.equals("true"));

                int mySeq = Integer.valueOf(mySeqNum).intValue();
                ContentValues values = new ContentValues();
                values.put("itemSequence", mySeq); // save the item sequence number
                values.put("responseItemCode", myItemId);
                values.put("description", myExtPriceWithTax);
                values.put("quantity", myLineItemQuantity);
                values.put("weight", myItemWeight);
                values.put("price", myItemDesc);
                values.put("regprice", myUnitPrice);
                values.put("itemSavings", myTotalItemCouponSavings);
                values.put("offline", new Integer(0));
                if (myQtyChangeAllowed) {
                    values.put("qtychg", new Integer(1));
                }
                values.put("qtyReqd", Integer.valueOf((myQuantityRequiredFlag) ? 1 : 0));

                StringBuilder myWhereClause = null;
                String myCountList[] = null;

                int myOldSeq = 0;

                // If there was an "offline" Item matching the UPC from the request,
                // then replace it by searching for the _id
                int _id = getIdOfOldestOfflineItem(myItemId);
                if (_id > 0) {
                    myWhereClause = new StringBuilder();
                    myCountList = new String[1];
                    myWhereClause.append("_id=?");
                    myCountList[0] = String.valueOf(_id);
                    myOldSeq = _id;
                }

                boolean isUpdate = (myOldSeq != 0);
                // If there was an "already added"/accepted Item matching the
                // sequence number from the response, then replace it by searching
                // for this sequence
                int mySequenceId = doesItemExist(mySeqNum);
                if (mySequenceId > 0) {
                    myWhereClause = new StringBuilder();
                    myCountList = new String[1];
                    myWhereClause.append("itemSequence=?");
                    myCountList[0] = mySeqNum;
                    isUpdate = true;
                }

                String myUpdItemId = null;
                if (myItemJustMerged) {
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
                    isUpdate = false;
                }

                if (isUpdate) { // update using custom where clause
                    Log.i(TAG, "Updating item in database, itemCode= " + myItemId + " whereClause= " + myWhereClause + " whereArgs= " + myCountList[0]);
                    mService.getContentResolver().update(dbColumnDefs.getItemsTable().CONTENT_URI, values, myWhereClause.toString(), myCountList);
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

            if (aSendResponse) {

                int env = 0;
                String items[] = {
                        "ITEMCODE:" + myItemId,
                        "DESC:" + myExtPriceWithTax,
                        "PRICE:" + myItemDesc,
                        "SAVINGS:" + myTotalItemCouponSavings,
                        "ITEMSEQ:" + mySeqNum,
                        "REMOVED:" + myVoidFlag,
                        "DISP_ONLY:" + myDispOnlyFlag,
                        "QUANTITY:" + myLineItemQuantity,
                        "WEIGHT:" + myItemWeight
                };

                Log.i(TAG, "Sending item info to activity, " + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++] + "," + items[env++]);

                mService.sendToClients(buildMessage(108, items));
            }
        }

        /**
         * @param aItemSeq Database row id of the item.
         * @return request item code or null if not found.
         */
        protected String getRequestItemCodeFromDatabase(String aItemSeq) {
            String myCountList[] = new String[1];
            myCountList[0] = aItemSeq;
            String[] myCountListSelectStmt = new String[1];
            myCountListSelectStmt[0] = "requestItemCode";
            Cursor mCursor = null;
            String myRequestItemCode = null;
            try {
                mCursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, myCountListSelectStmt, "_id=?", myCountList,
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
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");

            String myExtPriceWithTax = ((anItemProps != null) ? (String)anItemProps.get("Description") : null);
            if (myExtPriceWithTax == null) {
                myExtPriceWithTax = (String)aPayload.get("itemDesc");
            }
            if (myExtPriceWithTax != null) {
                myExtPriceWithTax = myExtPriceWithTax.trim();
            }
            return myExtPriceWithTax;
        }

        /** Get the item ID (UPC) from the response.
         *  @param aPayload Parsed XML from response
         * */
        protected String getItemId(DisplayPayload aPayload) {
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
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");
            String myItemDesc = ((anItemProps != null) ? (String)anItemProps.get("mobileDeviceNetPrice") : null);
            if (myItemDesc == null) {
                myItemDesc = (String)aPayload.get("ErrorCodeDesc");
            } else {
                myItemDesc = formatCurrency(myItemDesc, true);
            }

            return myItemDesc;
        }

        /** Get regular price (non-discounted price) from the response.
         *  @param aPayload Parsed XML from response
         * */
        protected String getRegularPrice(DisplayPayload aPayload) {
            HashMap anItemProps = (HashMap)aPayload.get("LineItem");
            String myUnitPrice = ((anItemProps != null) ? (String)anItemProps.get("RegularUnitPrice") : null);
            myUnitPrice = formatCurrency(myUnitPrice, false);
            return myUnitPrice;
        }

        /** Get savings from the response.
         *  @param aPayload Parsed XML from response
         * */
        protected String getTotalItemCouponSavings(DisplayPayload aPayload) {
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
            int myLength = aPriceStr.length();
            for (int myI = 0; myI < myLength; myI++) {
                char myCh = aPriceStr.charAt(myI);
                if (Character.isDigit(myCh)) {
                    if (myCh > '0') {
                        return false;
                    }
                }
            }
            return true;
        }

        /** Delete the newest item with the given response item code if its price text is longer than 11 characters.
         *  @param aItemSeqStr Response item code.
         */
        protected void deleteItemsWithException(String aItemSeqStr) {
            String myCountList[] = new String[1];
            myCountList[0] = aItemSeqStr;
            String[] myCountListSelectStmt = new String[2];
            myCountListSelectStmt[0] = "_id";
            myCountListSelectStmt[1] = "price";
            String SELECT_BY_CUSTOMER = "responseItemCode=?";
            Cursor mCursor = null;
            try {
                // Retrieve items matching the response item code, newest first
                mCursor = mService.getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, myCountListSelectStmt, SELECT_BY_CUSTOMER, myCountList,
                    "_id DESC");
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();

                    long myId = mCursor.getLong(mCursor.getColumnIndex("_id")); // row id of the item

                    String myPrice = mCursor.getString(mCursor.getColumnIndex("price"));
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
            String myCountList[] = new String[1];
            myCountList[0] = aItemSeqStr;
            String mySelectStmt = "itemSequence=?";
            try {
                mService.getContentResolver().delete(dbColumnDefs.getItemsTable().CONTENT_URI, mySelectStmt, myCountList);
            } catch (Throwable myException) {
                Log.e(TAG, "deleteItem(" + aItemSeqStr + ")", myException);
            }
        }

        /** Delete coupons for an item.
         *  @param aItemSeq Item sequence number.
         *  @param aItemCode Item code or UPC.
         */
        protected void deleteCoupons(String aItemSeq, String aItemCode) {
            String myCountList[] = new String[2];
            myCountList[0] = aItemSeq;
            myCountList[1] = aItemCode;
            String mySelectStmt = "itemSequence=? AND responseItemCode=?";
            try {
                int myCount = mService.getContentResolver().delete(dbColumnDefs.getItemCouponMappingTable().CONTENT_URI, mySelectStmt, myCountList);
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
            String myCountList[] = new String[2];
            myCountList[0] = aItemSeq;
            myCountList[1] = aItemCode;
            String mySelectStmt = "itemSequence=? AND responseItemCode=?";
            try {
                int myCount = mService.getContentResolver().delete(dbColumnDefs.getItemLinkedItemMappingTable().CONTENT_URI, mySelectStmt, myCountList);
                Log.i(TAG, "Deleted " + myCount + " linked items for item sequence " + aItemSeq + " and item code " + aItemCode);
            } catch (Throwable myException) {
                Log.e(TAG, "deleteLinkedItems...itemCode=" + aItemCode + " itemSeq=" + aItemSeq, myException);
            }
        }

        /** Reset items table in database by setting offline column to true and item sequence number to 0.
         */
        protected int resetItemTableForResend() {
            ContentValues myValues = new ContentValues(); // for updating offline items
            myValues.put("itemSequence", new Integer(0));
            myValues.put("offline", new Integer(1));

            String myCountList[] = new String[1];
            myCountList[0] = "0";
            String mySelectStmt = "offline=?";
            int myCount = mService.getContentResolver().update(dbColumnDefs.getItemsTable().CONTENT_URI, myValues, mySelectStmt, myCountList);

            Log.i(TAG, "Reset " + myCount + " items to offline for resend to ME");
            return myCount;
        }

        /** Update GUI.
         * @param aErrorText Error text or null.
         * @param aBalance New balance.
         * @param aSavings Savings.
         */
        protected void updateTotals(String aErrorText, String aBalance, String aSavings) {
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

                if (mySymbologies.size() > 0) {
                    // Move the symbologies from the vector into an int array
                    int[] myEnabledSymbologies = new int[mySymbologies.size()];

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

    }
}
