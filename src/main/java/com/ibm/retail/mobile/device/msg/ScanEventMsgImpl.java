package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.ScanProcessorImpl;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.util.Log;
import com.ibm.retail.mobile.device.util.LogMessage;

import java.util.HashMap;

/**
 * Messages of this class represent scanned data messages.
 */
public class ScanEventMsgImpl extends MobileMsgImpl implements ScanEventMsg {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
	
	private static final Log log = new Log(ScanEventMsgImpl.class);

	/**
	 * Cached event name; cleared when the symbology or the scanned data change.
	 */
	protected String eventName;

	/**
	 * Constructs empty instance
	 */
	public ScanEventMsgImpl() {
		properties.put("version", SCAN_EVENT_MSG_VERSION_TAG);
	}

	/**
	 * Constructs from properties
	 * @param props The properties.
	 */
	public ScanEventMsgImpl(HashMap props) {
		// The version is not set here; it comes from the map, if present.
		super(props);
	}

	/**
	 * Return the source of the scanData, ie, what type of scanner used.
	 */
	public String getScanSource() {
		return (String)properties.get(SCAN_EVENT_MSG_SCAN_SOURCE_TAG);
	}
    
	/**
	 * Set the source of the scanData, ie, what type of scanner was used.
	 */
	public void setScanSource(String source) {
		properties.put(SCAN_EVENT_MSG_SCAN_SOURCE_TAG, source);
	}
    
	/**
	 * Return the symbology of the scanned data
	 */
	public String getScannedSymbology() {
		// A missing symbology defaults to UNKNOWN and is written back, so calling this getter adds
		// the key to the map and to later output.
		String symbologyNBR = (String)properties.get(SCAN_EVENT_MSG_SYMBOLOGY_TAG);		
		if (symbologyNBR == null) {
		    symbologyNBR = UNKNOWN;
		    properties.put(SCAN_EVENT_MSG_SYMBOLOGY_TAG,symbologyNBR);
		}
		return symbologyNBR;
	}
	
	/**
	 * Set the symbology of the scanned data.
	 */
	public void setScannedSymbology(String symbology) {
	    
	    properties.put(SCAN_EVENT_MSG_SYMBOLOGY_TAG,symbology);
	    
	    // The cached event name depends on the symbology, so it must be recomputed.
	    eventName = null;
	}
	
	/**
	 * Return the data scanned. For RSS-14 the parentheses are stripped.
	 * @return The scanned data.
	 */
	public String getScannedData() {
		String data = (String)properties.get(SCAN_EVENT_MSG_DATA_TAG);		
		// Only RSS-14 data is altered, e.g. "(01)12345" returns "0112345". The stored value keeps
		// its parentheses.
		if (getScannedSymbology().equals(ScanEventMsg.RSS_14)) {
			StringBuffer buffer = new StringBuffer();
			int dataSize = data.length();
			for (int ptrPosition = 0; ptrPosition < dataSize; ptrPosition++ ) {
				char dataElem = data.charAt(ptrPosition);
				if ((dataElem != '(') && (dataElem != ')')) {
					buffer.append(dataElem);
				}
			}
			data = buffer.toString();
		}
		return data;
	}

	/**
	 * Same as getScannedData.
	 * @return The Scan Data.
	 */
	public String getDataFromScan() {
		return getScannedData();
	}    
    
	/**
	 * Set the scanned data.
	 */
	public void setScannedData(String data) {
		properties.put(SCAN_EVENT_MSG_DATA_TAG, data);
		// The cached event name depends on the data, so it must be recomputed.
		eventName = null;
	}
	
	public String getInQuantity() {
		return (String)properties.get(SCAN_EVENT_MSG_INPUT_QUANTITY_TAG);
	}
	
	public void setInQuantity(String qty) {
		properties.put(SCAN_EVENT_MSG_INPUT_QUANTITY_TAG, qty);
	}
	
	public String getInWeight() {
		return (String)properties.get(SCAN_EVENT_MSG_INPUT_WEIGHT_TAG);
	}
	
	public void setInWeight(String weight) {
		properties.put(SCAN_EVENT_MSG_INPUT_WEIGHT_TAG, weight);
	}
	
	@Override
	public String getEventName() {
		// Cached only on success. After a DeviceException, plain "ScanEventMsg" is returned
		// uncached, so the next call tries again.
		String retEventName = eventName;
		if (retEventName == null) {
			retEventName = "ScanEventMsg";
			try {
				// Passes the raw stored data, not getScannedData, so RSS-14 parentheses reach
				// getLabelCategory.
				retEventName += ("." + ScanProcessorImpl.getInstance().getLabelCategory(getScannedSymbology(), (String)properties.get(SCAN_EVENT_MSG_DATA_TAG)));
				eventName = retEventName;
			} catch (DeviceException e) {				
				log.error(LogMessage.get(getDeviceID(), "Unable to process label."), e);
			}
		}
		return retEventName;
	}
	
	public String getMsgType() {
		return ScanEventMsg.MESSAGE_TYPE;
	}
	
	@Override
	public String toString() {
		String retString;
		// Masks a copy of the map, so the stored scan data is left intact.
		if (isResponseSecure()) {
			HashMap hm = new HashMap(properties);
			hm.put(SCAN_EVENT_MSG_DATA_TAG, "DATA_IS_SECURE");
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
