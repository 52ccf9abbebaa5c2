package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

/**
 * Deactivate message.
 * 
 * <p>
 */
public class DeactivateMsgImpl extends MobileMsgImpl implements DeactivateMsg {

    /**
     * Creates an empty deactivate message.
     */
    public DeactivateMsgImpl() {
        // Version and frame type "10" are set only on this outbound path.
        properties.put("version",
                DeactivateMsg.DEACTIVATE_MSG_VERSION_TAG);
        setFrameType("10");
    }

    /**
     * Used for deserialization.
     * 
     * @param map
     *            - the HashMap with the values of this class.
     */
    public DeactivateMsgImpl(HashMap map) {
        // No version is put here beyond what the superclass constructor takes from the map, unlike
        // ConfigurationMsgImpl.
        super(map);
    }

    /** Copyright */
    static String copyright() {
        return COPYRIGHT;
    }

    /**
     * Returns the event name.
     * 
     * @return the event name.
     */
    public String getEventName() {
        return "mobile.DeactivateMsg";
    }

    /**
     * Returns the message type.
     * 
     * @return the message type.
     */
    public String getMsgType() {
        return MESSAGE_TYPE;
    }

    /** Copyright */
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
}
