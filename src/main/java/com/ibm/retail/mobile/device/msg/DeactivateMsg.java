package com.ibm.retail.mobile.device.msg;

/**
 * Forces a deactivation of this device. Used to force a device to became unusable or to be
 * reported that access to the remote device is not allowed at this time.
 * 
 * <p>
 */
public interface DeactivateMsg extends MobileMsg {
    /** Message type. */
    String MESSAGE_TYPE =

            "6";

    /** version of deactivate message. */
    String DEACTIVATE_MSG_VERSION_TAG =

            "1.0";

    /** Metadata tag which identifies the payload section of the message for XML. */
    String PAYLOAD_HEADER_TAG =

            "deactivateEventPayload";

    /** Copyright */
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";

}
