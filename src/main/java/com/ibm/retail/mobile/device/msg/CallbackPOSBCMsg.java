package com.ibm.retail.mobile.device.msg;

public interface CallbackPOSBCMsg extends MobileMsg {
    final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";

    // Element names (and tags) for the CallbackPOSBCMsg payload
    String CALLBACK_MSG_ELEMENT_NAME = "callbackMsg";
    /**
     * ID and RequestType are kept inside the nested callbackMsg map, not at the top level of
     * properties.
     */
    String CALLBACK_ID_ELEMENT_NAME = "ID";
    String CALLBACK_REQUESTTYPE_ELEMENT_NAME = "RequestType";

    // String values for boolean fields
    String TRUE = "true";
    /**
     * Booleans are carried as these strings. Readers compare with TRUE.equals, so any other value
     * reads as false.
     */
    String FALSE = "false";

    /**
     * @return the RequestType value
     */
    String getRequestType();

    /**
     * @param requestType the RequestType to set
     */
    void setRequestType(String requestType);

    /**
      * get the ID value
      */
	public String getID();

	/**
	 * set the ID value
	 */
	public void setID(String id);
}
