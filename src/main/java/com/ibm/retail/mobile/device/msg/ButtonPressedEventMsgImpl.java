/*
 * Holds the fields of a button-press event in the inherited properties map, keyed by the
 * interface's tag constants, and reports itself as message type "3". Setting the button stores
 * both the raw id and a readable name taken from the interface's id-to-name table, so both travel
 * with the message.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

public class ButtonPressedEventMsgImpl extends MobileMsgImpl implements ButtonPressedEventMsg {

	 final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";

	public ButtonPressedEventMsgImpl() {
		super();
		// Only the no-argument constructor adds a version entry, "1.0"; the map constructor adds
		// none of its own.
		properties.put("version", BUTTON_PRESSED_EVENT_MSG_VERSION_TAG);
	}

    public ButtonPressedEventMsgImpl(HashMap props) {
    	super(props);
    }

    /**
	 * @return the buttonPressed
	 */
	public String getButtonPressed() {
		return (String)properties.get(BUTTON_PRESSED_EVENT_MSG_BUTTON_ID_TAG);
	}

	/**
	 * @param buttonPressed the buttonPressed to set
	 */
	public void setButtonPressed(String buttonPressed) {
		properties.put(BUTTON_PRESSED_EVENT_MSG_BUTTON_ID_TAG, buttonPressed);
		// Ids missing from the table get the name "Undefined", e.g. "99"; ids shared by several
		// constants, such as "12", map to one name, here "ItemNotify".
		String btnName = (String)buttonIdToName.get(buttonPressed);
		if (btnName == null) {
			btnName = "Undefined";
		}
		properties.put(BUTTON_PRESSED_EVENT_MSG_BUTTON_ID_NAME_TAG, btnName);
	}
	/**
	 * @return the msgID
	 */
	public String getNotificationMsgID() {
		return (String)properties.get(BUTTON_PRESSED_EVENT_MSG_NOTIFICATION_ID);
	}

	/**
	 * @param msgID the msgID to set
	 */
	public void setNotificationMsgID(String msgID) {
		properties.put(BUTTON_PRESSED_EVENT_MSG_NOTIFICATION_ID, msgID);
	}

	public String getItemSequenceNum() {
		return (String)properties.get(BUTTON_PRESSED_EVENT_MSG_ITEM_SEQUENCE_NUM_ID);
	}

	public void setItemSequenceNum(String seqNum) {
		properties.put(BUTTON_PRESSED_EVENT_MSG_ITEM_SEQUENCE_NUM_ID, seqNum);
	}

	static String copyright() { return ButtonPressedEventMsgImpl.COPYRIGHT; }

	public String getEventName() {
		return "ButtonPressedEventMsg";
	}

	public String getMsgType() {
		return ButtonPressedEventMsg.MESSAGE_TYPE;
	}
}
