/*
 * Models the reply to a callback request: a Cancel flag plus a list of CallbackData entries, each
 * a map with FieldID, FieldData and Secure, all held in the nested callbackMsg map. A reply is
 * built either from its request, with one empty entry per request field, or from a parsed
 * properties map. Callers fill entries by the request field's id, used as the list index.
 * getMessageXMLStart writes callbackMsg and then each entry as XML, omitting entries when
 * cancelled, and toString masks data marked secure.
 */
package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CallbackPOSBCReplyMsgImpl extends CallbackPOSBCMsgImpl implements CallbackPOSBCReplyMsg {

    final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";
    static final String DATA_IS_SECURE = "DATA_IS_SECURE";


    private static final Log log = new Log(CallbackPOSBCReplyMsgImpl.class);
    protected ArrayList callbackData;


    public CallbackPOSBCReplyMsgImpl() throws DeviceException {
        super();
        // Always throws after super(), so usable instances come only from the map or request
        // constructors.
        throw new DeviceException("Invalid constructor used.");
    }

    public CallbackPOSBCReplyMsgImpl(HashMap props) throws DeviceException {
        super(props);
        if( callbackMsg == null )
            throw new DeviceException("callbackMsg is null");
        // The list is moved out of the nested map into callbackData; a missing list is accepted
        // only when Cancel is exactly "true".
        callbackData = (ArrayList)callbackMsg.remove(CallbackPOSBCReplyMsg.CALLBACK_CALLBACKDATA_ELEMENT_NAME);
        if (callbackData == null && !isCancel()) {
                throw new DeviceException("callbackData is null");
        }
    }

    /**
      * This will construct a reply from the original request. This ensures the ID and RequestType are set from the original request
      * @param origRequest The original request that this is responding to.
      */
    public CallbackPOSBCReplyMsgImpl(CallbackPOSBCRequestMsg origRequest) {
        super();
        // Drops the nested map that super() placed in properties; the field still holds it, and
        // getMessageXMLStart writes it out itself.
        properties.remove("callbackMsg");
        properties.put("version", "1.0");
        setID(origRequest.getID());
        setRequestType(origRequest.getRequestType());
        callbackData = new ArrayList();
        // The list is reachable through the nested map only until getMessageXMLStart or setCancel
        // removes that key; callbackData keeps it regardless.
        callbackMsg.put("CallbackData", callbackData);
        int fldCnt = origRequest.getNumberOfDataFields();
        // One placeholder per request field, with FieldID as the string index: a request with 3
        // fields gives ids "0", "1" and "2".
        for( int i = 0 ; i < fldCnt ; i++) {
        	HashMap dataMap = new HashMap();
        	dataMap.put(CallbackPOSBCReplyMsg.CALLBACKDATA_FIELDID_ELEMENT_NAME, String.valueOf(i));
        	callbackData.add(dataMap);
        }
    }

    /**
     * @return the Cancel
     */
    public boolean isCancel() {
        String cancel = (String)callbackMsg.get(CallbackPOSBCReplyMsg.CALLBACK_CANCEL_ELEMENT_NAME);
        // Only the exact string "true" means cancelled; a missing entry or "false" gives false.
        return CallbackPOSBCMsg.TRUE.equals(cancel);
    }

    /**
     * @param cancel the Cancel to set
     */
    public void setCancel(boolean cancel) {
        String cancelStr = (cancel) ? CallbackPOSBCMsg.TRUE : CallbackPOSBCMsg.FALSE;
        // Removing the key below leaves the callbackData field untouched, so the field count and,
        // when not cancelled, the XML output still use the list.
        callbackMsg.put(CallbackPOSBCReplyMsg.CALLBACK_CANCEL_ELEMENT_NAME, cancelStr);
        //-- If it is being cancelled, there should be no data, so remove this key.
        callbackMsg.remove(CallbackPOSBCReplyMsg.CALLBACK_CALLBACKDATA_ELEMENT_NAME);
    }

    /**
     * @return the number of CallbackData fields
     */
    public int getNumberOfDataFields() {
        // callbackData is null only for a parsed reply that was cancelled and carried no list,
        // which counts as 0 fields.
        return (callbackData != null) ? callbackData.size() : 0;
    }

    /**
     * Get the CallbackData in the specified fieldId
     */
    public String getFieldData(int fieldId) {
        String value = null;
        // Only the upper bound is checked; a negative index reaches ArrayList.get and throws
        // IndexOutOfBoundsException.
        if( fieldId < callbackData.size() ) {
            HashMap dataMap = (HashMap)callbackData.get(fieldId);
            value = (String)dataMap.get(CALLBACKDATA_FIELDDATA_ELEMENT_NAME);
        }
        else {
            log.error("ERROR: Attempting to get non-existent field data, index=" + fieldId);
        }
        return value;
    }

    public void setFieldData(String data, CallbackPOSBCRequestMsgImpl.CallbackRequestDataField reqData) {
        // The request field's id is used as the list index, matching the placeholder built at that
        // position; Secure is stored as "true" or "false".
        String fieldIdStr = String.valueOf(reqData.getDataFieldId());
        int fieldId = Integer.valueOf(fieldIdStr).intValue();

        if( fieldId < callbackData.size() ) {
            HashMap dataMap = (HashMap)callbackData.get(fieldId);
            dataMap.put(CALLBACKDATA_FIELDDATA_ELEMENT_NAME, data);
            dataMap.put(CALLBACKDATA_SECURE_ELEMENT_NAME, (reqData.getSecure()) ? CallbackPOSBCMsg.TRUE : CallbackPOSBCMsg.FALSE);
        }
        else {
            log.error("ERROR: Attempting to set data in non-existent field, index=" + fieldId);
        }
    }

    /**
     * The returned object copies the entry's values at this moment, so later setFieldData calls do
     * not change it.
     */
    public CallbackReplyDataField getCallbackData(int fieldId) {
        CallbackReplyDataField reqData = null;
        if( fieldId < callbackData.size() ) {
            reqData = new CallbackReplyDataField(callbackData, fieldId);
        }
        else {
            log.error("ERROR: Attempting to get non-existent CallbackData, fieldId=" + fieldId);
        }
        return reqData;

    }

      /**
     * Overridden to append the callbackMsg payload and its CallbackData elements
     */
    public StringBuffer getMessageXMLStart() {
        StringBuffer buff = super.getMessageXMLStart();
        // Taking the list out of the nested map keeps it out of buildXMLFromObject, which then
        // gets only the single-valued entries; the loop below writes each CallbackData element.
        callbackMsg.remove(CallbackPOSBCReplyMsg.CALLBACK_CALLBACKDATA_ELEMENT_NAME);
      	buff.append("  <");
	    buff.append(CallbackPOSBCMsg.CALLBACK_MSG_ELEMENT_NAME);
    	buff.append(">\n");
        buff.append(MobileUtilCommon.getInstance().buildXMLFromObject(null, callbackMsg));

        // A cancelled reply carries no CallbackData elements, even if callbackData still holds
        // entries.
        if (!isCancel()) {
            for( int i = 0 ; i < getNumberOfDataFields() ; i++ ) {
                buff.append("  <");
	            buff.append(CallbackPOSBCReplyMsg.CALLBACK_CALLBACKDATA_ELEMENT_NAME);
    	        buff.append(">\n");
                HashMap dataMap = (HashMap)callbackData.get(i);
                addFieldToXML(buff, CALLBACKDATA_FIELDID_ELEMENT_NAME, (String)dataMap.get(CALLBACKDATA_FIELDID_ELEMENT_NAME));
                addFieldToXML(buff, CALLBACKDATA_SECURE_ELEMENT_NAME, (String)dataMap.get(CALLBACKDATA_SECURE_ELEMENT_NAME));
                addFieldToXML(buff, CALLBACKDATA_FIELDDATA_ELEMENT_NAME, (String)dataMap.get(CALLBACKDATA_FIELDDATA_ELEMENT_NAME));
                buff.append("  </");
	            buff.append(CallbackPOSBCReplyMsg.CALLBACK_CALLBACKDATA_ELEMENT_NAME);
    	        buff.append(">\n");
            }
        }
        //-- End of callbackMsg
        buff.append("  </");
	    buff.append(CallbackPOSBCMsg.CALLBACK_MSG_ELEMENT_NAME);
    	buff.append(">\n");
        return buff;
    }

    /**
     * Utility method to add the content for a field into the buffer.
     */
    protected void addFieldToXML(StringBuffer buff, String key, String value) {
        buff.append("  <");
        buff.append(key);
        buff.append(">");
        // A null value gives an empty element, e.g. an unset FieldData becomes
        // <FieldData></FieldData>.
        buff.append(value == null ? "" : value);
        buff.append("</");
        buff.append(key);
        buff.append(">\n");
    }

    public String toString() {
        String hdr = super.toString();
        if (!isCancel()) {
            // Each entry's text starts with a newline, so entries appear one per line after the
            // header.
            StringBuffer buff = new StringBuffer(", ");
            for( int i = 0 ; i < getNumberOfDataFields() ; i++ ) {
                buff.append(getCallbackData(i));
            }
            hdr = hdr + buff.toString();
        }
        return hdr;
    }

    static String copyright() {
        return CallbackPOSBCReplyMsgImpl.COPYRIGHT;
    }

    /**
     * Read-only snapshot of one CallbackData entry, used by getCallbackData and toString.
     */
    public static class CallbackReplyDataField {

        protected int fieldId;
        protected boolean secure = false;
        protected String fieldData;

        public CallbackReplyDataField(ArrayList fields, int fldId) {
            if( fldId < fields.size() ) {
                HashMap dataMap = (HashMap)fields.get(fldId);
                // FieldID is parsed from its string form, so a non-numeric value throws
                // NumberFormatException; for an out-of-range index the fields keep their defaults
                // 0, false and null.
                fieldId = Integer.valueOf((String)dataMap.get(CallbackPOSBCReplyMsg.CALLBACKDATA_FIELDID_ELEMENT_NAME));
                secure = CallbackPOSBCMsg.TRUE.equals((String)dataMap.get(CallbackPOSBCReplyMsg.CALLBACKDATA_SECURE_ELEMENT_NAME));
                fieldData = (String)dataMap.get(CallbackPOSBCReplyMsg.CALLBACKDATA_FIELDDATA_ELEMENT_NAME);
            }
            else {
                log.error("Attempting to construct data field with invalid fieldId=" + fldId);
            }
        }

        public boolean isSecure() {
            return secure;
        }

        public String getFieldData() {
            return fieldData;
        }

        public int getfieldId() {
            return fieldId;
        }

        public String toString() {
            StringBuffer buff = new StringBuffer("\nCallbackData{");
            buff.append("FieldID=" + fieldId);
            buff.append(", Secure=" + secure);
            // Secure field data is replaced by the DATA_IS_SECURE marker, so logging a reply never
            // prints it.
            if (secure) {
                buff.append(", FieldData=" + DATA_IS_SECURE);
            }
            else {
                buff.append(", FieldData=" + fieldData);
            }
            buff.append("}\n");
            return buff.toString();
        }
    }

    public String getEventName() {
        return "CallbackPOSBCReplyMsg";
    }

    public String getMsgType() {
        return CallbackPOSBCReplyMsg.MESSAGE_TYPE;
    }

}
