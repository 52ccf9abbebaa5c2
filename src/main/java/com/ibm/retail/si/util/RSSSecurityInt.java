package com.ibm.retail.si.util;

/**
 * A registry of RSSEncrypt schemes keyed by their two-character identifiers, with one default
 * identifier. encode(text) uses the default, and encode(text, key) throws IllegalArgumentException
 * when the key is not registered. decode chooses the scheme from the first two characters of the
 * text. Registering under an existing identifier replaces that scheme, and deregistering the last
 * one leaves encode unable to work until a scheme is registered again.
 */
public interface RSSSecurityInt
{
	/**
	 * Encrypt string based on internal security requirements.
	 * @param text presumed plain text to encode
	 * @return encrypted text as per the security overlay
	 */
	public String encode(String text);

	/**
	 * Decrypt string based on internal security requirements.
	 * @param text presumed encrypted text to decode
	 * @return plain text from security overlay
	 */
	public String decode(String text);

	/**
	 * Encrypt string based on internal security requirement.
	 * @param text plain text for operation
	 * @param key to get to proper encryption scheme
	 * @return encrypted text as per security scheme for the key specified
	 */
	public String encode(String text, String key) throws  IllegalArgumentException ;
	
	/**
	 * Gets the 2 character/digit identifier of this encryption.
	 * This key will be thought of as the common index for encrypt
	 * implementation.
	 * @return 2 character/digit identifier of the encrypt scheme
	 */
	public String getIdentifier();

	/**
	 * Sets the identifier that identifies which Encryption scheme to use.
	 * Note this identifier is not implementation specific, it is only the identifier
	 * that encryptors are registered under.
	 *
	 * @param encryptKey correct identifier of the encrypt scheme you wish to use as default.
	 */
	public void setIdentifier(String encryptKey);

	/**
	 * This method is used to register a new encryption scheme.  This can be used to replace
	 * an existing RSSEncrypt implementation by registering a new instance with the same default
	 * key.
	 *
	 * @param securityObject a newly configured encryption scheme.
	 * @return a boolean that indicates the success of the operation
	 */
	public boolean registerEncryptor(RSSEncrypt securityObject);

	/**
	 * This method deregisters a particular encryptor.
	 *
	 * @param encryptKey This is the key for the encryption scheme.
	 * @return a status boolean that indicates the success of the deregistration operation
	 */
	public boolean deregisterEncryptor(String encryptKey);

	/**
	 * This method deregisters all encryption keys.  It should only be used to
	 * remove all keys.  Possibly only during a system shutdown as decryption of
	 * secured data may not be possible after usage.
	 *
	 * @return a boolean that indicates the success of the operation
	 */
	public boolean deregisterAll();

	/**
	 * Get the number of registered encryption keys.
	 *
	 * @return number of encryption keys registered.
	 */
	public int getNumberOfRegisteredKeys();

	/**
	 * Checks if a particular key is registered.
	 *
	 * @param encryptKey This is the key for the encryption scheme.
	 * @return boolean that indicates if encryption key is registered
	 */
	public boolean isRegisteredKey(String encryptKey);

	/**
	 * Checks if a particular encryptScheme is registered.
	 *
	 * @param encrypt implementation of encryption scheme
	 * @return boolean that indicates if encryption key is registered
	 * @throws NullPointerException if input is {@code null}.
	 */
	public boolean isRegisteredKey(RSSEncrypt encrypt) throws NullPointerException;
}
