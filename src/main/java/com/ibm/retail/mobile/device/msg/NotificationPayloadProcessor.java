/*
 * Declares a single callback that handles a notification payload and may throw any exception.
 */
package com.ibm.retail.mobile.device.msg;

public interface NotificationPayloadProcessor {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	void process(NotificationPayload notificationPayload) throws Exception ;

}
