package com.ibm.retail.mobile;

import com.ibm.retail.mobile.device.msg.ConfigurationMsg;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utilities shared by the mobile message classes: the frame length of the message header,
 * XML building from the message properties, and label checks.
 */
public class MobileUtilCommon
{
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";

    /** Configuration key: comma separated label prefixes of the store's loyalty cards */
    public static final String LOYALTY_CARD_PREFIXES = "loyalty.card.prefixes";

    protected static MobileUtilCommon instance;

    /** The last configuration message received from the Mobile Server */
    protected ConfigurationMsg configurationMsg;

    public static synchronized MobileUtilCommon getInstance()
    {
        if (instance == null) {
            instance = new MobileUtilCommon();
        }
        return instance;
    }

    /**
     * Writes the value into 4 bytes of the buffer, most significant byte first.
     */
    public void insertInt(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Reads the value that insertInt wrote into 4 bytes of the buffer.
     */
    public int getIntFromBytes(byte[] buffer, int offset)
    {
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
            | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    /**
     * Builds the XML elements for the object: each entry of a map becomes an element named by its key,
     * a nested map becomes nested elements and a list repeats the element for each of its values.
     * Values are written as they are (callers escape them or wrap them in CDATA); null values are left out.
     *
     * @param tag the element to wrap the object in, or null for none
     * @param obj the object to write
     * @return the XML
     */
    public String buildXMLFromObject(String tag, Object obj)
    {
        StringBuffer sb = new StringBuffer();
        if (obj == null) {
            return "";
        }
        if (obj instanceof List) {
            for (Iterator i = ((List) obj).iterator(); i.hasNext();) {
                sb.append(buildXMLFromObject(tag, i.next()));
            }
            return sb.toString();
        }
        if (tag != null) {
            sb.append("<").append(tag).append(">");
        }
        if (obj instanceof Map) {
            if (tag != null) {
                sb.append("\n");
            }
            for (Iterator i = ((Map) obj).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String xml = buildXMLFromObject(String.valueOf(entry.getKey()), entry.getValue());
                if (xml.length() > 0) {
                    sb.append("    ").append(xml);
                }
            }
        } else {
            sb.append(obj);
        }
        if (tag != null) {
            sb.append("</").append(tag).append(">\n");
        }
        return sb.toString();
    }

    /**
     * Replaces the characters that XML reserves with their entities.
     */
    public String getValidXMLString(String data)
    {
        if (data == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return true if the data is not empty and holds only digits
     */
    public boolean isNumeric(String data)
    {
        if (data == null || data.length() == 0) {
            return false;
        }
        for (int i = 0; i < data.length(); i++) {
            if (!Character.isDigit(data.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the configuration that the Mobile Server sent.
     */
    public void setConfigProperties(ConfigurationMsg configurationMsg)
    {
        this.configurationMsg = configurationMsg;
    }

    /**
     * A label is a loyalty card when it starts with one of the loyalty card prefixes of the
     * configuration the Mobile Server sent (key loyalty.card.prefixes). A loyalty id is digits
     * only, so with numericOnly a label that is not numeric is never one.
     *
     * @param type the label's symbology
     * @param data the label's data
     * @param numericOnly whether the loyalty card must be numeric
     * @return true if the label is a loyalty card
     */
    public boolean isLoyaltyCard(String type, String data, boolean numericOnly)
    {
        String prefixes = configurationMsg == null ? null : configurationMsg.getProperty(LOYALTY_CARD_PREFIXES);
        if (prefixes == null || data == null || (numericOnly && !isNumeric(data))) {
            return false;
        }
        String[] list = prefixes.split(",");
        for (int i = 0; i < list.length; i++) {
            String prefix = list[i].trim();
            if (prefix.length() > 0 && data.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
