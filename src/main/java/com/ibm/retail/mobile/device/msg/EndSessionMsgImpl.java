/*
 * Builds end-session messages: the no-argument constructor stamps version and frame type, and the
 * getters return a fixed type and event name.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

public class EndSessionMsgImpl extends MobileMsgImpl implements EndSessionMsg {

    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

    /**
     * Constructor
     */
    public EndSessionMsgImpl() {
        super();
        properties.put("version", END_SESSION_MSG_VERSION_TAG);

        // Set only by the no-argument constructor; the map constructor leaves frame type to the
        // superclass.
        this.setFrameType("10");
    }

    /**
     * Constructor
     *
     * @param p
     */
    public EndSessionMsgImpl(HashMap p) {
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
        return "EndSessionMsg";
    }

}
