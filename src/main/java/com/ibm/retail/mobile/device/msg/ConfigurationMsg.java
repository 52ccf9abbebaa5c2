package com.ibm.retail.mobile.device.msg;

/**
 * Requests a set of configuration data elements.
 * <p>
 */
public interface ConfigurationMsg extends
        MobileMsg {
    /** Message type. */
    String MESSAGE_TYPE =

            "11";

    /** the version of configuration message. */
    String CONFIGURATION_MSG_VERSION_TAG =

            "1.0";

    /** Copyright */
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
}
