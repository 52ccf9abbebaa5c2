/*
 * Text event message that holds free text plus optional entered quantity and weight in the
 * inherited property map. Its toString hides the text when the response is marked secure.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;

/**
 * Messages of this class represent Text Event messages.
 */
public class TextEventMsgImpl extends MobileMsgImpl implements TextEventMsg {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	public TextEventMsgImpl() {
		properties.put("version", TEXT_EVENT_MSG_VERSION_TAG);
	}

	/**
	 * Adds no version entry, so the version comes only from the supplied map.
	 */
	public TextEventMsgImpl(HashMap properties) {
		super(properties);
	}

	/**
	 * Return the text as a string.
	 * @return The text.
	 */
	public String getText() {
		return (String)properties.get(TEXT_EVENT_MSG_TEXT_TAG);
	}
    
	/**
	 * Set the text as a String.
	 */
	public void setText(String text) {
		properties.put(TEXT_EVENT_MSG_TEXT_TAG, text);
	}
	
	/**
	 * Uses the same literal keys "inQuantity" and "inWeight" as the scan event tags.
	 */
	public String getInQuantity() {
		return (String)properties.get("inQuantity");
	}
	
	public void setInQuantity(String qty) {
		properties.put("inQuantity", qty);
	}
	
	public String getInWeight() {
		return (String)properties.get("inWeight");
	}
	
	public void setInWeight(String weight) {
		properties.put("inWeight", weight);
	}

	public String getEventName() {
		return "TextEventMsg";
	}
	
	public String getMsgType() {
		return TextEventMsg.MESSAGE_TYPE;
	}
	
	public String toString() {
		String retString;
		if (isResponseSecure()) {
			// Masks a copy of the map, so the stored text is left intact for later reads and only
			// the rendered string shows the placeholder.
			HashMap hm = new HashMap(properties);
			hm.put(TEXT_EVENT_MSG_TEXT_TAG, "DATA_IS_SECURE");
			retString = super.toString(hm);
		}
		else {
			retString = super.toString();			
		}
		return retString;
	}
	
	static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
	}

}
