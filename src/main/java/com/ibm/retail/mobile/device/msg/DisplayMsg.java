/*
 * Declares the version and message-type constants that a display message reports through its
 * implementation's getters.
 */
package com.ibm.retail.mobile.device.msg;

public interface DisplayMsg extends MobileMsg {

    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

    public static final String DISPLAY_MSG_VERSION_TAG = "1.0";
    public static final String MESSAGE_TYPE = "5";

}
