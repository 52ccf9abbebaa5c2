package com.ibm.retail.mobile.device.msg;

/**
 * 
 * 
 * XML is similar to: <deviceControlPayload>
 * <tone>10</tone><helpRequired>false</helpRequired><enableScanner>true</enableScanner>
 * <inputRequestType>0</inputRequestType> <inputRequestSecure>false</inputRequestSecure>
 * <buttonList> <button>\t<id>2</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>3</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>4</id>\t<enabled>true</enabled> \t</button> <button>\t<id>5</id>\t<enabled>true<
 * /enabled> \t</button> <button>\t<id>6</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>7</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>8</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>9</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>10</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>11</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>12</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>13</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>16</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>17</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>18</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>19</id>\t<enabled>true</enabled> \t</button>
 * <button>\t<id>20</id>\t<enabled>true</enabled> \t</button> </buttonList>
 * </deviceControlPayload>
 * <p>
 * Where tone - must be one of: BAD_TONE=20; GOOD_TONE=10; HELP_ON_WAY_TONE=30; ATTENTION_TONE=50;
 * CHECKOUT_TONE=40 inputRequestType - Possible values are as below. NO_INPUT_REQUESTED=0;
 * NUMERIC_INPUT_REQUESTED=1; TEXT_INPUT_REQUESTED=2; YES_NO_INPUT_REQUESTED=3;
 * ALPHA_NUMERIC_INPUT_REQUESTED=4; SCAN_NUMERIC_INPUT_REQUESTED=5;
 * ACKNOWLEDGEMENT_INPUT_REQUESTED=6; AUTO_DISPLAY_NUMERIC_KEYBOARD=7;
 * AUTO_DISPLAY_ALPHANUMERIC_KEYBOARD=8;
 * <p>
 * 
 */
public interface DeviceControlPayload {
    /** payload header */
    String PAYLOAD_HEADER_TAG = "deviceControlPayload";

    /** button index tag on XML from POSBC. */
    String DEVICE_CONTROL_BUTTON_TAG = "button";

    /** button ID tag on XML from POSBC. */
    String DEVICE_CONTROL_BUTTON_ID_TAG = "id";

    /** button enabled tag on XML from POSBC. */
    String DEVICE_CONTROL_BUTTON_ENABLED_TAG = "enabled";

    /** button list tag on XML from POSBC. */
    String DEVICE_CONTROL_BUTTON_LIST_TAG = "buttonList";

    /** response tone tag on XML from POSBC. */
    String DEVICE_CONTROL_TONE_TAG = "tone";

    /** response help required tag on XML from POSBC. */
    String DEVICE_CONTROL_HELP_REQUIRED_TAG = "helpRequired";

    /** response enable scanner tag on XML from POSBC. */
    String DEVICE_CONTROL_ENABLE_SCANNER_TAG = "enableScanner";

    /** input request type on XML from POSBC. */
    String DEVICE_CONTROL_INPUT_REQUEST_TYPE_TAG = "inputRequestType";

    /** input secure request on XML from POSBC. */
    String DEVICE_CONTROL_INPUT_REQUEST_SECURE_TAG = "inputRequestSecure";

    /** PROMPT_RESPONSE_REQUIRED_TAG on XML from POSBC. */
    String DEVICE_CONTROL_PROMPT_RESPONSE_REQUIRED_TAG = "promptResponseRequired";

    /** tone index values from POSBC. */

    String BAD_TONE = "20";

    /**
     * Tone values are strings, stored and written unchanged as the text of the tone element. The
     * impl does not check them against this set.
     */
    String GOOD_TONE = "10";

    /**
     * Fields of an interface are implicitly public static final, so these are constants without
     * modifiers.
     */
    String HELP_ON_WAY_TONE = "30";

    /**
     * Compared as text, so "050" would not match this value.
     */
    String ATTENTION_TONE = "50";

    /**
     * The last of the five tone values named in the interface comment.
     */
    String CHECKOUT_TONE = "40";

    /** Command Prompt Request Type values from POSBC. */

    String NO_INPUT_REQUESTED = "0";

    /**
     * Request types are kept as text by setInputRequestType, and the impl never checks that a
     * value is in 0 to 8.
     */
    String NUMERIC_INPUT_REQUESTED = "1";

    /**
     * Any comparison against these values must use equals on strings, not numeric comparison.
     */
    String TEXT_INPUT_REQUESTED = "2";

    /**
     * Stored and returned unchanged through getInputRequestType.
     */
    String YES_NO_INPUT_REQUESTED = "3";

    /**
     * One of nine contiguous values, 0 through 8.
     */
    String ALPHA_NUMERIC_INPUT_REQUESTED = "4";

    /**
     * Kept as a string like the other request types.
     */
    String SCAN_NUMERIC_INPUT_REQUESTED = "5";

    /**
     * The impl treats this like any other string value.
     */
    String ACKNOWLEDGEMENT_INPUT_REQUESTED = "6";

    /**
     * Written to XML as the literal text "7".
     */
    String AUTO_DISPLAY_NUMERIC_KEYBOARD = "7";

    /**
     * This is the last listed type. The button ID array below has 17 entries, 2 to 13 and 16 to
     * 20, so 14 and 15 are never written.
     */
    String AUTO_DISPLAY_ALPHANUMERIC_KEYBOARD = "8";

    /** the given index buttons requested values from POSBC. */

    String[] buttonList = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "16",
            "17", "18", "19", "20"};

    /** Copyright */
    String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";

    /**
     * Returns the payload header ID.
     * 
     * @return the payload header ID.
     */
    public String getPayloadHeaderID();

    /**
     * Returns the tone index.
     * 
     * @return the tone index.
     */
    public String getToneIndex();

    /**
     * Sets the tone index.
     * 
     * @param toneIndex
     *            - the tone index.
     */
    public void setToneIndex(String toneIndex);

    /**
     * Returns whether help is required.
     * 
     * @return whether help is required.
     */
    public boolean isHelpRequired();

    /**
     * Sets whether help is required.
     * 
     * @param isHelpRequired
     *            - whether help is required.
     */
    public void setHelpRequired(boolean isHelpRequired);

    /**
     * Returns whether the scanner is enabled.
     * 
     * @return whether the scanner is enabled.
     */
    public boolean isScannerEnabled();

    /**
     * Sets whether the scanner is enabled.
     * 
     * @param isScannerEnabled
     *            - whether the scanner is enabled.
     */
    public void setScannerEnabled(boolean isScannerEnabled);

    /**
     * Sets whether the scanner is enabled.
     * 
     * @param isScannerEnabled - either true or false
     */
    public void setScannerEnabled(String isScannerEnabled);

    /**
     * Sets the input request type.
     * 
     * @param inputRequestType
     *            - the input request type.
     */
    public void setInputRequestType(String inputRequestType);

    /**
     * Returns the input request type.
     * 
     * @return the input request type.
     */
    public String getInputRequestType();

    /**
     * Sets whether this request is secured.
     * 
     * @param inputRequestSecure
     *            - whether the input request is secured.
     */
    public void setInputRequestSecure(boolean inputRequestSecure);

    /**
     * Returns whether this request is secured.
     * 
     * @return whether this request is secured.
     */
    public boolean isInputRequestSecure();

    /**
     * Returns whether the given button is enabled.
     * 
     * @param buttonID
     *            - the button ID.
     * 
     * @return whether the given button is enabled.
     */
    public boolean isButtonEnabled(String buttonID);

    /**
     * Sets the given button enabled.
     * 
     * @param buttonID
     *            - the button ID.
     * @param enabled
     *            - whether the given button is enabled.
     */
    public void setButtonEnabled(String buttonID, boolean enabled);

    /**
     * Returns the message as string buffer.
     * 
     * @return the message as string buffer.
     */
    public StringBuffer getMessageAsStringBuffer();

}
