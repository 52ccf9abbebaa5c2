/*
 * Notification message whose constructors always stamp the interface's version tag into the
 * property map.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

/**
 * Messages of this class represent Notification messages.
 */
public class NotificationMsgImpl extends MobileMsgImpl implements NotificationMsg {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	public NotificationMsgImpl() {
		properties.put("version", NOTIFICATION_MSG_VERSION_TAG);
	}

	public NotificationMsgImpl(HashMap properties) {
		super(properties);
		// Runs after super(properties), so it replaces any version entry that came in with the
		// supplied map.
		this.properties.put("version", NOTIFICATION_MSG_VERSION_TAG);

	}

	static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
	}
	
	public String getEventName() {
		return "NotificationMsg";
	}
	
	public String getMsgType() {
		return NotificationMsg.MESSAGE_TYPE;
	}
}
