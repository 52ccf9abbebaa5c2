/*
 * Wraps a location message whose fields live in the inherited property map: a location id under
 * one key and an event type under another. The event type is stored as the enum's toString text,
 * so setEventType and getEventType round-trip only through that text.
 */
package com.ibm.retail.mobile.device.msg;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;

/**
 * Messages of this class represent NRSC location messages.
 */
public class NRSCLocationMsgImpl extends MobileMsgImpl implements NRSCLocationMsg {

	private static final String TAG = "NRSCLocationMsgImpl";

	public NRSCLocationMsgImpl() {
	}

	public NRSCLocationMsgImpl(HashMap properties) {
		super(properties);
	}

	@Override
	public String getLocationId() {
		return (String)properties.get("nrscLocationId");
	}

	@Override
	public void setLocationId(@NonNull String locId) {
		properties.put("nrscLocationId", locId);
	}

	@Override
	public EventType getEventType() {
		// Compares the stored text with each constant's toString in turn. An unknown value is
		// logged and yields null, and so does a missing key.
		Object o = properties.get("nrscLocationEventType");
		if (o != null) {
			String name = o.toString();
			for (EventType type : EventType.values()) {
				if (type.toString().equals(name)) {
					return type;
				}
			}
			Log.e(TAG, "Property value does not represent an event type: '" + name + "'");
		}
		return null;
	}

	@Override
	public void setEventType(@NonNull EventType eType) {
		properties.put("nrscLocationEventType", eType.toString());
	}

	@Override
	public String toString() {
		return getMessageXMLClose(getMessageXMLStart());
	}

	static String copyright() {
		return "\n\nLICENSED MATERIALS - PROPERTY OF Sample Vendor Corp. (SVC)\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with SVC.\n\n";
	}

	public String getEventName() {
		return "NRSCLocationMsg";
	}
	
	public String getMsgType() {
		return "NRSCLocationMsg";
	}
}
