/*
 * Keeps the ID and RequestType of a callback message in a nested map held under "callbackMsg", not
 * directly in the inherited properties map. Subclasses supply the event name and message type.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

public abstract class CallbackPOSBCMsgImpl extends MobileMsgImpl implements CallbackPOSBCMsg {
    final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";

    protected HashMap callbackMsg;

    public CallbackPOSBCMsgImpl() {
        super();
        callbackMsg = new HashMap();
        // The nested map is put into properties by reference, so later setID and setRequestType
        // calls show up there too.
        properties.put(CallbackPOSBCMsg.CALLBACK_MSG_ELEMENT_NAME, callbackMsg);
    }

    public CallbackPOSBCMsgImpl(HashMap props) {
        super(props);
        // The nested map is taken out of props, so afterwards only this field holds it; if props
        // has no such entry the field is null and the accessors below fail on first use.
        callbackMsg = (HashMap)props.remove(CallbackPOSBCMsg.CALLBACK_MSG_ELEMENT_NAME);
    }


    public String getID() {
       return (String) callbackMsg.get(CallbackPOSBCMsg.CALLBACK_ID_ELEMENT_NAME);
    }

    public void setID(String id) {
        callbackMsg.put(CallbackPOSBCMsg.CALLBACK_ID_ELEMENT_NAME, id);
    }

      /**
     * @return the RequestType
     */
    public String getRequestType() {
        return (String)callbackMsg.get(CallbackPOSBCMsg.CALLBACK_REQUESTTYPE_ELEMENT_NAME);
    }

    /**
     * @param requestType the RequestType to set
     */
    public void setRequestType(String requestType) {
        callbackMsg.put(CallbackPOSBCMsg.CALLBACK_REQUESTTYPE_ELEMENT_NAME, requestType);
    }

    static String copyright() { return CallbackPOSBCMsgImpl.COPYRIGHT; }

    public abstract String getEventName();

    public abstract String getMsgType();

}
