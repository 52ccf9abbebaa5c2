package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.MobileUtilCommon;

import java.util.HashMap;

/**
 * <tt>ConfigurationPayloadImpl</tt> holds a set of configuration properties. All properties are
 * written by getMessageAsStringBuffer().
 * <p>
 */
public class ConfigurationPayloadImpl implements ConfigurationPayload {

    /** Copyright */
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";

    /** Properties */
    protected HashMap properties = new HashMap();

    /**
     * Create a ConfigurationPayload which has no data.
     */
    public ConfigurationPayloadImpl() {
    }

    /**
     * Create a ConfigurationPayload and initialize it with the given data.
     * 
     * @param map
     *            - Map with the data needed to initialize the ConfigurationPayload
     */
    public ConfigurationPayloadImpl(HashMap map) {
        this();
        // A shallow copy: later changes to the map's entries do not reach this payload, though
        // nested values are shared. A null map throws NullPointerException.
        properties.putAll(map);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.ConfigurationPayload#getPropertiesName()
     */
    public String getPropertiesName() {
        return (String) properties.get(CONFIGURATION_PAYLOAD_PROPERTIES_NAME_TAG);
    }

    /**
     * 
     * @see com.ibm.retail.mobile.device.msg.ConfigurationPayload#setPropertiesName(java.lang.String)
     */
    public void setPropertiesName(String propertiesName) {
        properties.put(CONFIGURATION_PAYLOAD_PROPERTIES_NAME_TAG, propertiesName);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.ConfigurationPayload#getContent()
     */
    public String getContent() {
        return (String) properties.get(CONFIGURATION_PAYLOAD_CONTENT_TAG);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.ConfigurationPayload#setContent(java.lang.String)
     */
    public void setContent(String content) {
        properties.put(CONFIGURATION_PAYLOAD_CONTENT_TAG, content);
    }

    /**
     * Returns a payload as a String Buffer
     * 
     * @return the contents of the payload as a String Buffer
     * 
     */
    public StringBuffer getMessageAsStringBuffer() {
        // All entries in properties are passed to buildXMLFromObject, including keys copied from a
        // parsed map other than name and content.
        StringBuffer sb = new StringBuffer("<").append(ConfigurationPayload.PAYLOAD_HEADER_TAG)
                .append(">");
        sb.append(MobileUtilCommon.getInstance().buildXMLFromObject(null, properties))
                .append("</").append(ConfigurationPayload.PAYLOAD_HEADER_TAG).append(">");
        return sb;
    }

    /**
     * <tt>toString()</tt> returns the payload as a string.
     * 
     * @return the payload as a string.
     */
    public String toString() {
        // Rebuilds the whole XML on every call.
        return getMessageAsStringBuffer().toString();
    }

    /** Copyright */
    static String copyright() {
        return COPYRIGHT;
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.ConfigurationPayload#getPayloadHeaderKey()
     */
    public String getPayloadHeaderKey() {
        return ConfigurationPayload.PAYLOAD_HEADER_TAG;
    }
}
