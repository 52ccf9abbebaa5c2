/*
 * Defines the contract for a mobile device message, along with the shared constants used to frame
 * and tag such messages. Implementations hold a device-control payload and an audit response
 * payload, each with a setter. They also hold lists of configuration, notification and display
 * payloads, which are filled by add methods. Header values such as device ID, session, sequence,
 * status, role and language are set and read through accessors, and a generic name/value property
 * pair covers other fields. The message is serialized either as bytes or in two XML steps: the
 * StringBuffer returned by getMessageXMLStart has the type that getMessageXMLClose takes.
 */
package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;
import java.util.List;

public interface MobileMsg {

	public static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";

	// tcpip header definations
	public static final String MOBILE_MSG_TCPIP_HEADER_ID = "#MOB";
	/**
	 * The value 11 equals the sum of the four-character header id, the three-character version and
	 * MOBILE_MSG_LENGTH_SIZE (4 + 3 + 4).
	 */
	public static final int MOBILE_MSG_TCPIP_HEADER_LENGTH = 11;
	public static final String MOBILE_MSG_TCPIP_HEADER_VERSION = "001";

	// message defination
	public static final int MOBILE_MSG_LENGTH_SIZE = 4;
	/**
	 * The tag names below are plain strings, so callers that read or write these fields must match
	 * them exactly, including case.
	 */
	public static final String MOBILE_HEADER_TAG = "mobileMessage";

	// response defination
	public static final String MOBILE_MSG_DEVICE_ID_TAG = "deviceID";
	public static final String MOBILE_MSG_STATUS_TAG = "status";
	/**
	 * Tag name for the flag that isResponseSecure and setResponseSecure expose.
	 */
	public static final String MOBILE_MSG_RESPONSE_SECURE = "inputResponseSecure";
	public static final String MOBILE_MSG_VENDOR_ID_TAG = "vendorID";
	public static final String MOBILE_MSG_PLATFORM_TAG = "devicePlatform";
	public static final String MOBILE_MSG_VERSION_TAG = "version";
	public static final String MOBILE_MSG_LANGUAGE_CODE = "language";
	public static final String MOBILE_MSG_ROLE_TAG = "role";
	public static final String MOBILE_MSG_SUB_ROLE_TAG = "subRole";

	public static final String MOBILE_MSG_SEQUENCE_TAG = "sequence";
	public static final String MOBILE_MSG_POSBC_SESSION_ID = "sessionID";
	/**
	 * Tag name for the flag behind isRocmInTransaction and setRocmInTransaction.
	 */
	public static final String ROCM_DEVICE_IN_TRANS = "rocmInTransaction";

	/**
	 * A fixed marker string, unlike the tag names around it.
	 */
	public static final String SECURE_DATA = "DATA_IS_SECURE";

	public static final String MOBILE_MSG_MESSAGE_TYPE_TAG = "msgType";
	public static final String MOBILE_MSG_FRAME_TYPE_TAG = "frameType";
	/**
	 * Frame types are numeric codes kept as strings, so they are compared as text, not as numbers.
	 * A message built with FRAME_TYPE_REQUEST carries "20" under the frameType tag.
	 */
	public static final String FRAME_TYPE_MESSAGE = "10";
	public static final String FRAME_TYPE_REQUEST = "20";
	public static final String FRAME_TYPE_RESPONSE = "30";

	// valid sub role id's
	public static final String SUB_ROLE_SOCM = "SOCM";
	/**
	 * Accepted values for the subRole tag, which setSubRole and getSubRole carry.
	 */
	public static final String SUB_ROLE_ROCM = "ROCM";
	public static final String SUB_ROLE_LB = "LB";

	// valid role ID patterns
	public static final String ROLE_ID_CUSTOMER_DEVICE = "Customer";
	/**
	 * Customer and Associate are textual role values, while ISC devices use the numeric-looking
	 * string "2". Code that checks roles therefore cannot treat every role as a word.
	 */
	public static final String ROLE_ID_ASSOCIATE_DEVICE = "Associate";
	// role ID for ISC devices
	public static final String ROLE_ID_ISC_DEVICE = "2";

	// Supported device platform id.
	public static final String DEVICE_PLATFORM_ID_APPLE = "iOS";
	public static final String DEVICE_PLATFORM_ID_ANDROID = "Android";
	public static final String DEVICE_PLATFORM_ID_Windows = "Windows";
	public static final String DEVICE_PLATFORM_ID_Other = "Other";

	// Supported device vendor id.
	// IBM
	public static final String DEVICE_VENDOR_ID_IBM = "0000";

	// Vendor ID is unique per each device vendor.

	// Samsung
	public static final String DEVICE_VENDOR_ID_Samsung = "04e8";
	// Nvidia
	public static final String DEVICE_VENDOR_ID_Nvidia = "0955";
	// LG
	public static final String DEVICE_VENDOR_ID_LG = "1004";
	// HTC
	public static final String DEVICE_VENDOR_ID_HTC = "0bb4";
	// Dell
	public static final String DEVICE_VENDOR_ID_Dell = "413c";
	// Motorola
	public static final String DEVICE_VENDOR_ID_Motorola = "22b8";
	// Pantech
	public static final String DEVICE_VENDOR_ID_Pantech = "10A9";
	// Acer
	public static final String DEVICE_VENDOR_ID_Acer = "0502";
	// Sony Ericsson
	public static final String DEVICE_VENDOR_ID_Sony_Ericsson = "0fce";
	// Huawei
	public static final String DEVICE_VENDOR_ID_Huawei = "12d1";
	// Foxconn
	public static final String DEVICE_VENDOR_ID_Foxconn = "0489";
	// ZTE
	public static final String DEVICE_VENDOR_ID_ZTE = "19D2";
	// Kyocera
	public static final String DEVICE_VENDOR_ID_Kyocera = "0482";
	// Sharp
	public static final String DEVICE_VENDOR_ID_Sharp = "04dd";
	// Apple
	public static final String DEVICE_VENDOR_ID_Apple = "9998";
	// Google
	public static final String DEVICE_VENDOR_ID_Google = "18d1";
	// Windows Phone
	public static final String DEVICE_VENDOR_ID_Windows = "6666";
	// Asus (Garmin)
	public static final String DEVICE_VENDOR_ID_Garmin_Asus = "091E";
	// Other
	public static final String DEVICE_VENDOR_ID_Other = "9999";

	/**
	 * Both payload lists are raw List types, so callers must cast the elements they read.
	 */
	public abstract List getConfigurationPayloads();

	public abstract DeviceControlPayload getDeviceControlPayload();

	public abstract List getNotificationPayloads();

	/**
	 * Only one device-control payload is held at a time, whereas configuration, notification and
	 * display payloads accumulate through their add methods.
	 */
	public abstract void setDeviceControlPayload(DeviceControlPayload payload);

	public abstract void addConfigurationPayload(ConfigurationPayload payload);

	public abstract void addNotificationPayload(NotificationPayload payload);

	public byte[] getBytes();

	/**
	 * The flag picks whether the buffer header is part of the returned bytes; the no-argument
	 * overload leaves that choice to the implementation.
	 */
	public byte[] getBytes(boolean includeBufferHeader);

	public abstract String getDeviceID();

	public abstract String getDevicePlatformID();

	public abstract String getDeviceVendorID();

	public abstract MobileMsg getResponse();

	public abstract String getSessionID();

	/**
	 * The sequence is exposed both as an int and as a string, and it can be set from either form.
	 */
	public abstract int getSequence();

	public abstract String getSequenceAsString();

	public abstract String getStatus();

	/**
	 * Gives access by name to fields without a dedicated accessor; the tag constants above are the
	 * natural keys.
	 */
	public abstract String getProperty(String name);

	public abstract boolean isResponseSecure();

	public boolean isRocmInTransaction();

	public abstract void setDeviceID(String id);

	public abstract void setDevicePlatformID(String id);

	public abstract void setDeviceVendorID(String id);

	/**
	 * The boolean sets what isResponseSecure later returns.
	 */
	public abstract void setResponseSecure(boolean isListValue);

	public void setRocmInTransaction(boolean value);

	public abstract void setSessionID(String id);

	public abstract void setSequence(int seq);

	public abstract void setSequence(String seq);

	public abstract void setStatus(String status);

	public abstract void setProperty(String name, String value);

	public abstract String getFrameType();

	public abstract void setFrameType(String frameType);

	public abstract String getLanguageCode();

	/**
	 * Takes the buffer begun by getMessageXMLStart and returns the finished text as a String.
	 */
	public abstract String getMessageXMLClose(StringBuffer buffer);

	public abstract StringBuffer getMessageXMLStart();

	public abstract void setLanguageCode(String lngCode);

	public abstract String toString();

	public abstract String getMsgType();

	public abstract String getEventName();

	public abstract AuditResponsePayload getAuditResponsePayload();

	public abstract void setAuditResponsePayload(
			AuditResponsePayload auditResponsePayload);

	public abstract List getDisplayPayloads();

	public abstract void addDisplayPayload(DisplayPayload displayPayload);

	/**
	 * Accepts a raw HashMap, so its key and value types are not checked at compile time.
	 */
	public abstract void generateDisplayInformation(HashMap displayInformation);

	public abstract String getVersion();

	public abstract String getRole();

	public abstract void setRole(String role);

	public abstract String getSubRole();

	/**
	 * Values are expected to be one of the SUB_ROLE constants, though the String parameter does
	 * not enforce it.
	 */
	public abstract void setSubRole(String subRole);

}
