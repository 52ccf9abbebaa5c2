package com.ibm.retail.mobile.device.msg;

import java.util.List;

/**
 * Audit Response Payload
 */
public interface AuditResponsePayload extends AuditResponse {
	 final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";

	 /**
	  * Tag names for the XML form of this payload. Renaming one changes the message text that
	  * getMessageAsStringBuffer builds.
	  */
	 String PAYLOAD_HEADER_TAG = "auditResponsePayload";
	 String CUSTOMER_ID_TAG = "customerId";

	 String DEVICE_ID_TAG = "deviceId";

	 String TYPE_TAG = "typeOfAudit";
	 String NUM_FAILED_ITEMS_ALLOWED_TAG = "numFailedItemsAllowed";
	 String MAX_NUM_ITEMS_FOR_VISUAL_AUDIT_TAG = "maxNumItemsForVisualAudit";
	 String NUM_ITEMS_TO_SCAN_TAG = "numItemsToScan";
	 /**
	  * The list element and the per-item element use different names: requiredAuditItems and
	  * requiredAuditItem.
	  */
	 String REQUIRED_ITEMS_TO_SCAN_TAG = "requiredAuditItems";
	 String REQUIRED_ITEM_TAG = "requiredAuditItem";
	 /**
	  * @return the customer id
	  */
	 public String getCustomerId();

	 /**
		 * @param customerId the customerId to set
		 */
		public void setCustomerId(String customerId);

	 /**
	  * @return the device id
	  */
	 public String getDeviceId();

	 /**
	  * @param deviceId the device id to set
	  */
	 public void setDeviceId(String deviceId);

	 /**
		 * @param type the type to set
		 */
		public void setType(Integer type);

		/**
		 * @param numFailedItems the numFailedItems to set
		 */
		public void setNumFailedItemsAllowed(Integer numFailedItems);


		/**
		 * @param numItemsToScan the numItemsToScan to set
		 */
		public void setNumItemsToScan(Integer numItemsToScan);

		/**
		 * @param maxNumItemsToScan the maxNumItemsToScan to set
		 */
		public void setMaxNumItemsForVisualAudit(Integer maxNumItemsToScan);

		/**
		 * @param requiredAuditItems the requiredAuditItems to set
		 */
		public void setRequiredAuditItems(List requiredAuditItems);

	 /**
	  * Gets the message as a XML string buffer
	  */
	 public StringBuffer getMessageAsStringBuffer();
	 /**
	  * Get the header key for this payload, if it has one
	  */
	 public String getPayloadHeaderKey();
}
