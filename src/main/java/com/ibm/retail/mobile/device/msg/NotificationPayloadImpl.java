/*
 * Keeps every payload field as a string value in one HashMap keyed by the interface's tags, so the
 * getters and setters are plain map reads and writes. Serialization turns the whole map into XML
 * inside the payload header element. toString shortens the image for display, and
 * getMessageAsStringBuffer always writes it in full. The unique key builds on the master key from
 * the master key strategy and adds item fields when the category is item-based.
 */
package com.ibm.retail.mobile.device.msg;

import com.ibm.retail.mobile.MobileUtilCommon;
import com.ibm.retail.mobile.device.util.Log;

import java.util.HashMap;

/**
 * Notification payload backed by a property map.
 */
public class NotificationPayloadImpl implements NotificationPayload {
	static final String COPYRIGHT ="\n\nLICENSED MATERIALS - PROPERTY OF Sample Vendor Corp. (SVC)\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with SVC.\n\n";

	private static final Log log = new Log(NotificationPayloadImpl.class);

	/**
	 * Holds all payload fields; the copy constructor clones this map, so it must stay a HashMap.
	 */
	protected HashMap properties = new HashMap();

	public NotificationPayloadImpl() {
	}

	/**
	 * putAll copies the entries, so later puts or removes on the caller's map do not reach this
	 * payload; the values themselves are shared.
	 */
	public NotificationPayloadImpl(HashMap properties) {
		this();
		this.properties.putAll(properties);
	}
	
	/**
	 * Copy constructor.
	 * @param payload The payload to copy.
	 */
	public NotificationPayloadImpl(NotificationPayload payload){
		//copy the properties
		this((HashMap)((NotificationPayloadImpl)payload).properties.clone());
		

	}
	
	
	public String getNotificationType(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_TYPE_TAG);
	}
	
	public void setNotificationType(String nType){
		properties.put(NOTIFICATION_PAYLOAD_TYPE_TAG, nType);
	}
	
	public String getContent(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_CONTENT_TAG);
	}
	
	public void setContent(String content){
		properties.put(NOTIFICATION_PAYLOAD_CONTENT_TAG, content);
	}
	
	/**
	 * Writes every property, including the full image, inside the header element.
	 */
	public StringBuffer getMessageAsStringBuffer() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(PAYLOAD_HEADER_TAG).append(">");
		sb.append(MobileUtilCommon.getInstance().buildXMLFromObject(null, properties));
		sb.append("</").append(PAYLOAD_HEADER_TAG).append(">");
		return sb;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(PAYLOAD_HEADER_TAG).append(">");
		
		String image = null;
		// Unless trace logging is on, a present image is swapped for its first 10 characters while
		// the XML is built; a 5000-character image prints as 10 characters, and a 4-character one
		// prints unchanged.
		if (!log.isTraceEnabled() && isImageSet()) {
			image = (String)properties.remove(NOTIFICATION_PAYLOAD_IMAGE_TAG);
			properties.put(NOTIFICATION_PAYLOAD_IMAGE_TAG, image.substring(0, Math.min(10, image.length())));
		}
		
		sb.append(MobileUtilCommon.getInstance().buildXMLFromObject(null, properties));
		sb.append("</").append(PAYLOAD_HEADER_TAG).append(">");
		
		if (image != null) { // Restore the image if it was removed.
			properties.put(NOTIFICATION_PAYLOAD_IMAGE_TAG, image);
		}
		
		return sb.toString();

	}
	
	public String getContentType(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_CONTENT_TYPE_TAG);
	}
	
	public void setContentType(String contentType){
		properties.put(NOTIFICATION_PAYLOAD_CONTENT_TYPE_TAG, contentType);
	}
	
	public String getTitle(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_TITLE_TAG);
	}
	
	public void setTitle(String title){
		properties.put(NOTIFICATION_PAYLOAD_TITLE_TAG, title);
	}
    
	/**
	 * Returns null when the image key is absent.
	 */
	public String getImage(){
		if(isImageSet()){
			return (String)properties.get(NOTIFICATION_PAYLOAD_IMAGE_TAG);
		} 
		
			return null;
	}
	
	public void setImage(String image){
		properties.put(NOTIFICATION_PAYLOAD_IMAGE_TAG, image);
	}

	
	public String getNotificationMsgId(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_MSG_ID_TAG);
	}
	
	public void setNotificationMsgId(String msgId){
		properties.put(NOTIFICATION_PAYLOAD_MSG_ID_TAG, msgId);
	}
	
	public String getCategory(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_CATEGORY_TAG);
	}
	
	public void setCategory(String catetogry){
		properties.put(NOTIFICATION_PAYLOAD_CATEGORY_TAG, catetogry);
	}
	
	
	
	/**
	 * Checks only that the key is present, so an image explicitly set to null still counts as set.
	 */
	public boolean isImageSet(){
		
		return properties.containsKey(NOTIFICATION_PAYLOAD_IMAGE_TAG);
		
	}
	
	public String getNotificationDeviceId(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_DEVICE_ID_TAG);
	}
	
	public void setNotificationDeviceId(String deviceId){
		properties.put(NOTIFICATION_PAYLOAD_DEVICE_ID_TAG, deviceId);
	}
	
	
	
	public String getOrginalItemId(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_ORIGINAL_ITEM_ID_TAG);
	}
	
	public void setOriginalitemId(String orginalitemId){
		properties.put(NOTIFICATION_PAYLOAD_ORIGINAL_ITEM_ID_TAG, orginalitemId);
	}
	
	


	public String getSequenceId(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_SEQUENCE_TAG);
	}

	public void setSequenceId(String sequenceId){
		properties.put(NOTIFICATION_PAYLOAD_SEQUENCE_TAG, sequenceId);
	}

	
	
	
	public String getAssociatedItemId(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_ASSOCIATED_ITEM_ID_TAG);
	}

	public void setAssociateditemId(String associatedItem){
		properties.put(NOTIFICATION_PAYLOAD_ASSOCIATED_ITEM_ID_TAG, associatedItem);
	}
	
	public String getNotificationId(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_NOTIFICATION_ID_TAG);
	}

	public void setNotificationId(String nId){
		properties.put(NOTIFICATION_PAYLOAD_NOTIFICATION_ID_TAG, nId);
	}
	
	/**
	 * Delegates to the master key strategy singleton, which derives the key from this payload.
	 */
	public String getMasterKey() {
		return MasterKeyStrategyImpl.getInstance().getKey(this);
	}
	
	
	public String getGroupingName(){
		return (String)properties.get(NOTIFICATION_PAYLOAD_GROUPING_NAME_TAG);
	}

	public void setGroupingName(String groupingName){
		properties.put(NOTIFICATION_PAYLOAD_GROUPING_NAME_TAG, groupingName);
	}
	
	
	/**
	 * Example: master key "MK", original id "100" and sequence "3" give "MK.100.3".
	 */
	public static final String generateItemNotificationID(String masterKey, String orginalItemId, String sequenceId){
		StringBuffer bufferId = new StringBuffer(masterKey);
		bufferId.append(NOTIFICATION_PAYLOAD_SEPARATOR).append(orginalItemId);
		bufferId.append(NOTIFICATION_PAYLOAD_SEPARATOR).append(sequenceId);
		return bufferId.toString();
	}
	
	
	/**
	 * Example: with category "2" and a master key of "MK", the result is
	 * "MK.<originalId>.<sequenceId>". Any other category, including null, returns the master key
	 * alone.
	 */
	public String getUniqueKey(){
		String masterKey = getMasterKey();
		String category = this.getCategory();
		String uniqueKey = null;
		//if category of notification is Item based
		if(("" + NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE).equals(category)){
			uniqueKey =  NotificationPayloadImpl.generateItemNotificationID(masterKey, this.getOrginalItemId(), this.getSequenceId());	
		} else {
			uniqueKey = masterKey;
		}
		
		return uniqueKey;
	}
	
	static String copyright() {
		return "\n\nLICENSED MATERIALS - PROPERTY OF Sample Vendor Corp. (SVC)\nCOPYRIGHT (C) 1996, 2012 Sample Vendor Corp.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with SVC.\n\n";
	}

	public String getPayloadHeaderKey() {
	    return PAYLOAD_HEADER_TAG;
    }
	
}
