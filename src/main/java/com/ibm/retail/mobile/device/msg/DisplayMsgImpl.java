/*
 * Builds display messages: the no-argument constructor stamps version "1.0" into the properties,
 * and getMsgType and getEventName return fixed values.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

public class DisplayMsgImpl extends MobileMsgImpl implements DisplayMsg {

    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

    /**
     * Constructor
     */
    public DisplayMsgImpl() {
        super();
        properties.put("version", DISPLAY_MSG_VERSION_TAG);
    }

    /**
     * Constructor
     *
     * @param p
     */
    public DisplayMsgImpl(HashMap p) {
        // Adds no version entry itself; a message built this way carries only what the superclass
        // constructor makes of the map.
        super(p);
    }

    static String copyright() {
        return COPYRIGHT;
    }

    /**
     * @return the message type
     */
    public String getMsgType() {
        return MESSAGE_TYPE;
    }

    /**
     * @return the event name
     */
    public String getEventName() {
        return "DisplayMsg";
    }

}
