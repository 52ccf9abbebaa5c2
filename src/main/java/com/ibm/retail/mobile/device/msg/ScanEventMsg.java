package com.ibm.retail.mobile.device.msg;

/**
 * Messages of this class represent scanned data messages.
 */

public interface ScanEventMsg extends MobileMsg {
	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
	
	/**
	 * The message type for this class of message.
	 */
	static final String MESSAGE_TYPE = "4";

	/**
	 * Stored as "version" only by ScanEventMsgImpl's no-argument constructor.
	 */
	static final String SCAN_EVENT_MSG_VERSION_TAG = "1.0";
	/**
	 * Keys into the message's property map.
	 */
	static final String SCAN_EVENT_MSG_SCAN_SOURCE_TAG = "scanSource"; 
	static final String SCAN_EVENT_MSG_SYMBOLOGY_TAG = "scanSymbology"; 
	static final String SCAN_EVENT_MSG_DATA_TAG = "scanData"; 
	
	static final String SCAN_EVENT_MSG_INPUT_QUANTITY_TAG = "inQuantity"; 
	static final String SCAN_EVENT_MSG_INPUT_WEIGHT_TAG = "inWeight"; 

	static final String PAYLOAD_HEADER_TAG = "scanEventPayload";

	// Symbology codes
	static public final String UNKNOWN = "0";
	/**
	 * Codes are compared with equals, e.g. getScannedData checks RSS_14, so "014" would not match
	 * "14". Each value must stay unique.
	 */
	static public final String UPC_A = "1";
	static public final String UPC_E = "2";
	static public final String UPC_D1 = "3";
	static public final String UPC_D2 = "4";
	static public final String UPC_D3 = "5";
	static public final String UPC_D4 = "6";
	static public final String UPC_D5 = "7";
	static public final String EAN_8 = "8";
	static public final String EAN_13 = "9";
	static public final String I_2_OF_5 = "10";
	static public final String CODE_39 = "11";
	static public final String CODE_128 = "12";
	static public final String PDF417 = "13";
	static public final String RSS_14 = "14";
	static public final String EAN_128 = "15";
	static public final String QR_BARCODE = "16";
	static public final String STANDARD_2_OF_5 = "17";
	static public final String CODABAR = "18";
	static public final String CODE_93 = "19";

	/**
	 * Numbering continues through 29. New codes need values not used above.
	 */
	static public final String UPC_A_S = "20";
	static public final String UPC_E_S = "21";
	static public final String EAN_8_S = "22";
	static public final String EAN_13_S = "23";
	
	static public final String OCR_A = "24";
	static public final String OCR_B = "25";
	static public final String MAXICODE = "26";
	static public final String MSI_PLESSEY = "27";
	static public final String UK_PLESSEY = "28";
	static public final String RSS_EXPAN = "29";

	
	
	/**
	 * Return the source of the scanData, ie, what type of scanner used.
	 * @return The source of the scan data.
	 */
	String getScanSource();
	
	/**
	 * Set the source of the scanData, ie, what type of scanner was used.
	 */
	void setScanSource(String source);

	
	/**
	 * Return the symbology of the scanned data
	 * @return The symbology of the scanned data.
	 */
	String getScannedSymbology();
	
	/**
	 * Set the symbology of the scanned data.
	 */
	void setScannedSymbology(String symbology);

	
	/**
	 * Return the data scanned.
	 * @return The scanned data.
	 */
	String getScannedData();
	
	/**
	 * Set the scanned data.
	 */
	void setScannedData(String data);
	
	/**
	 * Get the input quantity for this item.
	 * @return The entered quantity.
	 */
	public String getInQuantity();
	
	/**
	 * Set the input quantity for this item.
	 * @param qty The entered quantity.
	 */
	public void setInQuantity(String qty);

	/**
	 * Get the input weight for this item.
	 * @return The entered weight.
	 */
	public String getInWeight();
	
	/**
	 * Set the input weight for this item.
	 * @param weight The entered weight.
	 */
	public void setInWeight(String weight);
}
