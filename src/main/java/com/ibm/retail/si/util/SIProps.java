package com.ibm.retail.si.util;

import com.ibm.retail.mobile.device.util.Log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class implements a simple singleton generic properties reader.
 *
 * If the system property "siprops" is defined then it's value is used as
 * the name of a properties file that is used to resolve key values for {@code #get get}
 * calls made to this class.
 *
 * Once the bundle has been loaded it is kept for later {@code #get get} calls.
 */

public class SIProps  {

	/**Convenience internal pointer to the resource bundle interface being used. */
	protected static ResourceBundle configBundle = null;
	private static final Log log = new Log(SIProps.class);

	static public String get(String keyName)
	{
		String bundleName;
		// The siprops property is read only until a bundle loads. While none is loaded, each call
		// reads the property again and retries the load.
		if (configBundle == null) {
			bundleName = System.getProperty("siprops");

			if(log.isDebugEnabled()) {
			 	log.debug("SIProps - system property for siprops=" + bundleName);
			}

			/* avoid logging null, makes safer */ 
			if (bundleName != null) {
			    try {
				    configBundle = ResourceBundle.getBundle(bundleName);
				    log.info( "Using properties file: " + bundleName + ".properties for SIProps");
                } catch (Exception e) {
                    log.error( "Error: Unable to load SIProps file [" + bundleName + "] - Check command line parameters " + e );                
                }
			}
		}

		// Returns null when no bundle is loaded or the key is missing; MissingResourceException
		// never reaches the caller.
		String rts = null;
		try {
			if (configBundle != null) {
				rts = configBundle.getString(keyName);
			}
		} catch (MissingResourceException ouch) {
			rts = null;
		}
		return rts;
	}
	
	static String copyright() { return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; }
}
