package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

/**
 * Configuration data request message.
 * <p>
 */
public class ConfigurationMsgImpl extends MobileMsgImpl implements ConfigurationMsg {

    /** Copyright */
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";

    /**
     * Creates an empty configuration message.
     * 
     */
    public ConfigurationMsgImpl() {
        // Version and frame type are set here for outbound messages. The HashMap constructor sets
        // the version but never calls setFrameType.
        properties.put("version",
                CONFIGURATION_MSG_VERSION_TAG);
        setFrameType("10");
    }

    /**
     * Used for deserialization.
     */
    public ConfigurationMsgImpl(HashMap map) {
        super(map);
        // Set after super(map), so any version read from the map is replaced and parsed messages
        // report 1.0.
        properties.put("version",
                CONFIGURATION_MSG_VERSION_TAG);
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
        return "ConfigurationMsg";
    }

    /**
     * Returns the message type.
     * 
     * @return the message type.
     */
    public String getMsgType() {
        return MESSAGE_TYPE;
    }
}
