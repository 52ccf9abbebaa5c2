package com.ibm.retail.mobile.device.factory;

import com.ibm.retail.mobile.device.DeviceException;

/**
 *
 * Interface for factories
 */
public interface Factory
{
	final static String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";

	/**
	 * creates an object
	 * @param object key in properties bundle mapping to class name
	 * @exception DeviceException Failure on lookup
	 */
	Object createObject(String object) throws DeviceException;

	/**
	 * creates an object
	 * @param object key in properties bundle mapping to class name
	 * @param parms initialization parms to passed to ctor
	 * @exception DeviceException Failure on lookup
	 */
	Object createObject(String object, Object[] parms) throws DeviceException;

	/**
	 * returns the bundle name
	 */
	String getBundleName();

}
