package com.ibm.retail.si.util;

/**
 * Encrypt interface for RSS package.
 */

public interface RSSEncrypt
{
	/**
	 * RSSEncryptImpl stores implementations by getIdentifier() and its decode picks one by the
	 * first two characters of the encoded text. A scheme's output must therefore begin with its
	 * own identifier to be decoded through the registry.
	 */
	public static final String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\n" +
	"COPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\n"+
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";

	/**
	 * Encrypt string based on internal security requirements.
	 * @param value text presumed plain text to encode
	 * @return encrypted text as per the security overlay
	 */
	public String encode(String value);
	
	/**
	 * Decrypt string based on internal requirements.
	 * @param value encrypted text to decode
	 * @return plain text of the incoming stream
	 */
	public String decode(String value);
	
	/**
	 * Gets the 2 character/digit identifier of this encryption.
	 * This key will be thought of as the common index for encrypt
	 * implementation.
	 * @return 2 character/digit identifier of the encrypt scheme
	 */
	public String getIdentifier();
	
	/**
	 * This method is to aid in identification and collection of Encryption classes.
	 * No other real future behaviour should be associated with this.
	 * @return name of the encryption class
	 */
	public String getEncryptorName();
}
