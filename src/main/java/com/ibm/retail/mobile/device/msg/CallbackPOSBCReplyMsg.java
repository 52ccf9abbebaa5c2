package com.ibm.retail.mobile.device.msg;

public interface CallbackPOSBCReplyMsg extends CallbackPOSBCMsg {
    final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";
    /**
     * Returned by CallbackPOSBCReplyMsgImpl.getMsgType.
     */
    String MESSAGE_TYPE =  "52";
    String CALLBACK_POSBC_REPLY_MSG_VERSION_TAG = "1.0";
    // Element names (and tags) for the CallbackPOSBCReplyMsg payload
    String CALLBACK_CANCEL_ELEMENT_NAME = "Cancel";
    String CALLBACK_CALLBACKDATA_ELEMENT_NAME = "CallbackData";
    // Element names (and tags) for the CallbackReplyData element
    String CALLBACKDATA_FIELDID_ELEMENT_NAME = "FieldID";
    String CALLBACKDATA_FIELDDATA_ELEMENT_NAME = "FieldData";
    String CALLBACKDATA_SECURE_ELEMENT_NAME = "Secure";
    /**
     * @return the Cancel value
     */
    boolean isCancel();

    /**
     * @param cancel the Cancel to set
     */
    void setCancel(boolean cancel);

    /**
     * @return the number of CallbackData fields
     */
    int getNumberOfDataFields();


    /**
     * Get the CallbackData in the specified fieldId
     */
    public String getFieldData(int fieldId);

    /**
     * Set the CallbackData in the specified fieldId
     */
    public void setFieldData(String data, CallbackPOSBCRequestMsgImpl.CallbackRequestDataField reqData);

    /**
     *  Returns the reply data field.
     */
    public CallbackPOSBCReplyMsgImpl.CallbackReplyDataField getCallbackData(int fieldId);

    
}
