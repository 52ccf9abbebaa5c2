package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.device.util.Log;
import com.ibm.retail.si.util.AEFBundleFactory;
import com.ibm.retail.si.util.AEFException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Device control payload: tone, help, scanner, input request and button enablement settings.
 * See {@link DeviceControlPayload} for the XML structure.
 * <p>
 * 
 */
public class DeviceControlPayloadImpl implements DeviceControlPayload {

    /** Log used for error logging. */
    private static final Log log = new Log(DeviceControlPayloadImpl.class);

    /** Copyright */
    static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Vendor Corp. (EVC)\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with EVC.\n\n";

    /** Set of properties these correspond to the XML structure. */
    protected HashMap properties = new HashMap();

    /** button enablement values type corresponding to values from POSBC. */
    protected HashMap buttonEnablement = new HashMap();

    /**
     * Create an empty DeviceControlPayload and initialize with default values.
     */
    public DeviceControlPayloadImpl() {

        // initialize the button enablement
        int buttonListSize = buttonList.length;
        // Every listed button starts as "false", so any button the source never mentions reads and
        // serializes as disabled.
        for (int i = 0; i < buttonListSize; i++) {
            String key = buttonList[i];
            buttonEnablement.put(key, "false");
        }
    }

    /**
     * Create an DeviceControlPayload and initialize it with the given data.
     * 
     * @param map
     *            - Map with the data needed to initialize the DeviceControlPayload
     */
    public DeviceControlPayloadImpl(HashMap map) {
        // this() runs first so buttons absent from the map keep "false" instead of having no
        // entry.
        this();
        // A shallow copy; the button list read below comes from this copy.
        properties.putAll(map);

        // This local shadows the interface's buttonList constant and holds the parsed list of
        // button maps, not the ID array.
        List buttonList = (List) properties.get(DEVICE_CONTROL_BUTTON_LIST_TAG);
        Map button;
        String currButtonId;
        String currEnabledFlag;
        for (Iterator i = buttonList.iterator(); i.hasNext();) {
            button = (Map) i.next();
            // Reset for each button, so a map lacking id or enabled stores null rather than the
            // previous button's value.
            currButtonId = null;
            currEnabledFlag = null;
            for (Iterator j = button.keySet().iterator(); j.hasNext();) {
                String key = (String) j.next();
                String value = (String) button.get(key);
                if (key.equals(DEVICE_CONTROL_BUTTON_ID_TAG)) {
                    currButtonId = value;
                } else if (key.equals(DEVICE_CONTROL_BUTTON_ENABLED_TAG)) {
                    currEnabledFlag = value;
                }
            }
            // Values are kept as received, e.g. "TRUE". IDs not in the interface's buttonList are
            // stored but never written to XML.
            buttonEnablement.put(currButtonId, currEnabledFlag);
        }
    }

    /**
     * Returns the tone index.
     * 
     * @return the tone index.
     */
    public String getToneIndex() {
        return (String) properties.get(DEVICE_CONTROL_TONE_TAG);
    }

    /**
     * Sets the tone index.
     * 
     * @param toneIndex
     *            - the tone index.
     */
    public void setToneIndex(String toneIndex) {
        properties.put(DEVICE_CONTROL_TONE_TAG, toneIndex);
    }

    /**
     * Returns whether help is required.
     * 
     * @return whether help is required.
     */
    public boolean isHelpRequired() {
        // Boolean.parseBoolean ignores case and returns false for null, so a missing element reads
        // as false.
        return Boolean.parseBoolean((String) properties.get(DEVICE_CONTROL_HELP_REQUIRED_TAG));
    }

    /**
     * Sets whether help is required.
     * 
     * @param isHelpRequired
     *            - whether help is required.
     */
    public void setHelpRequired(boolean isHelpRequired) {
        properties.put(DEVICE_CONTROL_HELP_REQUIRED_TAG, String.valueOf(isHelpRequired));
    }

    /**
     * Returns whether the scanner is enabled.
     * 
     * @return whether the scanner is enabled.
     */
    public boolean isScannerEnabled() {
        return Boolean.parseBoolean((String) properties.get(DEVICE_CONTROL_ENABLE_SCANNER_TAG));
    }

    /**
     * Sets whether the scanner is enabled.
     * 
     * @param isScannerEnabled
     *            - whether the scanner is enabled.
     */
    public void setScannerEnabled(boolean isScannerEnabled) {
        properties.put(DEVICE_CONTROL_ENABLE_SCANNER_TAG, String.valueOf(isScannerEnabled));
    }

    /**
     * Sets whether the scanner is enabled.
     * 
     * @param isScannerEnabled - either true or false
     */
    public void setScannerEnabled(String isScannerEnabled) {
        // Lowercased so "TRUE" is stored as "true". A null argument throws NullPointerException.
        properties.put(DEVICE_CONTROL_ENABLE_SCANNER_TAG, isScannerEnabled.toLowerCase());
    }

    /**
     * Sets the input request type.
     * 
     * @param inputRequestType
     *            - the input request type.
     */
    public void setInputRequestType(String inputRequestType) {
        properties.put(DEVICE_CONTROL_INPUT_REQUEST_TYPE_TAG, inputRequestType);
    }

    /**
     * Returns the input request type.
     * 
     * @return the input request type.
     */
    public String getInputRequestType() {
        return (String) properties.get(DEVICE_CONTROL_INPUT_REQUEST_TYPE_TAG);
    }

    /**
     * Sets whether this request is secured.
     * 
     * @param inputRequestSecure
     *            - whether the input request is secured.
     */
    public void setInputRequestSecure(boolean inputRequestSecure) {
        properties.put(DEVICE_CONTROL_INPUT_REQUEST_SECURE_TAG, String.valueOf(inputRequestSecure));
    }

    /**
     * Returns whether this request is secured.
     * 
     * @return whether this request is secured.
     */
    public boolean isInputRequestSecure() {
        return Boolean.parseBoolean((String) properties.get(DEVICE_CONTROL_INPUT_REQUEST_SECURE_TAG));
    }

    /**
     * Returns whether the given button is enabled.
     * 
     * @param buttonId
     *            - the button ID.
     * 
     * @return whether the given button is enabled.
     */
    public boolean isButtonEnabled(String buttonId) {
        boolean isButtonEnabled = false;
        String buttonEnable = (String) buttonEnablement.get(buttonId);
        // The check ignores case, so "True" enables the button. An unknown ID or a null value
        // gives false.
        if (buttonEnable != null && buttonEnable.toLowerCase().equals("true"))
            isButtonEnabled = true;
        return isButtonEnabled;
    }

    /**
     * Returns the text for the given button ID from the mobiletext bundle.
     * 
     * @param buttonId
     *            - the button ID, also used as the default text
     * @return the button text, or null if the bundle can't be loaded
     */
    public String getButtonText(String buttonId) {

        String buttonText = null;

        String mobileTextBundleName = "mobiletext";

        try {
            // The button ID is also the default text, so a missing key returns the ID itself. Null
            // comes back only when AEFException is thrown, and it is logged, not rethrown.
            buttonText = AEFBundleFactory.getBundle(mobileTextBundleName).getConfigString(buttonId, buttonId);
        } catch (AEFException e) {
            log.error("Unable to load properties file " + mobileTextBundleName);
        }

        return buttonText;
    }

    /**
     * Sets the given button enabled.
     * 
     * @param buttonId
     *            - the button ID.
     * @param enabled
     *            - whether the given button is enabled.
     */
    public void setButtonEnabled(String buttonId, boolean enabled) {
        // Any ID is accepted, but only IDs in buttonList ever reach the XML.
        buttonEnablement.put(buttonId, String.valueOf(enabled));
    }

    /**
     * Returns the message as string buffer.
     * 
     * @return the message as string buffer.
     */
    public StringBuffer getMessageAsStringBuffer() {
        StringBuffer sb = new StringBuffer("  <")
                .append(DeviceControlPayload.PAYLOAD_HEADER_TAG).append(">").append("\n");
        sb.append(MobileUtilCommon.getInstance().buildXMLFromObject(null, properties));

        sb.append("  <").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_LIST_TAG).append(">")
                .append("\n");

        String currButtonId = null;
        String currEnabledFlag = null;
        int buttonListSize = buttonList.length;

        // All 17 IDs are written every time, in buttonList order, whatever was set or parsed.
        for (int i = 0; i < buttonListSize; i++) {
            currButtonId = buttonList[i];
            currEnabledFlag = (String) buttonEnablement.get(currButtonId);

            sb.append("   <").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_TAG).append(">")
                    .append("\t");
            sb.append("<").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_ID_TAG).append(">");
            sb.append(currButtonId);
            sb.append("</").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_ID_TAG).append(">")
                    .append("\t");
            sb.append("<").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_ENABLED_TAG)
                    .append(">");
            // A null flag, from a parsed button without an enabled element, is appended as the
            // text "null".
            sb.append(currEnabledFlag);
            sb.append("</").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_ENABLED_TAG)
                    .append(">");
            sb.append(" \t");
            sb.append("</").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_TAG).append(">")
                    .append("\n");
        }

        sb.append("  </").append(DeviceControlPayload.DEVICE_CONTROL_BUTTON_LIST_TAG).append(">")
                .append("\n");
        sb.append("  </").append(DeviceControlPayload.PAYLOAD_HEADER_TAG).append(">");

        return sb;
    }

    /**
     * Returns a string representation of this payload.
     * 
     * @return a string representation of this payload.
     */
    public String toString() {
        // Shows the raw maps, not the XML, unlike ConfigurationPayloadImpl.toString.
        return "DeviceControlPayload : \n" + properties + buttonEnablement;
    }

    /** Copyright */
    static String copyright() {
        return COPYRIGHT;
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.DeviceControlPayload#getPayloadHeaderID()
     */
    public String getPayloadHeaderID() {
        // Same text as PAYLOAD_HEADER_TAG, written here as a literal.
        return "deviceControlPayload";
    }
}
