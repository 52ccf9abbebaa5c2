package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.AEF.util.AEFErrorRequest;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Creates an instance of the CallbackPOSBCRequest message.
 * <p>
 */
public class CallbackPOSBCRequestMsgImpl extends CallbackPOSBCMsgImpl
        implements CallbackPOSBCRequestMsg {

    /** Copyright */
    static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";

    /**
     * Log used for error logging.
     */
    private static final Log log = new Log(CallbackPOSBCRequestMsgImpl.class);

    /** Whether this message was built from a HashMap. */
    protected boolean constructedUsingHashMap;

    /** The raw list of callback data fields. */
    protected ArrayList dataFieldList;

    /**
     * Not supported; always throws.
     * 
     * @throws DeviceException
     */
    public CallbackPOSBCRequestMsgImpl() throws DeviceException {
        // Callers using the no-argument form always get a DeviceException. super() still runs
        // first because Java requires it as the first statement.
        super();
        throw new DeviceException("Invalid constructor used.");
    }

    /**
     * Creates a CallbackPOSBCRequestMessage object.
     * 
     * @param callbackRequestPayload
     *            - the callback request payload.
     */
    public CallbackPOSBCRequestMsgImpl(String callbackRequestPayload) {
        // This is the outbound form. The raw payload string goes into properties under
        // callbackMsg. dataFieldList stays null here, so getNumberOfDataFields and getDataField
        // work only on instances built from a HashMap.
        properties.put("version", CALLBACK_POSBC_REQUEST_MSG_VERSION_TAG);
        properties.remove("callbackMsg");
        properties.put("callbackMsg", callbackRequestPayload);
    }

    /**
     * Constructor used to create a CallbackPOSBCRequestMsg from a HashMap.
     * 
     * @param map
     *            - a HashMap with the data to populate this message, might come from Stream or XML
     *            parser.
     * @throws DeviceException
     */
    public CallbackPOSBCRequestMsgImpl(HashMap map) throws DeviceException {
        super(map);
        // Marks this as a parsed message, so getMessageXMLStart logs an error if it is ever
        // serialized.
        constructedUsingHashMap = true;

        // the callback message is required
        if (callbackMsg == null) {
            // callbackMsg is filled by the superclass constructor from the map, and every getter
            // below reads from it.
            throw new DeviceException("callbackMsg is null");
        }

        // extract the list of data fields
        dataFieldList = (ArrayList) callbackMsg.remove(CALLBACK_DATAFIELDLIST_ELEMENT_NAME);
        if (dataFieldList == null) {
            throw new DeviceException("dataFieldList is null");
        }
    }

    /**
     * Returns the callback title.
     * 
     * @return the callback title.
     */
    public String getTitle() {
        return (String) callbackMsg.get(CALLBACK_TITLE_ELEMENT_NAME);
    }

    /**
     * Returns the callback prompt.
     * 
     * @return the callback prompt.
     */
    public String getPrompt() {
        return (String) callbackMsg.get(CALLBACK_PROMPT_ELEMENT_NAME);
    }

    /**
     * Returns the callback prompt key.
     * 
     * @return the callback Prompt Key.
     */
    public String getPromptKey() {
        return (String) callbackMsg.get(CALLBACK_PROMPTKEY_ELEMENT_NAME);
    }

    /**
     * Returns whether the callback can be canceled.
     * 
     * @return whether the callback can be canceled.
     */
    public boolean isCancelable() {
        // Only the exact lowercase string "true" counts. "TRUE", "True", null or a missing element
        // all give false.
        return "true".equals((String) callbackMsg.get(CALLBACK_CANCANCEL_ELEMENT_NAME));
    }

    /**
     * Returns the authority level required for processing the callback.
     * 
     * @return the authority level required for processing the callback.
     */
    public String getAuthorityLevel() {
        return (String) callbackMsg.get(CALLBACK_AUTHORITYLEVEL_ELEMENT_NAME);
    }

    /**
     * Returns the number of callback data fields requested.
     * 
     * @return the number of callback data fields requested.
     */
    public int getNumberOfDataFields() {
        return dataFieldList.size();
    }

    /**
     * Returns the callback data field at the specified index.
     * 
     * @param index
     *            - the specified index.
     * 
     * @return - the callback data field at the specified index.
     */
    public CallbackRequestDataField getDataField(int index) {
        CallbackRequestDataField returnDataField = null;
        // An index at or past the end logs a warning and returns null instead of throwing.
        if (index < dataFieldList.size()) {
            // Each list entry is the HashMap of one DataField element and is the only constructor
            // argument passed to the factory.
            Object[] initArgs = {(HashMap) dataFieldList.get(index)};
            try {
                // If the factory fails, the failure is logged and null is returned, the same
                // result as an out-of-range index.
                returnDataField = (CallbackRequestDataField) FactoryImpl.getInstance()
                        .createObject("CallbackRequestDataField", initArgs);
            } catch (DeviceException de) {
                log.error("Unable to create callback data field with ID = " + index, de);
            }
        } else {
            log.warn("Attempting to get non-existent dataField, index=" + index);
        }
        return returnDataField;
    }

    /**
     * Returns the XML tags used at the start of the message. This can be overriden at the next
     * level of XML if needed.
     * 
     * @return the XML tags used at the start of the message.
     */
    public StringBuffer getMessageXMLStart() {
        StringBuffer returnValue = super.getMessageXMLStart();

        // The start tags are still returned; the error only records that a parsed message was
        // serialized.
        if (constructedUsingHashMap) {
            log.error(
                    "A CallbackPOSBCRequest object constructed using a HashMap should never call getMessageXMLStart()");
        }

        return returnValue;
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
        return "CallbackPOSBCRequestMsg";
    }

    /**
     * Returns the message type.
     * 
     * @return the message type.
     */
    public String getMsgType() {
        return MESSAGE_TYPE;
    }

    /**
     * Class used to represent a data field.
     */
    public static class CallbackRequestDataField extends AEFErrorRequest.DataField {
        private static final long serialVersionUID = 1L;
        /** Datafield ID */
        protected String dataFieldId;

        /**
         * Constructor that takes the data field attributes from the data field list of the
         * callback request message.
         * 
         * @param requestDataField
         *            - the data field attributes from the data field list.
         */
        public CallbackRequestDataField(HashMap requestDataField) {
            // extract the data field ID
            String id = (String) requestDataField.get(DATAFIELD_FIELDID_ELEMENT_NAME);
            // A missing FieldID is logged but does not stop construction, and getDataFieldId then
            // returns null.
            if (id == null) {
                log.error("No callback datafield ID");
            } else {
                dataFieldId = id;
            }

            // extract the data field required flag
            if ("true"
                    .equals((String) requestDataField.get(DATAFIELD_REQUIRED_ELEMENT_NAME))) {
                this.setRequired();
            } else {
                this.setOptional();
            }

            // extract the data field secure flag
            super.setSecure("true"
                    .equals((String) requestDataField.get(DATAFIELD_SECURE_ELEMENT_NAME)));

            // extract the data type
            String dataType = (String) requestDataField.get(DATAFIELD_DATATYPE_ELEMENT_NAME);
            // Without a DataType element, the type already held by the parent class is kept.
            if (dataType != null) {
                this.setType(dataType);
            }

            this.setLabel((String) requestDataField.get(DATAFIELD_LABEL_ELEMENT_NAME));
            this.setLabelKey((String) requestDataField.get(DATAFIELD_LABELKEY_ELEMENT_NAME));

            // The comparison is case-sensitive. Only exactly "CHOICE" reads selections; any other
            // type reads the lengths and ignores a UserSelectionList.
            if (!this.getType().equals("CHOICE")) { // NO user-selections but read min,max length
                String minLength = (String) requestDataField
                        .get(DATAFIELD_MINLENGTH_ELEMENT_NAME);
                if ((minLength != null)) {
                    // Integer.valueOf throws NumberFormatException on non-numeric text such as ""
                    // or " 5", and that exception is not caught in this constructor.
                    this.setMinLength(Integer.valueOf(minLength));
                }

                String maxLength = (String) requestDataField
                        .get(DATAFIELD_MAXLENGTH_ELEMENT_NAME);
                if ((maxLength != null)) {
                    this.setMaxLength(Integer.valueOf(maxLength));
                }
            } else { // ONLY user-selections but NOT min, max length

                // build the possible user selections
                List possibleUserSelections = (List) requestDataField
                        .get(DATAFIELD_USERSELECTIONLIST_ELEMENT_NAME);
                if (possibleUserSelections != null) {
                    int numPossibleUserSelections = possibleUserSelections.size();
                    // Both arrays follow list order, so description i pairs with key i. A
                    // selection missing either element leaves null in that slot.
                    String[] responseSelections = new String[numPossibleUserSelections];
                    String[] responseSelectionKeys = new String[numPossibleUserSelections];
                    for (int i = 0; i < numPossibleUserSelections; i++) {
                        HashMap nextSelection = (HashMap) possibleUserSelections.get(i);
                        responseSelections[i] = (String) nextSelection
                                .get(DATAFIELD_SELECTIONDESCRIPTION_ELEMENT_NAME);
                        responseSelectionKeys[i] = (String) nextSelection
                                .get(DATAFIELD_SELECTIONKEY_ELEMENT_NAME);

                        // The default is given by position, so a third entry flagged "true" passes
                        // index 2.
                        if ("true".equals((String) nextSelection
                                .get(DATAFIELD_DEFAULTSELECTION_ELEMENT_NAME))) {
                            this.setDefaultSelection(i);
                        }
                    }

                    // set up the possible user selections list
                    super.setPossibleUserSelections(responseSelections);

                    // add corresponding user-selection keys
                    super.setUserSelectionKeys(responseSelectionKeys);
                }
            }
        }

        /**
         * Returns the data field ID.
         */
        public String getDataFieldId() {
            return dataFieldId;
        }

    }
}
