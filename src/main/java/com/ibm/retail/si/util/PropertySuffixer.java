package com.ibm.retail.si.util;

/**
 * Implementing class can made standard format of the Properties file name suffix consistent across
 * the paradigm.
 *
 * @see AEFBundle
 * @see AEFBundleFactory
 */

public interface PropertySuffixer
{
	/**
	 * As an interface field, this string is implicitly public static final and is inherited by
	 * every implementing class.
	 */
	public static final String COPYRIGHT =
		"\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\n" +
		"COPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";

	/**
	 * Returns the suffixes used to look up the properties files.
	 * @return the suffixes
	 */
	public Object[] getSuffixes();

}
