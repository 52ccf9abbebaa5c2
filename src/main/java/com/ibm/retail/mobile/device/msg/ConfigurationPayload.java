package com.ibm.retail.mobile.device.msg;

/**
 * Configuration Payload interface.
 * 
 * XML is: <configurationPayload> <propertiesName></propertiesName> <configurationContent> ...
 * </configurationContent> </configurationPayload>
 * 
 * <p>
 * Properties: String : propertiesName - the name of the property file String : configurationContent
 * - a string which is the content of the given properties.
 * <p>
 */
public interface ConfigurationPayload {
    /** payload header */
    String PAYLOAD_HEADER_TAG = "configurationPayload";

    /** XML tag for the list . */
    String CONFIGURATION_PAYLOAD_LIST_TAG = "configurationPayloadList";

    /** XML tag to set the properties name . */
    String CONFIGURATION_PAYLOAD_PROPERTIES_NAME_TAG = "propertiesName";

    /** XML tag to set the configuration content . */
    String CONFIGURATION_PAYLOAD_CONTENT_TAG = "configurationContent";

    /** XML tag to support Honeywell activation. */
    String CONFIGURATION_PAYLOAD_HONEYWELL_ACTIVATION_FILE_TAG = "hwActFile";

    /** Copyright */
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";

    /**
     * Returns the configuration content.
     * 
     * @return the configuration content
     */
    public String getContent();

    /**
     * Sets the configuration content.
     * 
     * @param content
     *            - the configuration content.
     */
    public void setContent(String content);

    /**
     * Returns the properties name.
     * 
     * @return the properties name.
     */
    public String getPropertiesName();

    /**
     * Sets the properties name.
     * 
     * @param propertiesName
     *            - the propertiesName
     */
    public void setPropertiesName(String propertiesName);

    /**
     * Returns the message as string buffer.
     * 
     * @return the message as string buffer.
     */
    public StringBuffer getMessageAsStringBuffer();

    /**
     * <tt>getPayLoadHeaderKey</tt> returns the payload header key.
     * 
     * @return the payload header key.
     */
    public String getPayloadHeaderKey();
}
