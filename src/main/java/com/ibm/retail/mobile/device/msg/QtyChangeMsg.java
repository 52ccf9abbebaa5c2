package com.ibm.retail.mobile.device.msg;

/**
 * Messages of this class represent Quantity Change event messages.
 */

public interface QtyChangeMsg extends MobileMsg{
	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	/**
	 * The message type for this class of message.
	 */
	static final String MESSAGE_TYPE = "10";

	/**
	 * Stored as "version" only by QtyChangeMsgImpl's no-argument constructor.
	 */
	static final String TEXT_EVENT_MSG_VERSION_TAG = "1.0";
	
	/**
	 * Values stay strings and are never parsed here.
	 */
	String getQuantity();
	void setQuantity(String quantity);
	
	String getItemSeqNum();
	void setItemSeqNum(String itemSeqnum);
	
	String getItemIdentifier();
	void setItemIdentifier(String itemIdentifier);	
	
}
