package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.data.DeviceCharacteristicsImpl;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.util.Log;
import com.ibm.retail.mobile.device.util.LogMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * MobileMsg is a generic representation of the below XML string:
 * 
 * &lt;? xml version="1.0" ?&gt;
 * &lt;app-event&gt;
 * &lt;mobileMessage&gt;
 * &lt;version&gt; 1.0 &lt;/version&gt;
 * &lt;frameType&gt; 00 &lt;/frameType&gt;
 * &lt;sequence&gt; 000000000 &lt;/sequence&gt;
 * &lt;status&gt; 0 &lt;/status&gt;
 * &lt;deviceID&gt; device id &lt;/deviceID&gt;
 * &lt;vendorID&gt; vendor id &lt;/vendorID&gt;
 * &lt;devicePlatform&gt; device platform id &lt;/devicePlatform&gt;
 * &lt;sessionID&gt; session id &lt;/sessionID&gt;
 * 
 * &lt;deviceControlPayload&gt;
 * &lt;inputRequestType&gt; 5 &lt;/inputRequestType&gt;
 * &lt;toneIndex&gt; 5 &lt;/toneIndex&gt;
 * &lt;helpRequired&gt; 5 &lt;/helpRequired&gt;
 * &lt;scannerEnabled&gt; 5 &lt;/scannerEnabled&gt;
 * &lt;inputResponseSecure&gt; 5 &lt;/inputResponseSecure&gt;
 * &lt;buttonList id=" this may be repeated "&gt;
 * &lt;display&gt; this may be repeated &lt;/display&gt;
 * &lt;isEnabled&gt; true &lt;/isEnabled&gt;
 * &lt;/buttonList&gt;
 * &lt;/deviceControlPayload&gt;
 * &lt;payloadList id=" this may be repeated "&gt;
 * &lt;payloadType&gt; 50 &lt;/payloadType&gt;
 * &lt;text1&gt; 0 &lt;/text1&gt;
 * &lt;text2&gt; 0 &lt;/text2&gt;
 * &lt;image&gt; 0 &lt;/image&gt;
 * &lt;imageName&gt; 0 &lt;/imageName&gt;
 * &lt;title&gt; 0 &lt;/title&gt;
 * &lt;message&gt; 0 &lt;/message&gt;
 * &lt;promptKey&gt; 0 &lt;/promptKey&gt;
 * &lt;/payloadList&gt;
 * &lt;/mobileMessage&gt;
 * &lt;/app-event&gt;
 */
public abstract class MobileMsgImpl implements MobileMsg {
    /**
     * Computed once, when the class is initialized.
     */
    final static String        COPYRIGHT         = MobileMsgImpl.copyright ();

    /** Saves the properties to go across the wire verbatim */
    protected HashMap          properties        = new HashMap ();

    /** The DeviceControl element of this message */
    protected DeviceControlPayload       controlPayload;

    /** The Display Payload(s) of this message */
    protected ArrayList        displayPayloads;

    /** The Configuration Payload(s) of this message */
    protected ArrayList        configurationPayloads;

    /** The Notification Payload(s) of this message */
    protected ArrayList        notificationPayloads;

    /** The Audit Response Payload of this message */
    protected AuditResponsePayload auditResponsePayload;

    public static final String TEXT_START_TAG = "<text>";
    public static final String TEXT_END_TAG   = "</text>";
    /**
     * Each replacement constant keeps its opening tag, so the scrubbed string is built as the
     * prefix, then this constant, then the remainder starting at the end tag.
     */
    public static final String SECURE_TEXT    = "<text>DATA_IS_SECURE";

    public static final String SCAN_START_TAG = "<scanData>";
    public static final String SCAN_END_TAG   = "</scanData>";
    public static final String SCAN_TEXT      = "<scanData>DATA_IS_SECURE";

    private static final Log   log             = new Log (MobileMsgImpl.class);

    /** The deviceControl payload of this message */
    protected DeviceControlPayload       deviceControlPayload;

    /**
     * This is filled by generateDisplayInformation. Until then, getDataModelValue returns null for
     * every key.
     */
    protected HashMap          dataMap;

    /** Create a MobileMsg object */
    public MobileMsgImpl() {
        // getMsgType runs during construction, before subclass field initializers, so it must not
        // depend on subclass instance state. Defaults are set first so that a map given to the
        // other constructor can override msgType and status.
        properties.put ("msgType", getMsgType ());
        setStatus ("0");
    }

    /**
     * Create a MobileMsg object
     * @param properties The properties to be set
     */
    public MobileMsgImpl(HashMap properties) {
        // Make sure the basic settings are done up
        this ();

        // Set the property data specified
        this.properties.putAll (properties);

        // Translate the properties into the Payload lists
        parseProperties ();

        // The message's logging
        if (log.isTraceEnabled ()) {
            log.trace (LogMessage.get (getDeviceID (), toString ()));
        }
    }

    /**
     * Reads the properties out and parses them logically and creates the
     * corresponding payloads
     */
    protected void parseProperties() {
        // Payload entries are removed from properties so buildXMLFromObject does not also write
        // them out as plain properties. A DeviceException stops the remaining payloads from being
        // built but keeps those already added.
        try {
            // Prepare to create objects for the Factory.
            Object[] createArgs = new Object[1];

            // The creation of the ConfigurationPayloads
            List configPayloads = (List) properties.remove ("configurationPayloadList");
            // Each list element must be a HashMap. Any other type fails with a ClassCastException,
            // which is not caught here.
            if (configPayloads != null) {
                // There are configuration payloads
                Iterator iter = configPayloads.iterator ();
                while (iter.hasNext ()) {
                    createArgs[0] = (HashMap) iter.next ();
                    addConfigurationPayload ((ConfigurationPayload) FactoryImpl.getInstance ().createObject ("ConfigurationPayload", createArgs));
                }
            }

            // The creation of the NotificationPayloads
            List notificationPayloads = (List) properties.remove ("payloadList");
            if (notificationPayloads != null) {

                // There are notification payloads
                Iterator iter = notificationPayloads.iterator ();
                while (iter.hasNext ()) {
                    createArgs[0] = (HashMap) iter.next ();
                    addNotificationPayload ((NotificationPayload) FactoryImpl.getInstance ().createObject ("NotificationPayload", createArgs));
                }
            }

            // The creation of the DevicePayload
            HashMap deviceMap = (HashMap) properties.remove ("deviceControlPayload");
            if (deviceMap != null) {
                createArgs[0] = deviceMap;
                setDeviceControlPayload ((DeviceControlPayload) FactoryImpl.getInstance ().createObject ("DeviceControlPayload", createArgs));
            }

            // The creation of the DisplayPayloads
            List disPayloads = (List) properties.remove ("displayPayloadList");
            if (disPayloads != null) {
                // There are display payloads
                Iterator iter = disPayloads.iterator ();
                while (iter.hasNext ()) {
                    createArgs[0] = (HashMap) iter.next ();

                    // The display type depends on the vendor of the device
                    String vendorID = (String) properties.get ("vendorID");
                    // vendorID is read rather than removed, so it stays a property, and each
                    // element gets the same result. The class name has no "S" suffix, unlike the
                    // one built in createDisplayPayload.
                    String displayType = DeviceCharacteristicsImpl.getInstance ().getDisplayTypeForVendorID (vendorID);
                    addDisplayPayload ((DisplayPayload) FactoryImpl.getInstance ().createObject ("DisplayPayload" + displayType, createArgs));
                }
            }

            // Create the AuditResponsePayload if present
            HashMap auditResponseMap = (HashMap) properties.remove ("auditResponsePayload");
            if (auditResponseMap != null) {
                createArgs[0] = auditResponseMap;
                setAuditResponsePayload ((AuditResponsePayload) FactoryImpl.getInstance ().createObject ("AuditResponsePayload", createArgs));
            }
        } catch (DeviceException deviceException) {
            log.error ("Unable to create Msg object for incoming MobileMsg.",deviceException);
        }
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getVersion()
     */
    public String getVersion() {
        return (String) properties.get ("version");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getDeviceID()
     */
    public String getDeviceID() {
        return (String) properties.get ("deviceID");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setDeviceID(java.lang.String)
     */
    public void setDeviceID(String deviceID) {
        // Device IDs are stored lowercased. A null ID throws NullPointerException.
        properties.put ("deviceID", deviceID.toLowerCase ());
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getFrameType()
     */
    public String getFrameType() {
        return (String) properties.get ("frameType");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setFrameType(java.lang.String)
     */
    public void setFrameType(String frameType) {
        properties.put ("frameType", frameType);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getSequenceAsString()
     */
    public String getSequenceAsString() {
        return (String) properties.get ("sequence");

    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getSequence()
     */
    public int getSequence() {
        // This throws NumberFormatException when the sequence is absent or is not a decimal
        // integer.
        return Integer.valueOf (((String) properties.get ("sequence")));
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setSequence(java.lang.String)
     */
    public void setSequence(String sequence) {
        properties.put ("sequence", sequence);

    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setSequence(int)
     */
    public void setSequence(int sequence) {
        properties.put ("sequence", String.valueOf (sequence));

    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getStatus()
     */
    public String getStatus() {
        return (String) properties.get ("status");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setStatus(java.lang.String)
     */
    public void setStatus(String status) {
        properties.put ("status", status);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getLanguageCode()
     */
    public String getLanguageCode() {
        return (String) properties.get ("language");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setLanguageCode(java.lang.String)
     */
    public void setLanguageCode(String lngCode) {
        properties.put ("language", lngCode);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getRole()
     */
    public String getRole() {
        return (String) properties.get ("role");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setRole(java.lang.String)
     */
    public void setRole(String role) {
        properties.put ("role", role);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setSubRole(java.lang.String)
     */
    public void setSubRole(String subRole) {
        properties.put ("subRole", subRole);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getSubRole()
     */
    public String getSubRole() {
        return (String) properties.get ("subRole");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getDeviceVendorID()
     */
    public String getDeviceVendorID() {
        return (String) properties.get ("vendorID");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setDeviceVendorID(java.lang.String)
     */
    public void setDeviceVendorID(String vendorID) {
        properties.put ("vendorID", vendorID);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getDevicePlatformID()
     */
    public String getDevicePlatformID() {
        return (String) properties.get ("devicePlatform");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setDevicePlatformID(java.lang.String)
     */
    public void setDevicePlatformID(String platformID) {
        properties.put ("devicePlatform", platformID);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getSessionID()
     */
    public String getSessionID() {
        return (String) properties.get ("sessionID");
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setSessionID(java.lang.String)
     */
    public void setSessionID(String sessionID) {
        properties.put ("sessionID", sessionID);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getProperty(java.lang.String)
     */
    public String getProperty(String name) {
        return (String) properties.get (name);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setProperty(java.lang.String,
     *      java.lang.String)
     */
    public void setProperty(String name, String value) {
        properties.put (name, value);

    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setResponseSecure(boolean)
     */
    public void setResponseSecure(boolean value) {
        // The value is stored as a Boolean here, but values passed to the constructor may be
        // strings. The getter handles both.
        properties.put ("inputResponseSecure", new Boolean (value));
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#isResponseSecure()
     */
    public boolean isResponseSecure() {
        // String.valueOf turns an absent entry into "null", never null, and
        // Boolean.valueOf("null") is false, so absent means false. Matching "true" ignores case.
        String secure = String.valueOf (properties.get ("inputResponseSecure"));
        return secure != null ? Boolean.valueOf (secure).booleanValue () : false;
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setRocmInTransaction(boolean)
     */
    public void setRocmInTransaction(boolean value) {
        properties.put ("rocmInTransaction", new Boolean (value));
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#isRocmInTransaction()
     */
    public boolean isRocmInTransaction() {
        String returnValue = String.valueOf (properties.get ("rocmInTransaction"));
        return returnValue != null ? Boolean.valueOf (returnValue).booleanValue () : false;
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getBytes()
     */
    public byte[] getBytes() {
        return getBytes (true);
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getBytes(boolean)
     */
    public byte[] getBytes(boolean calledByMobileIamThread) {
        // Outgoing data must be passed into a byte array in UTF8 format

        // Build the complete XML of the event
        String toSend = getMessageXMLClose (getMessageXMLStart ());

        // Only the copy used for logging is scrubbed. toSend, which is what gets encoded and sent,
        // keeps the real value. Scrubbing applies only to text and scan events whose response is
        // flagged secure.
        String secureString = new String (toSend);
        if ((this instanceof TextEventMsg) && isResponseSecure ()) {
            secureString = secureLogMessage (secureString);
        } else if ((this instanceof ScanEventMsg) && isResponseSecure ()) {
            secureString = secureScanLogMessage (secureString);
        }

        if (log.isTraceEnabled ()) {
            // Log the secure string (The message with the secure data scrubbed out).
            // The message must still be sent onward
            log.trace ("MobileMsg = " + secureString);
        } else {
            if (log.isDebugEnabled ()) {

                // Message types carrying a long element that is shortened in the log
                String startTag = null;
                String endTag = null;

                // Only these two message types are shortened. For any other type, startIndex stays
                // -1 and the scrubbed string is logged.
                if ("9".equals (getMsgType ())) {
                    startTag = "<notifImage>";
                    endTag = "</notifImage>";
                } else if ("11".equals (getMsgType ())) {
                    startTag = "<hwActFile>";
                    endTag = "</hwActFile>";
                }

                int startIndex = -1;
                if (startTag != null) {
                    startIndex = toSend.indexOf (startTag);
                }

                // The logged form keeps everything through the start tag plus 10 characters of
                // content, then resumes at the first end tag. Example: a 12-character start tag at
                // index 100 keeps characters 0 to 121. This needs at least 10 characters after the
                // tag and an end tag present, or substring throws.
                if (startIndex >= 0) {
                    // Only put the first few characters of the long element into the log
                    StringBuffer logString = new StringBuffer (toSend.substring (0, startIndex + startTag.length () + 10));
                    logString.append ("..." + toSend.substring (toSend.indexOf (endTag)));
                    // Debug output is written only for that caller, while the trace branch above
                    // logs regardless of the caller.
                    if (calledByMobileIamThread) {
                        log.debug ("MobileMsg = " + logString.toString ());
                    }
                } else {
                    if (calledByMobileIamThread) {
                        log.debug ("MobileMsg = " + secureString);
                    }
                }
            }
        }

        byte[] encodedMessage;
        try {
            // "UTF8" is an alias that Java accepts for UTF-8.
            encodedMessage = toSend.getBytes ("UTF8");
        } catch (UnsupportedEncodingException uee) {
            //This should never occur
            log.error ("Error occured encoding bytes from string:\n" + toSend + "\n");
            // On failure an empty body is sent, still preceded by a header with length 0.
            encodedMessage = new byte[0];
        }
        // The 11 byte header precedes the message
        byte[] bytesToSend = new byte[MobileMsg.MOBILE_MSG_TCPIP_HEADER_LENGTH + encodedMessage.length];
        // The length written is the UTF-8 byte count, not the character count. A 10-character
        // string holding one two-byte character gives 11.
        addMessageHeaderToMessage (bytesToSend, encodedMessage.length);
        System.arraycopy (encodedMessage, 0, bytesToSend, MobileMsg.MOBILE_MSG_TCPIP_HEADER_LENGTH, encodedMessage.length);
        return bytesToSend;
    }

    /**
     * Writes the 11 byte message header (ID, message length, version) to the start of the buffer
     * @param bytesToSend the buffer to write the header into
     * @param messageLength the length of the message following the header
     */
    public static void addMessageHeaderToMessage(byte[] bytesToSend, int messageLength) throws IllegalArgumentException {
    	
        //Check that the buffer passed in is the appropriate length
        if (bytesToSend.length < MobileMsg.MOBILE_MSG_TCPIP_HEADER_LENGTH) {
            // Only a minimum size is enforced. In a larger buffer, such as the one getBytes
            // builds, the header goes into the first bytes and the rest is left untouched.
            throw new IllegalArgumentException ("ERROR: Buffer passed to adMessageHeaderToMessage() is " + bytesToSend.length
                            + " bytes.  It must be 11 in length");
        }

        // Layout: the 4-byte ID "#MOB" at offset 0, then the length at offset 4 spanning
        // MOBILE_MSG_LENGTH_SIZE bytes, then the version "001". validateHeaderAndGetLength reads
        // the same offsets, so both must change together.
        byte[] header = "#MOB".getBytes ();
        System.arraycopy (header, 0, bytesToSend, 0, header.length);
        MobileUtilCommon.getInstance ().insertInt (bytesToSend, header.length, messageLength);
        byte[] version = "001".getBytes ();
        System.arraycopy (version, 0, bytesToSend, header.length + MobileMsg.MOBILE_MSG_LENGTH_SIZE, version.length);
    }

    /**
     * Checks the ID and version of an 11 byte message header
     * @param header the header bytes
     * @return the message length stored in the header
     */
    public static int validateHeaderAndGetLength(byte[] header) throws DataFormatException, UnsupportedEncodingException {
        // Unlike the writer, the reader requires the exact header length.
        if (header.length != MobileMsg.MOBILE_MSG_TCPIP_HEADER_LENGTH) {
            String errorMessage = "ERROR: Mobile message header buffer is length " + header.length + ".  Expected length 11";
            throw new DataFormatException (errorMessage);
        }
        // The ID and version are compared as US-ASCII text. The length field between them is
        // skipped here and read last.
        String checkID = new String (header, 0, "#MOB".length (), "US-ASCII");
        if (!"#MOB".equals (checkID)) {
            String errorMessage = "ERROR: Mobile message received has incorrect header ID >" + checkID + "<";
            throw new DataFormatException (errorMessage);
        }
        String checkVersion = new String (header, "#MOB".length () + MobileMsg.MOBILE_MSG_LENGTH_SIZE, "001".length (),
                        "US-ASCII");
        if (!"001".equals (checkVersion)) {
            String errorMessage = "ERROR: Message received with incorrect version >" + checkVersion + "<";
            throw new DataFormatException (errorMessage);
        }
        // The length is read at offset 4, right after the ID, matching insertInt in
        // addMessageHeaderToMessage.
        return MobileUtilCommon.getInstance ().getIntFromBytes (header, "#MOB".length ());
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getMessageXMLStart()
     */
    public StringBuffer getMessageXMLStart() {

        // Set up a StringBuffer to hold the event
        StringBuffer toSend = new StringBuffer ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><app-event>\n<");
        // Element order: verbatim properties, then device control, display, configuration,
        // notification and audit response payloads.
        toSend.append ("mobileMessage").append (">\n");

        // Add the basic elements to the toSend string
        toSend.append (MobileUtilCommon.getInstance ().buildXMLFromObject (null, properties));

        // Add the DeviceControl parts
        if (deviceControlPayload != null) {
            toSend.append (deviceControlPayload.getMessageAsStringBuffer ());
        }


        if (displayPayloads != null) {
            // Add this message's Display Payloads
            ListIterator iter = displayPayloads.listIterator ();
            while (iter.hasNext ()) {
                toSend.append (((DisplayPayload) iter.next ()).getMessageAsStringBuffer ());
            }
        }

        if (configurationPayloads != null) {
            // Add this message's Configuration Payloads
            ListIterator iter = configurationPayloads.listIterator ();
            while (iter.hasNext ()) {
                toSend.append (((ConfigurationPayload) iter.next ()).getMessageAsStringBuffer ());
            }
        }

        if (notificationPayloads != null) {
            // Add this message's Notification Payloads
            ListIterator iter = notificationPayloads.listIterator ();
            while (iter.hasNext ()) {
                toSend.append (((NotificationPayload) iter.next ()).getMessageAsStringBuffer ());
            }
        }

        if (auditResponsePayload != null) {
            // Add this message's AuditResponse Payload
            toSend.append (auditResponsePayload.getMessageAsStringBuffer ());
        }

        return toSend;
    }

    /**
     * Closes an XML StringBuffer
     * 
     * @param toSend StringBuffer
     * @return String
     */
    public String getMessageXMLClose(StringBuffer toSend) {
        // Close the message off
        toSend.append ("</").append ("mobileMessage").append ("></app-event>");
        // This appends to the buffer it is given, so that buffer changes too. The buffer must come
        // from getMessageXMLStart for its open elements to be closed.
        return toSend.toString ();
    }

    /**
     * Performs the generation of the display information for this message
     */
    public void generateDisplayInformation(HashMap dataModelContext) {
        // Get the rootNode from the DeviceModel
        Map rootCtx = (Map) dataModelContext.get ("rootCtx");
        // rootCtx must be present and hold the DEVICE node, or a NullPointerException follows.
        Node rootNode = (Node) rootCtx.get ("DEVICE");

        // Set up the global Data Model awareness
        dataMap = new HashMap ();
        // The map is rebuilt on every call, so values from an earlier data model do not carry
        // over.
        populateDataMap (dataMap, rootNode);

        // Generate the Display info
        DisplayPayload displayPayload = createDisplayPayload ();
        if (displayPayload != null) {
            // The payload is filled before it is added. addDisplayPayload skips it if an equal one
            // is already in the list.
            displayPayload.generateDisplayInformation (getDataModelValue ("promptKey"), rootCtx);
            addDisplayPayload (displayPayload);
        }

        // Generate the Device Control info
        setDeviceControlPayload (createDeviceControlPayload (rootNode, rootCtx));
    }

    /**
     * populateDataMap populates the map with the name value pairs from the current Node and all it's
     * children
     * @param dataMap The data map to be populated
     * @param rootNode The root of the tree to be included
     */
    protected void populateDataMap(HashMap dataMap, Node rootNode) {
        if (log.isTraceEnabled ()) {
            log.trace (LogMessage.get (getDeviceID (), "Type = " + rootNode.getNodeType ()));
            log.trace (LogMessage.get (getDeviceID (), "Name = " + rootNode.getLocalName ()));
            log.trace (LogMessage.get (getDeviceID (), "Value = " + rootNode.getNodeValue ()));
        }

        // Children are cloned into a fragment of the same document, so this walk never changes the
        // tree under rootNode. Recursion continues on the clones.
        DocumentFragment df = rootNode.getOwnerDocument ().createDocumentFragment ();

        List rootNodes = new ArrayList ();

        Node childNode = rootNode.getFirstChild ();
        while (childNode != null) {
            rootNodes.add (df.appendChild (childNode.cloneNode (true)));
            childNode = childNode.getNextSibling ();
        }

        // Only an element's direct text children form its value. Example: <a>x<b>y</b>z</a> gives
        // a = "xz" and b = "y".
        if (rootNode.getNodeType () == Node.ELEMENT_NODE) {
            // If there are any text nodes, concatenate them
            String value = "";
            for (int i = 0; i < rootNodes.size (); i++) {
                if (((Node) rootNodes.get (i)).getNodeType () == Node.TEXT_NODE) {
                    value += ((Node) rootNodes.get (i)).getNodeValue ();
                }
            }
            // Whitespace-only text still counts as a value. Only elements with no text, or only
            // empty text, are left out.
            if (value.length () > 0) {
                // Keys are local names, so elements with the same name anywhere in the tree
                // overwrite each other, and the last one in document order wins. getLocalName is
                // null for nodes created without namespace support.
                dataMap.put (rootNode.getLocalName (), value);
            }
        }
        for (int i = 0; i < rootNodes.size (); i++) {
            if (((Node) rootNodes.get (i)).getNodeType () == Node.ELEMENT_NODE) {
                populateDataMap (dataMap, (Node) rootNodes.get (i));
            }
        }
    }

    /**
     * Creates a DeviceControlPayload based on the given XML DataModel
     * @param rootNode the root node of the data model
     */
    public DeviceControlPayload createDeviceControlPayload(Node rootNode, Map dataModelContext) {
        DeviceControlPayload payload = null;

        try {
            payload = (DeviceControlPayload) FactoryImpl.getInstance ().createObject ("DeviceControlPayload");
            payload.setToneIndex(getDataModelValue ("toneIndex"));
            // Boolean.valueOf(null) is false, so any key absent from the data model turns its flag
            // or button off.
            payload.setHelpRequired(Boolean.valueOf(getDataModelValue ("helpRequired")));
            payload.setInputRequestType(getDataModelValue ("inputRequestType"));
            payload.setInputRequestSecure(Boolean.valueOf(getDataModelValue ("inputRequestSecure")));
            payload.setScannerEnabled(getDataModelValue ("customerScan"));

            payload.setButtonEnabled ("2", Boolean.valueOf(getDataModelValue ("customerAddToCart")));
            payload.setButtonEnabled ("3", Boolean.valueOf(getDataModelValue ("customerRemoveFromCart")));
            payload.setButtonEnabled ("16", Boolean.valueOf(getDataModelValue ("suspendTxnAllowed")));
            // Buttons 16 and 17 share the suspendTxnAllowed flag.
            payload.setButtonEnabled ("17", Boolean.valueOf(getDataModelValue ("suspendTxnAllowed")));
            payload.setButtonEnabled ("18", Boolean.valueOf(getDataModelValue ("signoffAllowed")));
            payload.setButtonEnabled ("20", Boolean.valueOf(getDataModelValue ("wiFiPrinting")));
            // Button 19 is enabled only when loyalty IDs are allowed, a customer loyalty ID is not
            // required, and the add-customer protocol is on.
            boolean loyaltyBtnEnabled = Boolean.valueOf(getDataModelValue ("loyaltyIDallowed")).booleanValue() && !Boolean.valueOf(getDataModelValue ("customerloyaltyIdRequired"))
                            .booleanValue() && Boolean.valueOf(getDataModelValue ("addCustomerProtocol")).booleanValue();
            payload.setButtonEnabled ("19", loyaltyBtnEnabled);
            payload.setButtonEnabled ("21", Boolean.valueOf (getDataModelValue ("rocmStartShoppingButtonEnabled")));
            payload.setButtonEnabled ("4", Boolean.valueOf(getDataModelValue ("customerPriceCheck")));
            payload.setButtonEnabled ("7", Boolean.valueOf(getDataModelValue ("customerYes")));
            payload.setButtonEnabled ("8", Boolean.valueOf(getDataModelValue ("customerNo")));
            payload.setButtonEnabled ("5", Boolean.valueOf(getDataModelValue ("customerScrollUp")));
            payload.setButtonEnabled ("6", Boolean.valueOf(getDataModelValue ("customerScrollDown")));
            payload.setButtonEnabled ("11", Boolean.valueOf(getDataModelValue ("customerNotification")));
            payload.setButtonEnabled ("9", Boolean.valueOf(getDataModelValue ("customerHelp")));
            payload.setButtonEnabled ("10", Boolean.valueOf(getDataModelValue ("customerCancel")));
            payload.setButtonEnabled ("12", Boolean.valueOf(getDataModelValue ("customerItemNotification")));
            payload.setButtonEnabled ("13", Boolean.valueOf(getDataModelValue ("customerAdvertisementNotification")));

        } catch (Throwable t) {
            // Any failure, including a factory error, is logged. The payload is returned as far as
            // it was configured, or null if creation failed. generateDisplayInformation stores the
            // result even when it is null.
            log.error (LogMessage.get (getDeviceID (), "MobileMsgImpl.createDeviceControlPayload error : "), t);
        }

        return payload;
    }

    /**
     * Retrieves a value from the datamodel
     * @param key
     * @return the retrieved value
     */
    protected String getDataModelValue(String key) {
        // This returns null both before the data map exists and for keys the map lacks.
        return dataMap != null ? (String) dataMap.get (key) : null;
    }

    /**
     * Generates the Display Payload for this message
     */
    public DisplayPayload createDisplayPayload() {
        DisplayPayload displayPayload = null;

        try {
            String displayType = (String) DeviceCharacteristicsImpl.getInstance ().getDeviceCharacteristics (getDeviceID ())
                            .get ("displayType");
            // the payload class is named after the display type followed by S
            displayType += "S";
            // Example: a display type of "X" gives the class name "DisplayPayloadXS". On any
            // failure null is returned and no display payload is added.
            String className = "DisplayPayload" + displayType;
            displayPayload = (DisplayPayload) FactoryImpl.getInstance ()
                            .createObject (className);
        } catch (Throwable t) {
            log.error (LogMessage.get (getDeviceID (), "MobileMsgImpl.createDisplayPayload error :"), t);
        }

        return displayPayload;
    }

    /**
     * @return Returns the deviceControlPayload.
     */
    public DeviceControlPayload getDeviceControlPayload() {
        return deviceControlPayload;
    }

    /**
     * @param deviceControlPayload The deviceControlPayload to set.
     */
    public void setDeviceControlPayload(DeviceControlPayload deviceControlPayload) {
        this.deviceControlPayload = deviceControlPayload;
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getDisplayPayloads()
     */
    public List getDisplayPayloads() {
        return displayPayloads;
    }

    /**
	 * @see com.ibm.retail.mobile.device.msg.MobileMsg#addDisplayPayload(com.ibm.retail.mobile.device.msg.DisplayPayload)
	 */
    public void addDisplayPayload(DisplayPayload payload) {
        // The lists are created on first add, so their getters return null rather than an empty
        // list until then. Duplicates are judged by equals.
        if (displayPayloads == null) {
            displayPayloads = new ArrayList ();
        }
        // Only adds the payload if it is not already present.
        if (!displayPayloads.contains (payload)) {
            displayPayloads.add (payload);
        }
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getNotificationPayloads()
     */
    public List getNotificationPayloads() {
        return notificationPayloads;
    }

    /**
	 * @see com.ibm.retail.mobile.device.msg.MobileMsg#addNotificationPayload(com.ibm.retail.mobile.device.msg.NotificationPayload)
	 */
    public void addNotificationPayload(NotificationPayload payload) {
        if (notificationPayloads == null) {
            notificationPayloads = new ArrayList ();
        }
        // Only adds the payload if it is not already present.
        if (!notificationPayloads.contains (payload)) {
            notificationPayloads.add (payload);
        }
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getConfigurationPayloads()
     */
    public List getConfigurationPayloads() {
        return configurationPayloads;
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#addConfigurationPayload(com.ibm.retail.mobile.device.msg.ConfigurationPayload)
     */
    public void addConfigurationPayload(ConfigurationPayload payload) {
        if (configurationPayloads == null) {
            configurationPayloads = new ArrayList ();
        }
        // Only adds the payload if it is not already present.
        if (!configurationPayloads.contains (payload)) {
            configurationPayloads.add (payload);
        }
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#getAuditResponsePayload()
     */
    public AuditResponsePayload getAuditResponsePayload() {
        return auditResponsePayload;
    }

    /**
     * @see com.ibm.retail.mobile.device.msg.MobileMsg#setAuditResponsePayload(com.ibm.retail.mobile.device.msg.AuditResponsePayload)
     */
    public void setAuditResponsePayload(AuditResponsePayload payload) {
        auditResponsePayload = payload;
    }

    public MobileMsg getResponse() {
        // Frame type transitions: a message requesting input becomes "20". Otherwise "20" becomes
        // "30", an absent frame type becomes "10", and any other value is left as is. The message
        // itself is changed and returned, not a copy.
        if (isRequest ()) {
            setFrameType ("20");
        } else {
            String frameType = getFrameType ();
            if (frameType != null) {
                if (frameType.equals ("20")) {
                    setFrameType ("30");
                }
            } else {
                setFrameType ("10");
            }
        }
        return this;
    }

    /**
     * @return true if the device control payload requests input
     */
    public boolean isRequest() {
        DeviceControlPayload activeElements = getDeviceControlPayload ();
        // "0" means no input is requested. getInputRequestType must not return null once a payload
        // is set.
        return (activeElements != null) && (!activeElements.getInputRequestType ().equals ("0"));
    }

    /**
     * This method will create a new log message with the secure text string contained between <text></text> having the value
     * DATA_IS_SECURE
     * 
     * @param message the message string to obscure
     */
    public String secureLogMessage(String message) {
        String[] messageArray;
        String secureXML = "";

        // The message must contain TEXT_START_TAG, or messageArray[1] does not exist. Only the
        // part before the first start tag and the part from the first end tag onward are kept, so
        // anything after a second start tag is dropped from the result. Example:
        // "<a><text>1234</text></a>" splits into "<a>" and "1234</text></a>", end is 4, and the
        // result is "<a><text>DATA_IS_SECURE</text></a>".
        messageArray = message.split (TEXT_START_TAG);
        int end = messageArray[1].indexOf (TEXT_END_TAG);
        secureXML = messageArray[1].toString ().substring (end);

        secureXML = messageArray[0] + SECURE_TEXT + secureXML;
        return secureXML;

    }

    public String secureScanLogMessage(String message) {
        String[] messageArray;
        String secureXML = "";

        // This follows the same scheme as secureLogMessage, but for scanData. The message must
        // contain SCAN_START_TAG.
        messageArray = message.split (SCAN_START_TAG);
        int end = messageArray[1].indexOf (SCAN_END_TAG);
        secureXML = messageArray[1].toString ().substring (end);

        secureXML = messageArray[0] + SCAN_TEXT + secureXML;
        return secureXML;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return toString (properties);
    }

    /**
     * This prints the given map, but the payloads always come from this message.
     */
    public String toString(HashMap dataMap) {
        StringBuffer toSend = new StringBuffer ();
        toSend.append ("Message Type = " + getEventName () + "\n");
        toSend.append (dataMap.toString ());

        if (deviceControlPayload != null) {
            toSend.append ("\ndeviceControlPayload" + deviceControlPayload);
        }
        if (displayPayloads != null) {
            // Add this message's Display Payloads
            Iterator iter = displayPayloads.iterator ();
            while (iter.hasNext ()) {
                toSend.append ("\ndisplayPayload " + iter.next ());
            }
        }
        if (configurationPayloads != null) {
            // Add this message's Configuration Payloads
            Iterator iter = configurationPayloads.iterator ();
            while (iter.hasNext ()) {
                toSend.append ("\nconfigurationPayload " + iter.next ());
            }
        }
        if (notificationPayloads != null) {
            // Add this message's Notification Payloads
            Iterator iter = notificationPayloads.iterator ();
            while (iter.hasNext ()) {
                toSend.append ("\nnotificationPayload " + iter.next ());
            }
        }
        if (auditResponsePayload != null) {
            toSend.append ("\nauditResponsePayload" + auditResponsePayload);
        }
        return toSend.toString ();
    }

    /**
     * @return the copyright.
     */
    static String copyright() {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)"
                        + "\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved."
                        + "\nUS Government Users Restricted Rights - Use, duplication or"
                        + "\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc."
                        + "\n\n";
    }
}
