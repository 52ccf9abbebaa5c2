package com.ibm.retail.mobile.device.msg;

import android.util.Log;

import com.ibm.retail.si.util.AEFBundle;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates the device status of a remote mobile device.
 */
public class DeviceStatusMsgImpl extends MobileMsgImpl implements DeviceStatusMsg {
	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";

	// Logging
	private static final String TAG = "NRSCDeviceStatusMsgImpl";
	private static final boolean DEBUG = false;
	/**
	 * Prefixes of the mobileserver resource bundle properties that are sent,
	 * along with their values, in a <i>Device Status Event</i>.
	 */
	private static final String[] sPrefixedPropertiesToBeSentInStatusEvent = {
			// Add new prefixes to the end of this array!
			"func.", // e.g. func.savediteminc
			"mobile.engine.version.and." // e.g. mobile.engine.version.and.900.0
			};
	/**
	 * Map containing final list of prefixed properties to be send in a <i>Device
	 * Status Event</i> from a phone to a server. The list is only populated at
	 * class load time.
	 */
	private static final Map<String, String> sPrefixedProperties = new HashMap<String, String>();
	static {
		// Runs once at class load. An exception is logged and leaves the map with only the entries
		// added before it, so later messages carry only those.
		try {
			// Load mobile server bundle
			AEFBundle mobileServerBundle = new AEFBundle("mobileserver", null);
			// Find properties matching the specified prefixes and add them to
			// the list
			Enumeration keys = mobileServerBundle.getKeys();
			// Each key is checked against every prefix. A key matching two prefixes is put twice
			// with the same value, which leaves one entry.
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				for (String prefix : sPrefixedPropertiesToBeSentInStatusEvent) {
					if (key.startsWith(prefix)) {
						String value = mobileServerBundle.getConfigString(key, null);
						// Keys whose value comes back null are skipped, so the map never holds
						// null values.
						if (value != null) {
							sPrefixedProperties.put(key, value);
						} // else, it is empty and may as well not be used
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't load prefixed properties", e);
		}
	}

	/**
	 * Constructor
	 */
	public DeviceStatusMsgImpl() {
		super();
		// Every new outgoing status message gets version "1.0" plus a copy of all prefixed bundle
		// properties. The shared static map itself is only read here.
		properties.put("version", DEVICE_STATUS_EVENT_MSG_VERSION_TAG);
		// Add any prefixed properties e.g. func., mobile.engine.version, that
		// were originally loaded from the mobileserver resource bundle
		for (Map.Entry<String, String> prop : sPrefixedProperties.entrySet()) {
			properties.put(prop.getKey(), prop.getValue());
		}
	}

	/**
	 * Constructor
	 * 
	 * @param p
	 */
	public DeviceStatusMsgImpl(HashMap p) {
		// Unlike the no-argument constructor, this adds no version or bundle properties itself.
		super(p);
	}

	/**
	 * Gets device active
	 * 
	 * @return boolean
	 */
	public boolean isDeviceActive() {
		// A status must be set first. With no deviceStatus entry the equals call throws
		// NullPointerException. Any value other than "0", including "1", reads as inactive.
		return ((String) properties.get(DEVICE_STATUS_EVENT_MSG_DEVICE_STATUS_TAG))
				.equals(DEVICE_STATUS_EVENT_MSG_DEVICE_ACTIVE_TAG);
	}

	/**
	 * Sets device active
	 * 
	 * @param _deviceActive
	 */
	public void setDeviceActive(boolean _deviceActive) {
		// True stores "0" and false stores "1", matching the tag constants.
		if (_deviceActive == true) {
			properties.put(DEVICE_STATUS_EVENT_MSG_DEVICE_STATUS_TAG,
					DEVICE_STATUS_EVENT_MSG_DEVICE_ACTIVE_TAG);
		} else {
			properties.put(DEVICE_STATUS_EVENT_MSG_DEVICE_STATUS_TAG,
					DEVICE_STATUS_EVENT_MSG_DEVICE_INACTIVE_TAG);
		}
	}

	/**
	 * Gets device status
	 * 
	 * @return device status
	 */
	public String getDeviceStatus() {
		return (String) properties.get(DEVICE_STATUS_EVENT_MSG_DEVICE_STATUS_TAG);
	}

	/**
	 * Sets device status
	 * 
	 * @param _deviceStatus
	 */
	public void setDeviceStatus(String _deviceStatus) {
		// Stores the value as given with no check. Values other than "0" and "1" are accepted and
		// read back as inactive by isDeviceActive.
		properties.put(DEVICE_STATUS_EVENT_MSG_DEVICE_STATUS_TAG,
				_deviceStatus);
	}

	/**
	 * Sets LastItemSequenceReceived
	 * 
	 * @param _lastItSeqRecvd
	 */
	public void setLastItemSequenceReceived(String _lastItSeqRecvd) {
		properties.put(
				DEVICE_STATUS_EVENT_MSG_LAST_ITEM_SEQUENCE_RECEIVED_TAG,
				_lastItSeqRecvd);
	}

	/**
	 * Gets LastItemSequenceReceived
	 * 
	 * @return LastItemSequenceReceived
	 */
	public String getLastItemSequenceReceived() {
		return (String) properties
				.get(DEVICE_STATUS_EVENT_MSG_LAST_ITEM_SEQUENCE_RECEIVED_TAG);
	}

	/**
	 * Sets LastTransactionNotificationIDReceived
	 * 
	 * @param _lastTransNoteIDRecvd
	 */
	public void setLastTransactionNotificationIDReceived(
			String _lastTransNoteIDRecvd) {
		properties
				.put(
						DEVICE_STATUS_EVENT_MSG_LAST_TRANS_NOTIFICATION_ID_RECEIVED_TAG,
						_lastTransNoteIDRecvd);
	}

	/**
	 * Gets LastTransactionNotificationIDReceived
	 * 
	 * @return LastTransactionNotificationIDReceived
	 */
	public String getLastTransactionNotificationIDReceived() {
		return (String) properties
				.get(DEVICE_STATUS_EVENT_MSG_LAST_TRANS_NOTIFICATION_ID_RECEIVED_TAG);
	}

	/**
	 * Sets LastItemNotificationIDReceived
	 * 
	 * @param _lastItemNoteIDRecvd
	 */
	public void setLastItemNotificationIDReceived(
			String _lastItemNoteIDRecvd) {
		properties
				.put(
						DEVICE_STATUS_EVENT_MSG_LAST_ITEM_NOTIFICATION_ID_RECEIVED_TAG,
						_lastItemNoteIDRecvd);
	}

	/**
	 * Gets LastItemNotificationIDReceived
	 * 
	 * @return LastItemNotificationIDReceived
	 */
	public String getLastItemNotificationIDReceived() {
		return (String) properties
				.get(DEVICE_STATUS_EVENT_MSG_LAST_ITEM_NOTIFICATION_ID_RECEIVED_TAG);
	}

	/**
	 * Gets the MobileEngineVersion, stripping off any prefix.
	 * 
	 * @return MobileEngineVersion 
	 */
	public String getMobileEngineVersion() {
		String version = (String) properties.get(DEVICE_STATUS_EVENT_MSG_ME_VERSION);
		// The value must be strictly longer than the prefix so something remains, e.g. "and900.0"
		// gives "900.0". A value of three characters or fewer, or null, is returned unchanged.
		if ( version != null && version.length() > DEVICE_STATUS_EVENT_MSG_ME_VERSION_PREFIX_LENGTH ) {
			return version.substring(DEVICE_STATUS_EVENT_MSG_ME_VERSION_PREFIX_LENGTH);
		}
		return version;
	}

	/**
	 * Gets the MobileEngineVersionPrefix, i.e. The first 3 characters (e.g. and, ios) of the mobile version
	 * indicating the phone platform.
	 * 
	 * @return MobileEngineVersion Prefix
	 */
	public String getMobileEngineVersionPrefix() {
		String version = (String) properties.get(DEVICE_STATUS_EVENT_MSG_ME_VERSION);
		// The value must be at least the prefix length, e.g. "ios" and "ios5.1" both give "ios".
		// Shorter values and null are returned unchanged.
		if ( version != null && version.length() >= DEVICE_STATUS_EVENT_MSG_ME_VERSION_PREFIX_LENGTH ) {
			return version.substring(0, DEVICE_STATUS_EVENT_MSG_ME_VERSION_PREFIX_LENGTH);
		}
		return version;
	}

	/**
	 * Sets  MobileEngineVersion
	 * 
	 * @param _me_version
	 */
	public void setMeVersion(String _me_version) {
		properties.put(DEVICE_STATUS_EVENT_MSG_ME_VERSION,
				_me_version);
	}


	/**
	 * Gets RetailerId
	 * 
	 * @return RetailerId
	 */
	public String getRetailerId() {
		return (String) properties.get(DEVICE_STATUS_EVENT_MSG_RETAILER_ID);
	}

	/**
	 * Sets RetailerId
	 * 
	 * @param _retailerId
	 */
	public void setRetailerId(String _retailerId) {
		properties.put(DEVICE_STATUS_EVENT_MSG_RETAILER_ID,
				_retailerId);
	}

	/**
	 * Gets the Terms version
	 * 
	 * @return getVersionTerms
	 */
	public String getTermsVersion() {
		return (String) properties.get(DEVICE_STATUS_EVENT_MSG_TERMS_VERSION);
	}

	/**
	 * Sets  the Terms version
	 * 
	 * @param _terms
	 */
	public void setTermsVersion(String _terms) {
		properties.put(this.DEVICE_STATUS_EVENT_MSG_TERMS_VERSION,_terms);
	}

	/**
	 * Gets getPhoneAppVersion
	 * 
	 * @return getPhoneAppVersion
	 */
	public String getPhoneAppVersion() {
		return (String) properties.get(this.DEVICE_STATUS_EVENT_MSG_APP_VERSION);
	}

	/**
	 * Sets phoneAppVersion
	 * 
	 * @param _phoneAppVersion
	 */
	public void setPhoneAppVersion(String _phoneAppVersion) {
		properties.put(this.DEVICE_STATUS_EVENT_MSG_APP_VERSION,_phoneAppVersion);
	}
	
	/*
	 * Gets the serial number
	 * 
	 */
	public String getSerialNumber()
	{
		return (String) properties.get(this.DEVICE_STATUS_EVENT_MSG_SERIAL_NUMBER);

	}
	
	
	/*
	 * sets the serial number
	 * 
	 * @param _serial_number
	 */
	public void setSerialNumber(String _serial_number) {
		properties.put(this.DEVICE_STATUS_EVENT_MSG_SERIAL_NUMBER,_serial_number);
	}

	static String copyright() {
		return COPYRIGHT;
	}

	/**
	 * @return the message type
	 */
	public String getMsgType() {
		return MESSAGE_TYPE;
	}

	/**
	 * @return the event name
	 */
	public String getEventName() {
		return "DeviceStatusMsg";
	}
}
