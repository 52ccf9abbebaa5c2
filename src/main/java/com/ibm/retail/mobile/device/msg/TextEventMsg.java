package com.ibm.retail.mobile.device.msg;

/**
 * Messages of this class represent text data messages.
 */

public interface TextEventMsg extends MobileMsg{

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	/**
	 * The message type for this class of message.
	 */
	static final String MESSAGE_TYPE = "8";

	static final String TEXT_EVENT_MSG_VERSION_TAG = "1.0";
	/**
	 * Masked as DATA_IS_SECURE in TextEventMsgImpl.toString for secure responses.
	 */
	static final String TEXT_EVENT_MSG_TEXT_TAG = "text"; 

	static final String PAYLOAD_HEADER_TAG = "textEventPayload";

	/**
	 * Return the text as a string.
	 * @return The text.
	 */
	String getText();
    
	/**
	 * Set the text.
	 */
	void setText(String text);
	

	/**
	 * Implemented with the same "inQuantity" and "inWeight" keys that ScanEventMsg uses.
	 */
	public String getInQuantity();
	
	public void setInQuantity(String qty);

	public String getInWeight();
	
	public void setInWeight(String weight);
}
