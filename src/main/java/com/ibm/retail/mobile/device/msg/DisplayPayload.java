/*
 * Names the map keys, state values and error codes of a display payload, and the operations that
 * read, set and serialise its property map. State and message are root entries read and written
 * through getState, getMessage and their setters. The implementation's get looks a key up at the
 * root, then in the nested data map, then in the line item map inside that.
 * getMessageAsStringBuffer wraps the serialised map in an element named by the payload header tag,
 * which getPayloadHeaderKey also returns. Several constants share one string, so they address the
 * same map entry.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.Map;

public interface DisplayPayload {

    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

    /**
     * Serves both as the enclosing XML element name in getMessageAsStringBuffer and as the value
     * of getPayloadHeaderKey, so renaming it changes the element that a receiver sees.
     */
    public static final String PAYLOAD_HEADER_TAG = "displayPayload";

    public static final String DISPLAY_ONLY_TAG = "displayOnly";

    public static final String LINKED_LINE_ITEM_TAG = "LinkedItem";

    public static final String LINKED_LINE_ITEM_LIST_TAG = "LinkedItemList";

    /**
     * The implementation's get falls back to the map stored under this key inside the data map
     * when a key is found neither at the root nor directly in the data map.
     */
    public static final String LINE_ITEM_TAG = "LineItem";

    public static final String ITEM_MERGED_TAG = "ItemMerged";

    public static final String POINTS_ITEM_TAG = "PointsItem";

    public static final String POINTS_GROUP_LIST_TAG = "PointsGroupList";

    public static final String CUSTOMER_INFO_TAG = "CustomerInfo";

    public static final String POINTS_GROUP_TAG = "PointsGroup";

    public static final String POINTS_GROUP_TYPE_TAG = "GroupType";

    public static final String POINTS_GROUP_POINTS_TOTAL_TAG = "PointsTotal";

    public static final String POINTS_BALANCE_LIST_TAG = "PointsBalanceList";

    public static final String POINTS_BALANCE_TAG = "PointsBalance";

    public static final String ITEM_TYPE_TAG = "ItemType";

    /**
     * Starts lower-case while most item tags start upper-case; HashMap keys are case-sensitive, so
     * the exact casing must be kept when reading or writing this entry.
     */
    public static final String REQUEST_ITEM_ID_TAG = "requestItemID";

    public static final String REQUEST_SCAN_DATA_TYPE_TAG = "RequestScanDataType";

    public static final String ITEM_ID = "ItemIdentifier";

    /**
     * Same string as COUPON_DESC_TAG, so an item description and a coupon description written into
     * one map occupy a single entry.
     */
    public static final String ITEM_DESC_TAG = "Description";

    public static final String ITEM_WEIGHT_TAG = "Weight";

    public static final String ITEM_DEPARTMENT_NUM = "DepartmentNumber";

    public static final String EXTENDED_PRICE_TAG = "ExtendedPrice";

    public static final String TARGETED_COUPON_TAG = "TargetedCoupon";

    public static final String TARGETED_COUPON_LIST_TAG = "TargetedCouponList";

    public static final String ERROR_CODE_TAG = "ErrorCode";

    public static final String ERROR_CODE_DESC_TAG = "ErrorCodeDesc";

    public static final String BALANCE_DUE_TAG = "balDue";

    public static final String ITEM_SEQUENCE_NUMBER_TAG = "itemSeqNum";

    public static final String DISPLAY_PAYLOAD_LIST_TAG = "displayPayloadList";

    /**
     * Root key of the current state; setState writes it and getState reads it, with no nested
     * lookup.
     */
    public static final String DISPLAY_PAYLOAD_STATE_TAG = "state";

    /**
     * Root key read by getMessage and written by setMessage.
     */
    public static final String DISPLAY_PAYLOAD_MESSAGE_TAG = "message";

    public static final String DISPLAY_PAYLOAD_TEXT_TAG = "text";

    /**
     * Key of the nested data map that get searches second, after the root; get casts the value to
     * HashMap, so any other type stored here makes that lookup throw ClassCastException.
     */
    public static final String DISPLAY_PAYLOAD_DATA_TAG = "data";

    /**
     * Holds "itemDesc", not the "Description" of ITEM_DESC_TAG, so this description and the item
     * description are separate entries.
     */
    public static final String EXCEPTION_DESC_TAG = "itemDesc";

    public static final String ALIAS_ITEM_ID = "aliasItemId";

    public static final String QUANTITY_CHANGE_ALLOWED_TAG = "MobileQuantityChangeAllowed";

    public static final String NET_ITEM_PRICE_TAG = "mobileDeviceNetPrice";

    /**
     * Same "VoidFlag" string as COUPON_VOID_TAG, so in any single map the two are one entry.
     */
    public static final String LINE_ITEM_VOID_FLAG = "VoidFlag";

    public static final String COUPON_LIST_TAG = "CouponList";

    public static final String COUPON_ITEM_TAG = "CouponItem";

    public static final String COUPON_DESC_TAG = "Description";

    public static final String COUPON_QUANTITY_TAG = "Quantity";

    public static final String COUPON_VALUE_TAG = "Value";

    public static final String TOTAL_SAVINGS_TAG = "totalSavings";

    public static final String COUPON_VOID_TAG = "VoidFlag";

    public static final String COUPON_UNIT_PRICE_TAG = "RegularUnitPrice";

    /**
     * A description text, not a state value; it differs from ITEM_DESCRIPTION_NOT_FOUND, so one
     * cannot stand in for the other.
     */
    public static final String ITEM_NOT_FOUND = "ITEM DESCRIPTION NOT FOUND";

    /**
     * Same "Quantity" string as COUPON_QUANTITY_TAG, so a single map can hold only one of them.
     */
    public static final String ITEM_QUANTITY_TAG = "Quantity";

    public static final String QUANTITY_REQUIRED_INDICATOR_TAG = "itemQuantityRequired";

    /**
     * Error codes
     */
    public static final String DEVICE_ERROR = "deviceError";

    public static final String ROCM_DEVICE_ERROR = "rocmDeviceError";

    public static final String CUSTOMER_INACTIVITY = "customerInactivity";

    public static final String CUSTOMER_INACTIVITY_TIMER = "customerInactivityTimer";

    public static final String SSS_MODE = "sssMode";

    /**
     * Dotted, unlike the camel-case codes around it; the literal string is what gets stored, so
     * its dots must be kept.
     */
    public static final String ORDER_BEING_TRANSFERRED = "order.being.transferred";

    /**
     * States
     */
    public static final String INITIALIZING_STATE = "initializing";

    public static final String ADD_ITEM_CHECK_AGE_PROMPT_STATE = "addItemCheckAgePrompt";

    public static final String READY_TO_CHECK_ITEM_PRICE_STATE = "readyToCheckItemPrice";

    public static final String READY_TO_ADD_ITEM_STATE = "readyToAddItem";

    public static final String READY_TO_ADD_ITEM_ALT_STATE = "readyToAddItemAlt";

    public static final String READY_FOR_NEXT_ITEM_STATE = "readyForNextItem";

    public static final String READY_FOR_NEXT_ITEM_NAVIGATING_STATE = "readyForNextItemNavigating";

    public static final String READY_FOR_NEXT_ITEM_NOT_WEIGHED_STATE = "readyForNextItemNotWeighed";

    public static final String CUSTOMER_ADDED_STATE = "customerAdded";

    public static final String SSS_ITEM_ADDED_STATE = "sssItemAdded";

    public static final String INVALID_CUSTOMER_STATE = "invalidCustomer";

    public static final String IN_BLACKOUT_STATE = "inBlackout";

    public static final String READY_FOR_OPERATOR_USER_ID = "readyForUserID";

    public static final String READY_FOR_OPERATOR_PASSWORD = "readyForPW";

    public static final String READY_FOR_CUSTOMER_STATE = "readyForCustomer";

    public static final String READY_TO_REMOVE_ITEM_STATE = "readyToRemoveItem";

    public static final String SSS_ITEM_REMOVED_STATE = "sssItemRemoved";

    public static final String CONFIRM_REMOVED_ITEM_STATE = "confirmRemovedItem";

    public static final String TERMS_AND_CONDITIONS_STATE = "termsAndConditions";

    public static final String READY_FOR_NEXT_REMOVE_ITEM_STATE = "readyForNextRemoveItem";

    public static final String DISPLAY_ADDED_ITEM_STATE = "displayAddedItem";

    public static final String DISPLAY_REMOVED_ITEM_STATE = "displayRemovedItem";

    public static final String DISPLAY_POINTS_STATE = "displayPoints";

    public static final String DISPLAY_ADDED_COUPON_STATE = "displayAddedCoupon";

    public static final String DISPLAY_REMOVED_COUPON_STATE = "displayRemovedCoupon";

    public static final String ADD_ITEM_EXCEPTION_STATE = "addItemException";

    public static final String REMOVE_ITEM_EXCEPTION_STATE = "removeItemException";

    public static final String ADD_COUPON_EXCEPTION_STATE = "addCouponException";

    public static final String ADD_QTY_FOR_ITEM_STATE = "addQtyForItem";

    public static final String ADD_QTY_FOR_ITEM_ERROR_STATE = "addQtyForItemError";

    public static final String REMOVE_QTY_FOR_ITEM_STATE = "removeQtyForItem";

    public static final String ITEM_DESCRIPTION_NOT_FOUND = "itemDescriptionNotFound";

    /**
     * The name speaks of items that cannot be sold, but the stored value is
     * "timeRestrictedItemMsg"; code comparing states sees only the value.
     */
    public static final String ITEM_CANNOT_BE_SOLD_STATE = "timeRestrictedItemMsg";

    public static final String ITEM_MUST_BE_ENTERED_AT_PAYSTATION = "itemTypeNotAllowed";

    public static final String BAG_ITEM_PRIOR_TO_SCAN_CONFIRM_BAGGED_ITEM_STATE = "bagItemPriorToScan-confirmBaggedItem";

    /**
     * The name speaks of a coupon that cannot be sold, but the value is "couponScanned"; only the
     * value appears in the map.
     */
    public static final String CPN_CANNOT_BE_SOLD_STATE = "couponScanned";

    public static final String SESSION_ENDED_STATE = "sessionEnded";

    public static final String ADD_QTY_FOR_KEYED_ITEM_STATE = "addKeyedQtyForItem";

    public static final String ITEM_PRICE_CHECK_COMPLETE_STATE = "itemPriceCheckComplete";

    public static final String BLOCKED_ITEM_PRICE_CHECK_COMPLETE_STATE = "blockedItemPriceCheckComplete";

    public static final String ITEM_ADDED_STATE = "itemAdded";

    public static final String ITEM_CANCELLED_STATE = "itemCancelled";

    public static final String READY_FOR_WIFI_PRINTER_INFO ="readyForWiFiPrinterInfo";

    public static final String TRANSACTION_SUSPENDED_WITH_PRINTER ="transactionSuspendedWithPrinter";

    public static final String TRANSACTION_SUSPENDED_NO_PRINTER ="transactionSuspendedNoPrinter";

    public static final String PRINT_TRANSACTION_SUSPENDED_CHIT_FAILED ="printTransactionSuspendedChitFailed";

    public static final String TRANSFERRING_TRANS_TO_TERM_STATE ="transferringTransactionToTerminal";

    public static final String TRANSFERRING_TRANS_TO_TERM_FAILED_STATE ="transferringTransactionToTerminalFailed";

    public static final String TOTAL_ITEM_COUPON_SAVINGS = "totalItemCouponSavings";

    /**
     * Generates dynamic display information.
     *
     * @param state
     * @param data
     */
    public void generateDisplayInformation(String state, Map data);

    /**
     * @return the message
     */
    public String getMessage();

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message);

    /**
     * Gets the message as a String buffer in order to make the xml.
     *
     * @return
     */
    public StringBuffer getMessageAsStringBuffer();

    /**
     * @return the state
     */
    public String getState();

    /**
     * @param state
     *            the state to set
     */
    public void setState(String state);

    /**
     * Returns a property from the data hashmap contained in the payload.
     *
     * @param key
     */
    public Object get(String key);

    /**
     * Gets the payload header key.
     *
     * @return The payload header key
     */
    public String getPayloadHeaderKey();

}
