/*
 * Quantity-change message that keeps its quantity, item sequence number and item identifier as
 * strings in the inherited property map. The no-argument constructor sets the version, and the
 * event name and type code are fixed constants.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

/**
 * Quantity Change Event messages.
 */
public class QtyChangeMsgImpl extends MobileMsgImpl implements QtyChangeMsg {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	public QtyChangeMsgImpl() {
		properties.put("version", TEXT_EVENT_MSG_VERSION_TAG);
	}

	/**
	 * Unlike the no-argument constructor, this one adds no version entry, so the version comes
	 * only from the supplied map.
	 */
	public QtyChangeMsgImpl(HashMap properties) {
		super(properties);
	}

	
	/**
	 * Keys are case-sensitive: "Quantity" and "ItemIdentifier" are capitalized, while "itemSeqNum"
	 * is not.
	 */
	public String getQuantity() {
		return (String)properties.get("Quantity");
	}

	public void setQuantity(String quantity) {
		properties.put("Quantity", quantity);
	}

	public String getItemSeqNum() {
		return (String)properties.get("itemSeqNum");
	}

	public void setItemSeqNum(String qtyitemSeqNum) {
		properties.put("itemSeqNum", qtyitemSeqNum);
	}
	
	public String getItemIdentifier() {
		return (String)properties.get("ItemIdentifier");
	}

	public void setItemIdentifier(String qtyitemIdentifier) {
		properties.put("ItemIdentifier", qtyitemIdentifier);
	}
	
	
	static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
	}
	
	public String getEventName() {
		return "QtyChangeMsg";
	}
	
	public String getMsgType() {
		return QtyChangeMsg.MESSAGE_TYPE;
	}

}
