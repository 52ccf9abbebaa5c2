package com.ibm.retail.mobile.device.msg;

/**
 * Callback request message.
 * <p>
 */
public interface CallbackPOSBCRequestMsg extends
        CallbackPOSBCMsg {

    /** type of callback message */
    String MESSAGE_TYPE =

            "51";

    /** the version of call back POSBC message */
    String CALLBACK_POSBC_REQUEST_MSG_VERSION_TAG = "1.0";

    /** Tag that identifies the callback prompt */
    public static final String CALLBACK_PROMPT_ELEMENT_NAME = "Prompt";

    /** Tag that identifies the callback prompt text key */
    public static final String CALLBACK_PROMPTKEY_ELEMENT_NAME = "PromptKey";

    /** Tag that identifies the callback title */
    String CALLBACK_TITLE_ELEMENT_NAME = "Title";

    /** Tag that indicates whether the callback can be canceled */
    String CALLBACK_CANCANCEL_ELEMENT_NAME = "CanCancel";

    /** Tag that indicates the authority level for this method */
    String CALLBACK_AUTHORITYLEVEL_ELEMENT_NAME = "AuthorityLevel";

    /** Tag that indicates the list of callback data fields */
    String CALLBACK_DATAFIELDLIST_ELEMENT_NAME = "DataFieldList";

    /** Tag that indicates a callback data field */
    String CALLBACK_DATAFIELD_ELEMENT_NAME = "DataField";

    /** Tag that indicates the datafield's field ID */
    String DATAFIELD_FIELDID_ELEMENT_NAME = "FieldID";

    /** Tag that indicates the datafield's secure flag */
    String DATAFIELD_SECURE_ELEMENT_NAME = "Secure";

    /** Tag that indicates the datafield's required flag */
    String DATAFIELD_REQUIRED_ELEMENT_NAME = "Required";

    /** Tag that indicates the datafield's data type */
    String DATAFIELD_DATATYPE_ELEMENT_NAME = "DataType";

    /** Tag that indicates the datafield's label */
    String DATAFIELD_LABEL_ELEMENT_NAME = "Label";

    /** Tag that indicates the datafield's label key */
    String DATAFIELD_LABELKEY_ELEMENT_NAME = "LabelKey";

    /** Tag that indicates the datafield's default value */
    String DATAFIELD_DEFAULTVALUE_ELEMENT_NAME = "DefaultValue";

    /** Tag that indicates the datafield's min length */
    String DATAFIELD_MINLENGTH_ELEMENT_NAME = "MinLength";

    /** Tag that indicates the datafield's max length */
    String DATAFIELD_MAXLENGTH_ELEMENT_NAME = "MaxLength";

    /** Tag that indicates the datafield's list of user selections */
    String DATAFIELD_USERSELECTIONLIST_ELEMENT_NAME = "UserSelectionList";

    /** Tag that indicates a datafield's user selection */
    String DATAFIELD_USERSELECTION_ELEMENT_NAME = "UserSelection";

    /** Tag that indicates a datafield's user selection description */
    String DATAFIELD_SELECTIONDESCRIPTION_ELEMENT_NAME = "SelectionDescription";

    /** Tag that indicates a datafield's user selection key */
    String DATAFIELD_SELECTIONKEY_ELEMENT_NAME = "SelectionKey";

    /** Tag that indicates a datafield's default possible user selection */
    String DATAFIELD_DEFAULTSELECTION_ELEMENT_NAME = "DefaultSelection";

    /** Copyright */
    public static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";

    /**
     * Returns the callback prompt.
     * 
     * @return the callback prompt.
     */
    public String getPrompt();

    /**
     * Returns the callback prompt key;
     * 
     * @return callback prompt key;
     */
    public String getPromptKey();

    /**
     * Returns the callback title.
     * 
     * @return the callback title.
     */
    public String getTitle();

    /**
     * Returns whether the callback can be canceled.
     * 
     * @return whether the callback can be canceled.
     */
    public boolean isCancelable();

    /**
     * Returns the authority level required for processing the callback.
     * 
     * @return the authority level required for processing the callback.
     */
    public String getAuthorityLevel();

    /**
     * Returns the number of callback data fields requested.
     * 
     * @return the number of callback data fields requested.
     */
    public int getNumberOfDataFields();

    /**
     * Returns the callback data field at the specified index.
     * 
     * @param index
     *            - the specified index.
     * 
     * @return - the callback data field at the specified index.
     */
    public CallbackPOSBCRequestMsgImpl.CallbackRequestDataField getDataField(int index);
}
