package com.ibm.retail.si.util;

import com.ibm.retail.mobile.device.util.Log;

import java.util.HashMap;
import java.util.Hashtable;

/**
 *
 * This class is used to create AEFBundle objects.
 * Created bundles are cached so that later requests return the same instance.
 *
 * @see AEFBundle
 * @see PropertySuffixer
 */
public class AEFBundleFactory
{
	private static final Log log = new Log(AEFBundleFactory.class);

	/** Internal table containing bundles */
	public static Hashtable bundleTable = new Hashtable();

	/** Internal table containing override properties */
	public static Hashtable overrideTable = new Hashtable();

	/** Synchronization object */
	public static Object lock = new Object();

	/** Default Constructor */
	public AEFBundleFactory() {
		super();
	}


	/**
	 * Get (maybe construct) a new bundle from this factory.
	 * If the bundle has already been created once, it will
	 * just be returned (in order to centralize access to
	 * the bundles).
	 *
	 * @param baseName The name of the bundle to create
	 * @param suffix The unique suffix of the bundle
	 * @param suffixer The implementation PropertySuffixer that manages message/locale relationships
	 * @return The fully loaded AEFBundle containing all relevant properites
	 * @exception AEFException
	 */
	public static AEFBundle getBundle(String baseName, String suffix, PropertySuffixer suffixer) throws AEFException
	{
		return getBundle(baseName, suffix, suffixer, true);
	}
	
	/**
     * Get (maybe construct) a new bundle from this factory.
     * If the bundle has already been created once, it will
     * just be returned (in order to centralize access to
     * the bundles).
     *
     * @param baseName The name of the bundle to create
     * @param suffix The unique suffix of the bundle
     * @param suffixer The implementation PropertySuffixer that manages message/locale relationships
     * @param logContents whether the bundle contents are written to the log when it is first loaded
     * @return The fully loaded AEFBundle containing all relevant properites
     * @exception AEFException
     */
	public static AEFBundle getBundle(String baseName, String suffix, PropertySuffixer suffixer, boolean logContents) throws AEFException
	{
		boolean verbose;
		AEFBundle bundle;
		// Every cache read and write in getBundle runs under lock, so concurrent first requests
		// for the same key build only one AEFBundle.
		synchronized (lock)
		{
			// The cache key is baseName and suffix joined with no separator. hasBundle must be
			// given the same joined string.
			bundle = (AEFBundle) bundleTable.get(baseName + suffix);
			if (bundle == null)
			{
				verbose = false;
				// The bundle is built while lock is held, so a slow load makes every other
				// getBundle and hasBundle call wait.
				bundle = new AEFBundle(baseName, suffixer);
				// When a suffixer was given but no suffixed file was used, the plain bundle is
				// also loaded and cached under baseName alone. The nested call takes lock again,
				// which a Java monitor allows from the same thread, and it logs that plain bundle
				// with its contents. With an empty suffix the nested call caches under the same
				// key, and the put below then replaces its entry.
				if (suffixer != null && !bundle.suffixedFilesUsed)
				{
					// pick up another one
					getBundle(baseName, "", null);
					verbose = false;
				}
				else
				{

					verbose = true;
				}
				bundleTable.put((baseName + suffix), bundle);
			}
			else
			{

				verbose = false;
			}
		}

		// Only a newly built bundle that used suffixed files, or had no suffixer, is logged. Cache
		// hits log nothing, and logging runs after lock is released.
		if (verbose && log.isInfoEnabled())
		{
			// 10000 is only the starting capacity. The buffer grows when the bundle text is
			// longer.
			StringBuffer message = new StringBuffer(10000);
			message.append("Properties file : ");
			message.append(baseName);
			message.append(":");
			message.append(suffix);
			message.append("\n");
			if (logContents)
			{
				message.append(bundle.toString());
			}
			else
			{
				message.append("Contents not logged.");
			}
			
			log.info(message.toString());
		}
		return (bundle);
	}

	/**
	 * Get (maybe construct) a new bundle from this factory.
	 * If the bundle has already been created once, it will
	 * just be returned (in order to centralize access to
	 * the bundles).
	 *
	 * @param baseName The name of the bundle to create
	 * @param suffixer The implementation PropertySuffixer that manages message/locale relationships
	 * @return The fully loaded AEFBundle containing all relevant properites
	 * @exception AEFException
	 */
	public static AEFBundle getBundle(String baseName, PropertySuffixer suffixer) throws AEFException
	{
		return getBundle(baseName, "", suffixer);
	}
	
	/**
     * Get (maybe construct) a new bundle from this factory.
     * If the bundle has already been created once, it will
     * just be returned (in order to centralize access to
     * the bundles).
     *
     * @param baseName The name of the bundle to create
     * @param suffixer The implementation PropertySuffixer that manages message/locale relationships
     * @param logContents whether the bundle contents are written to the log when it is first loaded
     * @return The fully loaded AEFBundle containing all relevant properites
     * @exception AEFException
     */
	public static AEFBundle getBundle(String baseName, PropertySuffixer suffixer, boolean logContents) throws AEFException
	{
		return getBundle(baseName, "", suffixer, logContents);
	}

	/**
	 * Get the specified bundle from this factory, without a suffixer.
	 *
	 * @param baseName The name of the bundle to create
	 * @return The fully loaded AEFBundle containing all relevant properites
	 * @exception AEFException
	 */
	 
	public static AEFBundle getBundle(String baseName) throws AEFException
	{
		return getBundle(baseName, "", null);
	}
	
	/**
     * Get the specified bundle from this factory, without a suffixer.
     *
     * @param baseName The name of the bundle to create
     * @param logContents whether the bundle contents are written to the log when it is first loaded
     * @return The fully loaded AEFBundle containing all relevant properites
     * @exception AEFException
     */
     
    public static AEFBundle getBundle(String baseName, boolean logContents) throws AEFException
    {
        return getBundle(baseName, "", null, logContents);
    }
	
	/**
	 * {@code true} if bundle {@code bundleName} currently exists, {@code false} otherwise.
	 * 
	 * @param bundleName name of the bundle whose existence we are checking for.
	 * @return {@code true} if the bundle is cached by this factory
	 */
	public static boolean hasBundle(String bundleName) {
		synchronized (lock) {
			return (bundleTable.get(bundleName) != null);
		}
	}

	/**
	 * Set an override
	 * @param key The base name of the properties object
	 * @param props The set of properties that hold override values
	 */
	public static void setOverride(String key, HashMap props)
	{
		synchronized (lock)
		{
			overrideTable.put(key, props);
		}
	}

	/**
	 * Get an override
	 * @param key The base name of the properties object
	 * @return The set of properties associated with the key
	 */
	public static HashMap getOverride(String key)
	{
		// Hashtable methods synchronize on the table itself, so this works without lock and does
		// not wait for a holder of lock.
		return (HashMap) overrideTable.get(key);
	}

	/**
	 * Remove an override
	 * @param key The base name of the properties object
	 */
	public static void removeOverride(String key)
	{
		overrideTable.remove(key);
	}

	static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
	}
}
