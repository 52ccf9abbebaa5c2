/*
 * Defines the property keys, code values and accessors of a notification payload. Every field is
 * addressed by a string tag used as a map key. Category and content type codes are small integers,
 * while the accessors exchange them as strings. The header tag names the XML element that encloses
 * the serialized payload. The master and unique keys identify a payload, and item-based payloads
 * get a longer key built from several fields.
 */
package com.ibm.retail.mobile.device.msg;

/**
 * The payload carried by a Notification Msg.
 */
public interface NotificationPayload {
	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.\n\n";
	
	/**
	 * Category codes; the implementation compares the category string with the decimal text of the
	 * item-based code, so "2" selects item-based keys.
	 */
	public static final int NOTIFICATION_CATEGORY_TYPE_ADVERTISEMENT_VALUE = 0x00;
	public static final int NOTIFICATION_CATEGORY_TYPE_TRANSACTION_VALUE = 0x01;
	public static final int NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE = 0x02;
	
	
	/**
	 * Content type codes; setContentType takes a String, so callers pass these as text.
	 */
	public static final int NOTIFICATION_CONTENT_TYPE_CONTENT_ACKNOWLEDGEMENT_VALUE = 0x00;
	public static final int NOTIFICATION_CONTENT_TYPE_CONTENT_YES_NO_OPTION_VALUE = 0x01;
	public static final int NOTIFICATION_CONTENT_TYPE_CONTENT_URL_VALUE = 0x02;

	/**
	 * Each tag below is the key under which the matching accessor reads or writes its value.
	 */
	static final String NOTIFICATION_PAYLOAD_TYPE_TAG = "type";
	static final String NOTIFICATION_PAYLOAD_IMAGE_TAG = "notifImage";   
	static final String NOTIFICATION_PAYLOAD_TITLE_TAG = "title";   
	static final String NOTIFICATION_PAYLOAD_CONTENT_TAG = "content";   
	static final String NOTIFICATION_PAYLOAD_MSG_ID_TAG = "msgId";
	static final String NOTIFICATION_PAYLOAD_CATEGORY_TAG = "category"; 
	static final String NOTIFICATION_PAYLOAD_DEVICE_ID_TAG = "deviceId"; 
	static final String NOTIFICATION_PAYLOAD_ORIGINAL_ITEM_ID_TAG = "originalId"; 
	static final String NOTIFICATION_PAYLOAD_ASSOCIATED_ITEM_ID_TAG = "associatedId"; 
	static final String NOTIFICATION_PAYLOAD_SEQUENCE_TAG = "sequenceId"; 
	static final String NOTIFICATION_PAYLOAD_NOTIFICATION_SERVICE_NAME_TAG = "notificationServiceName";
	static final String NOTIFICATION_PAYLOAD_LIST_TAG = "payloadList";
	static final String NOTIFICATION_PAYLOAD_NOTIFICATION_ID_TAG = "id";
	/**
	 * Joins the master key, original item id and sequence id when an item-based notification id is
	 * generated.
	 */
	static final String NOTIFICATION_PAYLOAD_SEPARATOR = "."; 
	static final String NOTIFICATION_PAYLOAD_CONTENT_TYPE_TAG = "contentType";
	static final String NOTIFICATION_PAYLOAD_GROUPING_NAME_TAG = "groupingName";
	
	//Notification Types
	public static final String NOTIFICATION_TYPE_COUPONE_ENTRY_TAG = "nTypeCouponEntry";
	public static final String NOTIFICATION_TYPE_ITEM_ENTRY_TAG = "nTypeItemEntry";
	public static final String NOTIFICATION_TYPE_WEB_SITE_TAG = "nTypeWebSite";
	public static final String NOTIFICATION_TYPE_DISPLAY_ONLY_TAG = "nTypeDisplayOnly";
	public static final String NOTIFICATION_TYPE_PERSISTENT_NOTIFICATION_TAG = "nTypePersistentNotification";
	public static final String NOTIFICATION_TYPE_REAL_TIME_NOTIFICATION_TAG = "nTypeRealtimeNofication";
	
	/**
	 * Element name that encloses the payload's properties when it is written as XML.
	 */
	static final String PAYLOAD_HEADER_TAG = "notificationPayload";
	
	String getNotificationDeviceId();
	void setNotificationDeviceId(String deviceId);
	
	String getNotificationType();
	void setNotificationType(String notificationType);
	
	String getContent();
	void setContent(String content);
	
	String getTitle();
	void setTitle(String title);
	
	String getImage();
	void setImage(String image);
	
	String getNotificationMsgId();
	void setNotificationMsgId(String msgId);
	
	String getCategory();
	void setCategory(String category);
	
	String getOrginalItemId();
	void setOriginalitemId(String orginalitemId);
	
	String getSequenceId();
	void setSequenceId(String sequenceId);
	
	String getAssociatedItemId();
	void setAssociateditemId(String associatedItem);
	
	String getNotificationId();
	void setNotificationId(String notificationId);
	
	String getGroupingName();
	void setGroupingName(String groupingName);
	
	String getMasterKey();
	
	/**
	 * Returns the master key, or for item-based payloads the master key extended with the original
	 * item id and the sequence id.
	 */
	String getUniqueKey();
	
	StringBuffer getMessageAsStringBuffer();
	
	String getContentType();
	void setContentType(String contentType);
	
	boolean isImageSet();

	String getPayloadHeaderKey();
	
	
}
