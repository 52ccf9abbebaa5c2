package com.ibm.retail.mobile.device.msg;

import java.util.List;

/**
 * Audit Response Payload (without the payload header)
 */
public interface AuditResponse {
	
	 final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";
	
	 /*
	 *  The following values are used for inventory audit response
	 */
	 public static final String NO_AUDIT_REQUIRED_STRING="0";
	 public static final String SPOT_AUDIT_REQUIRED_STRING="1";
	 public static final String FULL_AUDIT_REQUIRED_STRING="2";
	 
	 /**
	  * Parsed from the string codes above, so both forms stay in step: "2" gives 2.
	  */
	 public static final Integer NO_AUDIT_REQUIRED = new Integer(NO_AUDIT_REQUIRED_STRING);
	 public static final Integer SPOT_AUDIT_REQUIRED = new Integer(SPOT_AUDIT_REQUIRED_STRING);
	 public static final Integer FULL_AUDIT_REQUIRED = new Integer(FULL_AUDIT_REQUIRED_STRING);

	 /**
	  * Compare with the constants above using equals; they are distinct objects created by new
	  * Integer.
	  */
	 public Integer getType();
	 
	 /**
	  * @return an integer that represents how many items the customer can fail
	  * before the audit fails.
	  */
	 public Integer getNumFailedItemsAllowed();
	 
	 public Integer getMaxNumItemsForVisualAudit();
	 public Integer getNumItemsToScan();
	 public List getRequiredAuditItems();


}
