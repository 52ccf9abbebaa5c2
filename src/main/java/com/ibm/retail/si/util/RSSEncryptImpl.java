package com.ibm.retail.si.util;

import com.ibm.retail.mobile.device.util.Log;

import java.util.Hashtable;

/**
 * This is the standard encryption utility for the RSS package.  This class can be used
 * to standardize encryption across the RSS package for consistent encryption use and data
 * across the base model.
 */

public class RSSEncryptImpl implements RSSEncrypt, RSSSecurityInt
{


	/** Memory for the singleton. */
	public static RSSEncryptImpl rei = null;

	
	private static final boolean DEBUGTRACE = false;
	private static final Log log = new Log(RSSEncryptImpl.class);
	
	private hexUtils hexutil = new hexUtils();
	private final Hashtable keyCrypto = new Hashtable();
	private boolean hasKeys = false;
	/**
	 * The constructor replaces this with the stock encryptor's identifier.
	 */
	private String defaultKey = "99";

	/**
	 * Standard accessor method that returns the registered service implementation singleton.
	 * @return singleton of this class per the interface.
	 */
	public static synchronized RSSEncryptImpl getInstance()
	{
		// Lazily creates the shared instance, and the method is synchronized, so concurrent first
		// calls create only one. The public constructor still allows separate instances, each with
		// its own registry.
		if (rei == null) {
			rei = new RSSEncryptImpl();
		}
		return rei;
	}

	/** Local constructor */
	public RSSEncryptImpl()
	{
		final RSSEncrypt stockEncrypt;
		stockEncrypt = new RSSStockEncrypt();
		// Registering here means every instance starts with one scheme, with hasKeys true and the
		// default key registered.
		registerEncryptor(stockEncrypt);
		// Set the first one up here to be default.
		defaultKey = stockEncrypt.getIdentifier();
	}

	/**
	 * Sets the identifier that identifies which Encryption scheme to use.
	 * Note this identifier is not implementation specific, it is only the identifier
	 * that encryptors are registered under.
	 *
	 * @param encryptKey correct identifier of the encrypt scheme you wish to use as default.
	 */
	public void setIdentifier(String encryptKey)
	{
		// A null key is ignored silently. An unregistered key keeps the current default and logs a
		// warning.
		if (encryptKey != null) {
			if (isRegisteredKey(encryptKey)) {
				defaultKey = encryptKey;
				log.info("Default encrypt key has been changed to: " + defaultKey);
			} else {
			    log.warn("Requested key: " + encryptKey + " is not registered, cannot make default");
			}
		}
	}

	/**
	 * Gets the identifier of the default encryption scheme.
	 * @return identifier of the default encrypt scheme
	 */
	public String getIdentifier()
	{
		return defaultKey;
	}

	/**
	 * Encodes a cleartext string into encrypted text.
	 *
	 * Handles encrypting to the proper keys based on previous registration.  Uses the default key.
	 *
	 * @param securedText the text you wish to encrypt
	 * @return encrypted value based on the current default key registered with this class.
	 */
	public String encode(String securedText)
	{
		return encode(securedText, defaultKey);
	}

	/**
	 * Encodes a cleartext string into encrypted text.
	 * Handles encrypting to the proper keys based on previous registration.
	 * @param securedText the text you wish to encrypt
	 * @param encryptKey the desired encryption scheme wished to used to encrypt the text.
	 * @return encrypted value based on the current default key registered with this class.
	 * @throws IllegalArgumentException is thrown if encode key has not been registered
	 */
	public String encode(String securedText, String encryptKey) throws IllegalArgumentException
	{
		String securedOut = securedText;
		final String ERROR = "Supplied key: " + encryptKey + " not configured in Encryptor list";

		// A null text returns null even when no scheme is registered, without the exception below.
		if (securedText == null) {
			return securedText;
		}

		// Unlike decode, an unknown key or an empty registry is an error here. The result is
		// IllegalArgumentException rather than the text returned unchanged.
		if (hasKeys) {
			RSSEncrypt caps = (RSSEncrypt)keyCrypto.get(encryptKey);
			if (caps != null) {
				securedOut = caps.encode(securedText);
				return securedOut;
			}
		}
		throw new IllegalArgumentException(ERROR);
	}

	/**
	 * This method is used to register a new encryption scheme.  This can be used to replace
	 * any existing implementation.
	 *
	 * @param securityObject a newly configured encryption scheme.
	 * @return a boolean that indicates the success of the operation
	 */
	public boolean registerEncryptor(RSSEncrypt securityObject)
	{
		boolean operationSuccessful;
		operationSuccessful = false;
		// Registering under an identifier that is already present replaces that scheme, so each
		// identifier has one entry. A null identifier makes Hashtable throw, and the catch turns
		// that into false.
		synchronized (keyCrypto)
		{
			if (securityObject != null) {
	
				try {
					String encryptKey = securityObject.getIdentifier();
					// Now see if this identifier exists, if so then replace one already there.
					if (keyCrypto.containsKey(encryptKey)) {
						RSSEncrypt caps = (RSSEncrypt)keyCrypto.remove(encryptKey);
						log.info("Replacing current Encrypt key: " + caps.getIdentifier() + " - " + caps.getEncryptorName());
					}
					keyCrypto.put(encryptKey, securityObject);
					log.info("Encrypt key added to list: " + encryptKey + " - " + securityObject.getEncryptorName());
					operationSuccessful = true;
					hasKeys = true;
				}

				catch (Exception fatal)
				{
					// you really shouldn't reach here but just in case we set flag to false.
					operationSuccessful = false;
				}
			}
		}
		return operationSuccessful;
	}

	/**
	 * This methods deregisters a key from encryptor, if present.
	 * @param encryptKey encryption identifier of an encrypt scheme 
	 * @return true if operation is successful, false otherwise 
	 */
	public boolean deregisterEncryptor(String encryptKey)
	{
		synchronized (keyCrypto)
		{
			if (keyCrypto.containsKey(encryptKey)) {
				RSSEncrypt caps = (RSSEncrypt)keyCrypto.remove(encryptKey);
				log.info("Deregistering Encrypt key: " + caps.getIdentifier() + " - " + caps.getEncryptorName());
				// hasKeys follows whether the table is empty. Removing the default scheme does not
				// change defaultKey, so encode(String) throws until setIdentifier picks a
				// registered one.
				hasKeys = keyCrypto.isEmpty() ? false : true;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * This method deregisters all encryption keys.  It should only be used to 
	 * remove all keys.  Possibly only during a system shutdown as decryption of 
	 * secured data may not be possible after usage.
	 *
	 * @return a boolean that indicates the success of the operation
	 */
	public boolean deregisterAll()
	{

		synchronized (keyCrypto)
		{
			keyCrypto.clear();
		}
		hasKeys =false;
		log.info("All registered keys have been cleared");
		return true;
	}

	/**
	 * Returns the cleartext value of encrypted text string.
	 * Uses the first 2 digits as the lookup key for decoders.
	 *
	 * @param securedText the encrypted text for decryption
	 * @return the encrypted value decrypted in reference to the key.
	 */
	public String decode(String securedText)
	{
		String securedOut = securedText;

		if (securedText != null) {
			// The first two characters of the encrypted text select the decoder. Null input, texts
			// shorter than two characters and texts whose prefix matches no registered identifier
			// come back unchanged, with no exception.
			if (securedText.length() >= 2) {

				if (hasKeys) {
					final String encryptKey = securedText.substring(0,2);
					RSSEncrypt caps = (RSSEncrypt)keyCrypto.get(encryptKey);
					if (caps != null) {
						securedOut = caps.decode(securedText);
					}
				}
			}
		}
		return securedOut;
	}

	/**
	 * Get the number of registered encryption keys.
	 *
	 * Note this method does not lock the keyCrypto Hashtable to do the query.
	 * @return number of encryption keys registered.
	 */
	public int getNumberOfRegisteredKeys()
	{
		return keyCrypto.size();
	}

	/**
	 * Checks if a particular key is registered.
	 * Note this method does not lock the keyCrypto Hashtable to do the query.
	 *
	 * @param encryptKey This is the key for the encryption identifier.
	 * @return true if key is registered, false otherwise.
	 */
	public boolean isRegisteredKey(String encryptKey)
	{
		return keyCrypto.containsKey(encryptKey);
	}

	/**
	 * Checks if a particular Encryptor is registered.
	 * @param encryptor securityObject
	 * @return true if key is registered, else false.
	 * @throws NullPointerException is thrown if input is a {@code null}
	 */
	public boolean isRegisteredKey(RSSEncrypt encryptor) throws NullPointerException
	{
		if (null==encryptor) {
			throw new NullPointerException("RSSEncrypt object cannot be null");
		}
		// Matches by identifier only, so a different object registered under the same identifier
		// also counts as registered.
		return (isRegisteredKey(encryptor.getIdentifier()));
	}
	
	/**
	 * Get the name of the encryptor that is assigned to the default slot.
	 * @return Name of the EncryptorName
	 */
	public String getEncryptorName()
	{
		String name="No key is registered";
		if (isRegisteredKey(defaultKey)) {
			RSSEncrypt caps = (RSSEncrypt)keyCrypto.get(defaultKey);
			if (caps != null) {
				name = caps.getEncryptorName();
			}
		}
		return name;
	}
	
	static String copyright() { return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; }
}
