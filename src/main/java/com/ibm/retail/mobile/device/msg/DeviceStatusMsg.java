package com.ibm.retail.mobile.device.msg;

/**
 * Constants and accessors for the device status event. The tag constants are the property keys and
 * values carried in the message.
 */
public interface DeviceStatusMsg extends MobileMsg {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

	/**
	 * Message type code that the implementation returns from getMsgType.
	 */
	public static final String MESSAGE_TYPE = "2";

	public static final String DEVICE_STATUS_EVENT_MSG_VERSION_TAG = "1.0";
	/**
	 * "0" means active and "1" means inactive. Both are stored under the deviceStatus key.
	 */
	public static final String DEVICE_STATUS_EVENT_MSG_DEVICE_ACTIVE_TAG = "0";
	public static final String DEVICE_STATUS_EVENT_MSG_DEVICE_INACTIVE_TAG = "1";
	public static final String DEVICE_STATUS_EVENT_MSG_DEVICE_STATUS_TAG = "deviceStatus";
	/**
	 * Keys for the last item sequence and notification IDs the device received. The values are
	 * kept as strings.
	 */
	public static final String DEVICE_STATUS_EVENT_MSG_LAST_ITEM_SEQUENCE_RECEIVED_TAG = "lastItSeqRecvd";
	public static final String DEVICE_STATUS_EVENT_MSG_LAST_TRANS_NOTIFICATION_ID_RECEIVED_TAG = "lastTransNoteIDRecvd";
	public static final String DEVICE_STATUS_EVENT_MSG_LAST_ITEM_NOTIFICATION_ID_RECEIVED_TAG = "lastItemNoteIDRecvd";
	public static final String DEVICE_STATUS_EVENT_MSG_SERIAL_NUMBER = "serialNumber";
	public static final String DEVICE_STATUS_EVENT_MSG_RETAILER_ID = "retailerId";
	public static final String DEVICE_STATUS_EVENT_MSG_ME_VERSION = "meVersion";
	/**
	 * Must equal the length of the platform prefixes below, because the version accessors split
	 * the stored meVersion at this index.
	 */
	public static final int    DEVICE_STATUS_EVENT_MSG_ME_VERSION_PREFIX_LENGTH = 3; // i.e. and,ios etc..., length of prefix of mobile engine version
	public static final String PAYLOAD_HEADER_TAG = "deviceStatusEventPayload";

	public static final String DEVICE_STATUS_EVENT_MSG_TERMS_VERSION = "termsVersion";
	public static final String DEVICE_STATUS_EVENT_MSG_APP_VERSION = "appVersion";
	/**
	 * Both prefixes are three characters to match the prefix length. A prefix of another length
	 * would be split at the wrong place.
	 */
	public static final String DEVICE_STATUS_EVENT_MSG_VERSION_PREFIX_IOS = "ios";
	public static final String DEVICE_STATUS_EVENT_MSG_VERSION_PREFIX_ANDROID = "and";

	/**
	 * Gets device active
	 * 
	 * @return boolean
	 */
	public boolean isDeviceActive();

	/**
	 * Sets device active
	 * 
	 * @param _deviceActive
	 */
	public void setDeviceActive(boolean _deviceActive);

	/**
	 * Gets device status
	 * 
	 * @return device status
	 */
	public String getDeviceStatus();

	/**
	 * Sets device status
	 * 
	 * @param _deviceStatus
	 */
	public void setDeviceStatus(String _deviceStatus);

	/**
	 * Sets LastItemSequenceReceived
	 * 
	 * @param _lastItSeqRecvd
	 */
	public void setLastItemSequenceReceived(String _lastItSeqRecvd);

	/**
	 * Gets LastItemSequenceReceived
	 * 
	 * @return LastItemSequenceReceived
	 */
	public String getLastItemSequenceReceived();

	/**
	 * Sets LastTransactionNotificationIDReceived
	 * 
	 * @param _lastTransNoteIDRecvd
	 */
	public void setLastTransactionNotificationIDReceived(String _lastTransNoteIDRecvd);

	/**
	 * Gets LastTransactionNotificationIDReceived
	 * 
	 * @return LastTransactionNotificationIDReceived
	 */
	public String getLastTransactionNotificationIDReceived();

	/**
	 * Sets LastItemNotificationIDReceived
	 * 
	 * @param _lastItemNoteIDRecvd
	 */
	public void setLastItemNotificationIDReceived(String _lastItemNoteIDRecvd);

	/**
	 * Gets LastItemNotificationIDReceived
	 * 
	 * @return LastItemNotificationIDReceived
	 */
	public String getLastItemNotificationIDReceived();

	/**
	 * Gets getMobileEngineVersion
	 * 
	 * @return MobileEngineVersion
	 */
	public String getMobileEngineVersion();

	/**
	 * Gets getMobileEngineVersionPrefix
	 * 
	 * @return MobileEngineVersion Prefix
	 */
	public String getMobileEngineVersionPrefix();

	/**
	 * Sets  MobileEngineVersion
	 * 
	 * @param _me_version
	 */
	public void setMeVersion(String _me_version);

	/**
	 * Gets RetailerId
	 * 
	 * @return RetailerId
	 */
	public String getRetailerId();

	/**
	 * Sets RetailerId
	 * 
	 * @param _retailerId
	 */
	public void setRetailerId(String _retailerId);

	/**
	 * Gets getVersionTerms
	 * 
	 * @return getVersionTerms
	 */
	public String getTermsVersion();

	/**
	 * Sets  setVersionTerms
	 * 
	 * @param _terms
	 */
	public void setTermsVersion(String _terms);

	/**
	 * Gets getPhoneAppVersion
	 * 
	 * @return getPhoneAppVersion
	 */
	public String getPhoneAppVersion();

	/**
	 * Sets phoneAppVersion
	 * 
	 * @param _phoneAppVersion
	 */
	public void setPhoneAppVersion(String _phoneAppVersion);

	/*
	 * Gets the serial number
	 * 
	 */
	public String getSerialNumber();

	/*
	 * sets the serial number
	 * 
	 * @param _serial_number
	 */
	public void setSerialNumber(String _serial_number);

}
