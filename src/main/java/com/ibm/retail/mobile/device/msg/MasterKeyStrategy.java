package com.ibm.retail.mobile.device.msg;

import java.util.HashMap;
import java.util.List;

/**
 * <code>MasterKeyStrategy</code> is responsible for handling
 * interpreting and generating master keys.
 */
public interface MasterKeyStrategy {
	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Sample Checkout Systems Ltd.\n\n";
	
    /**
     * Get the master key for the provided payload.
     */
    public String getKey(final NotificationPayload payload);
    
    /**
     * Return a list of the expected key components.
     */
    public List getKeyComponentKeys();
    
    /**
     * Passed the hashmap to which key component will be added and the object
     * that contains the data to be stored in the hashmap.
     */
    public void putKeyComponents(HashMap map, ButtonPressedEventMsg msg)
        throws Exception;

}
