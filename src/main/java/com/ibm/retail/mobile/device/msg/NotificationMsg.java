/*
 * Declares the notification message contract, with its version tag and message type code.
 */
package com.ibm.retail.mobile.device.msg;

public interface NotificationMsg extends MobileMsg{
	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	static final String NOTIFICATION_MSG_VERSION_TAG = "1.0";
	
	static final String MESSAGE_TYPE = "9";

}
