package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

/**
 * Button Pressed Event Message
 */
public interface ButtonPressedEventMsg extends MobileMsg {

	 final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";

	  /**
	   * Returned by ButtonPressedEventMsgImpl.getMsgType.
	   */
	  String MESSAGE_TYPE = "3";
	  /**
	   * Stored under "version" only by the no-arg ButtonPressedEventMsgImpl constructor.
	   */
	  String BUTTON_PRESSED_EVENT_MSG_VERSION_TAG = "1.0";
	  String PAYLOAD_HEADER_TAG      = "buttonPressedEventPayload";
	  /**
	   * setButtonPressed always writes both keys: buttonID holds the raw id, and name holds its
	   * name from buttonIdToName.
	   */
	  String BUTTON_PRESSED_EVENT_MSG_BUTTON_ID_TAG = "buttonID";
	  String BUTTON_PRESSED_EVENT_MSG_BUTTON_ID_NAME_TAG = "name";
	  String BUTTON_PRESSED_EVENT_MSG_SEQUENCE_NUM_TAG = "itemSequenceID";
	  String BUTTON_PRESSED_EVENT_MSG_NOTIFICATION_ID = "notificationID";
	  String BUTTON_PRESSED_EVENT_MSG_NOTIFICATION_ITEM_ID = "notificationItemID";
	  String BUTTON_PRESSED_EVENT_MSG_ITEM_SEQUENCE_NUM_ID = "itemSeqNum";
	  String BUTTON_PRESSED_EVENT_MSG_WEIGHT_TAG = "itemWeightID";

	  // The buttons that the user can press
	  String ADD_TO_CART_BUTTON_ID = "2";
	  /**
	   * Button ids are strings, and they are the keys of buttonIdToName.
	   */
	  String REMOVE_FROM_CART_BUTTON_ID = "3";
	  String CHECK_PRICE_BUTTON_ID = "4";
	  String SCROLL_UP_BUTTON_ID = "5";
	  String SCROLL_DOWN_BUTTON_ID = "6";
	  String YES_BUTTON_ID = "7";
	  String NO_BUTTON_ID = "8";
	  String HELP_BUTTON_ID = "9";
	  String CANCEL_BUTTON_ID = "10";
	  String TRANSACTION_NOTIFICATION_BUTTON_ID = "11";
	  String ITEM_NOTIFICATION_BUTTON_ID = "12";
	  String ITEM_NOTIFICATION_YES_BUTTON_ID = "13";
	  String ITEM_NOTIFICATION_NO_BUTTON_ID = "14";
	  String ADVERTISEMENT_NOTIFICATION_BUTTON_ID = "15";
	  String APPLY_ALL_COUPONS_BUTTON_ID = "16";
	  String SUSPEND_TRANSACTION_BUTTON_ID = "17";
	  String SIGN_OFF_BUTTON_ID = "18";
	  String ADD_CUSTOMER_BUTTON_ID = "19";
	  String WIFI_PRINTER_INFO_BUTTON_ID = "20";
	  String ROCM_START_SHOPPING_BUTTON_ID = "21";
	  String A_BUTTON_ID = "12";
	  String B_BUTTON_ID = "13";


	  // The button id to name translation
	  public static HashMap buttonIdToName = new HashMap()
	  {{
			// Double-brace initialisation fills an anonymous HashMap subclass. The field is final,
			// but the map is mutable and shared by every user. Ids not listed here are named
			// "Undefined" by setButtonPressed.
			put(ADD_TO_CART_BUTTON_ID, "Add");
			put(REMOVE_FROM_CART_BUTTON_ID, "Remove");
			put(CHECK_PRICE_BUTTON_ID, "CheckPrice");
			put(SCROLL_UP_BUTTON_ID, "ScrollUp");
			put(SCROLL_DOWN_BUTTON_ID, "ScrollDown");
			put(YES_BUTTON_ID, "Yes");
			put(NO_BUTTON_ID, "No");
			put(HELP_BUTTON_ID, "Help");
			put(CANCEL_BUTTON_ID, "Cancel");
			put(TRANSACTION_NOTIFICATION_BUTTON_ID, "TransNotify");
			put(ITEM_NOTIFICATION_BUTTON_ID, "ItemNotify");
			put(ITEM_NOTIFICATION_YES_BUTTON_ID , "ItemNotifyYes");
			put(ITEM_NOTIFICATION_NO_BUTTON_ID, "ItemNotifyNo");
			put(ADVERTISEMENT_NOTIFICATION_BUTTON_ID, "AdvNotify");
			put(APPLY_ALL_COUPONS_BUTTON_ID, "ApplyAllCoupons");
			// The suspend button is reported under the name "Finish".
			put(SUSPEND_TRANSACTION_BUTTON_ID,"Finish");
			put(SIGN_OFF_BUTTON_ID, "SignOff");
			put(ADD_CUSTOMER_BUTTON_ID,"AddCustomer");
			put(WIFI_PRINTER_INFO_BUTTON_ID, "WiFiPrinter");
			put(ROCM_START_SHOPPING_BUTTON_ID, "ROCMStartShopping");
	  }};

	  /**
	   * @return the mobile device app button that was pressed
	   */
	  public String getButtonPressed();

	  /**
	   * @param buttonPressed the consumer button that the message refers to
	   */
	  public void setButtonPressed(String buttonPressed);

	  /**
	   * @return the sequence number for the corresponding notification message that
	   * was intiated by the POS for this item
	   */
	  public String getNotificationMsgID();

	  /**
	   * @param msgID the msgID to set
	   */
	  public void setNotificationMsgID(String msgID);

	  /**
	   * @return the scanned item sequence number that the button corresponds to
	   */
	  public String getItemSequenceNum();

	  /**
	   * @param seqNum the item sequence num to set
	   */
	  public void setItemSequenceNum(String seqNum);
}
