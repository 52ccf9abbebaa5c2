package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is base class POJO for encapsulating data related to the display payload.
 */
public class DisplayPayloadImpl implements DisplayPayload {

    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

    /** Logging */
    private static final Log log = new Log(DisplayPayloadImpl.class);

    /**
     * Holds root keys plus an optional data map, which may itself hold a LineItem map. get
     * searches them in that order.
     */
    protected HashMap properties;

    /**
     * Constructor
     *
     */
    public DisplayPayloadImpl() {
        super();
        properties = new HashMap();
    }

    /**
     * Constructor
     *
     * @param p
     */
    public DisplayPayloadImpl(HashMap p) {
        // this() must run first so that properties exists before putAll. putAll copies the
        // entries, so any nested maps stay shared with p.
        this();
        properties.putAll(p);
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return (String) properties.get(DISPLAY_PAYLOAD_MESSAGE_TAG);
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        properties.put(DISPLAY_PAYLOAD_MESSAGE_TAG, message);
    }

    /**
     * @return the state
     */
    public String getState() {
        return (String) properties.get(DISPLAY_PAYLOAD_STATE_TAG);
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(String state) {
        properties.put(DISPLAY_PAYLOAD_STATE_TAG, state);
    }

    /**
     * Function to get a property from the hash map either at the root, in
     * the data map or in the line item map within the data map.
     * @param key
     */
    public Object get(String key) {
        // Try direct
        Object obj = properties.get(key);

        // Try in the data map
        if (obj == null) {
            // The data entry must be a HashMap, or the cast throws ClassCastException.
            HashMap map = (HashMap) properties.get(DISPLAY_PAYLOAD_DATA_TAG);
            if (map != null) {
                obj = map.get(key);
                // A root value hides the same key in data, and a data value hides the one in the
                // line item.
                if (obj == null) {
                    // Try in the line item within the data map
                    map = (HashMap) map.get(LINE_ITEM_TAG);
                    if (map != null) {
                        obj = map.get(key);
                    }
                }
            }
        }

        return obj;
    }

    /**
     * Does nothing here. The state and data arguments are ignored.
     */
    public void generateDisplayInformation(String _state, Map _data) {
    }

    /**
     * Gets the message as a String buffer in order to make the xml.
     *
     * @return MOBILE_PAYLOAD in xml form
     */
    public StringBuffer getMessageAsStringBuffer() {
        // xml header
        StringBuffer payloadBuffer = new StringBuffer("\n  <");
        payloadBuffer.append(PAYLOAD_HEADER_TAG).append(">\n");

        payloadBuffer.append(MobileUtilCommon.getInstance().buildXMLFromObject(
                null, properties));

        // footer
        payloadBuffer.append("  </").append(PAYLOAD_HEADER_TAG).append(">\n");

        return payloadBuffer;
    }

    public String toString() {
        return "DisplayPayload : \n" + properties;
    }

    /**
     * Parses a local represented as a comma delimited xx, xx string and returns a java.util.locale.
     *
     * @param	locale		Locale represented as a comma delimited xx, xx string.
     * @return	Locale		java.util.locale that corresponds to the passed in String.
     * @exception	DeviceException	Locale configurable item is incorrect.
     */
    public static Locale parseLocale(String locale) throws DeviceException {
        // Parse the string
        StringTokenizer localeTokens = new StringTokenizer(locale,",");
        // Needs two comma-separated tokens, e.g. "en, US" trims to language "en" and country "US".
        // Both must be exactly two characters, or DeviceException is thrown.
        String language = localeTokens.nextToken();
        String country = localeTokens.nextToken();
        // Validate the locale string
        if ((language==null) || (country==null)) {
            throw new DeviceException("Invalid locale configured.");
        }
        language=language.trim();
        country=country.trim();
        if (language.length()!=2) {
            throw new DeviceException("Locale language code must be 2 characters (language=>"+language+"<).");
        }
        else if (country.length()!=2) {
            throw new DeviceException("Invalid locale configured.(country=>"+country+"<).");
        }
        return new Locale(language,country);
    }

    static String copyright() {
        return COPYRIGHT;
    }

    /**
     * @return the payload header key
     */
    public String getPayloadHeaderKey() {
        return PAYLOAD_HEADER_TAG;
    }
}
