package com.ibm.retail.si.util;

import com.ibm.retail.mobile.device.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

/**
 * AEFBundle is an extension of ResourceBundle that stacks several property files
 * and adds the following features:
 *
 * <table border="1" cellspacing="0" cellpadding="4" width="80%">
 * <tr><td valign="top" width="20%">
 *            User/Application overridable keys            </td>
 *     <td>
 *            Allows the caller to override values retrieved from the properties files.
 *            Method setOverride() allows caller to provide a map containing keys
 *            and values that take precedence over the values retrieved from the properties files.
 *            Overrides registered with AEFBundleFactory for the base file are used as well.
 *     </td>
 * </tr>
 *
 * <tr><td valign="top">
 * Privileged Properties
 *     </td>
 *     <td>
 *            This class allows "sensitive data", such as passwords, to be stored
 *            encrypted in a property file. Such values are kept in encrypted form
 *            and only decrypted when a caller requests them.
 *
 * <p>A property file item could be marked in one of three ways:
 *
 * <ul>
 * <li><b>file based</b> : The key string "_encrypted" is appended
 *            to the base key. In other words a lookup of the key "Password" also
 *            finds a key written as Password_encrypted in the property file.
 * <li><b>regular expression</b> : The key "encrypt_pattern" is read from the base file.
 *            If present, every key matching the regular expression defined in its value
 *            is treated as encrypted.
 * <li><b>global encryption</b> : If all keys carry the "_encrypted" suffix, every key
 *            is treated as encrypted.
 *          </ul>
 *         A value marked as encrypted whose decoded form equals the stored text is returned
 *         unchanged and a security warning is logged once.
 *
 *         Public methods:
 *          <ul>
 *           <li>     getKeys()
 *           <li>     handleGetObject(), handleGetObjects()                         <br>
 *           <li>     isEncrypted()
 *            </ul>
 *     </td>
 * </tr>
 * </table>
 *
 * <p>In addition, helper methods are available:                 <br>
 *       getConfigString()                                                                <br>
 *       getConfigStringList()                                                        <br>
 *       getConfigBoolean()                                                            <br>
 *       getConfigInteger()                                                                    <br>
 *       getSysConfigString()                            <br>
 */

public class AEFBundle extends ResourceBundle
{
  private static final Log            log                   = new Log(AEFBundle.class);

  // Prefixes of the property files searched after the base file.
  // Files loaded later take precedence over files loaded earlier.
  private static final String         APP                   = "app";
  private static final String       SIIBM                 = "siibm";
  private static final String       SIBUSP                = "sibusp";
  private static final String       SICOMPANY             = "sicompany";
  private static final String       SISTORE               = "sistore";
  private static final String       SITERMINAL            = "siterminal";
  private static final String       SIUSER                = "siuser";
  private static final String       USER                  = "user";

  /**
   * Prefix of every name passed to ResourceBundle.getBundle.
   */
  public static final String          propertyPath          = "res/raw/";

  // Key whose value is a regular expression; matching keys are treated as encrypted.
  private static final String         ENCRYPTED_PATTERN     = "encrypt_pattern";
  public static final String          ENCRYPTED_SUFFIX      = "_encrypted";
  // Shared decryptor, created once by checkDecryptorInstance().
  private static RSSEncryptImpl rei                   = null;

  // Printed by toString() in place of encrypted values.
  private static final String         murky                  = "############################################################";

  /**
   * Hashtable rejects null values, so every key in the cache maps to this placeholder.
   */
  protected static Integer            dummy                 = new Integer(0);
  private static final Object         reiLock               = new Object();
  protected HashMap                   override;
  protected HashMap                   baseOverride;
  // Cached key set, rebuilt lazily by getKeys() and getKeysEncrypted().
  protected Hashtable                 keys;
  /**
   * Loaded bundles in load order; later elements take precedence in handleGetObject().
   */
  protected Vector                    vectorBundle;
  protected Enumeration               bundleEnumeration;
  // for remembering list of property file names.
  protected Vector                    bundleNames;
  // Set once a value that should have been encrypted was found in clear text.
  private boolean                     usedPasswordInClear   = false;
  // Set when at least one suffixed property file was loaded.
  protected boolean                   suffixedFilesUsed     = false;
  // True when every key carries the "_encrypted" suffix.
  private boolean                     globalEncrypted       = false;
  // Regular expression read from the base file's "encrypt_pattern" key, or null.
  private String                      encrypt_pattern       = null;
  // this is the file name to use as a part of the search
  protected String                    file                  = null;

  //All the members that can be updated in this class is encapsulated with one lock
  private final Object 				lock = new Object();

  /**
   * A constructor.
   *
   * @param   bundleName        The base Property item file name where key is defined.
   */

  public AEFBundle(String bundleName) throws AEFException
  {
	  this(bundleName, null);
  }
  
  
  /**
   * A constructor.
   *
   * @param   bundleName        The base Property item file name where key is defined.
   * @param   suffixer              An optional set of Strings suffixed to the bundle name. By default no suffixer is used.
   */     
public AEFBundle(String bundleName, PropertySuffixer suffixer) throws AEFException
  {
    // This path is both the first bundle loaded and the key used for AEFBundleFactory overrides
    // and in messages.
    file = propertyPath + bundleName;

    vectorBundle = new Vector ( );
    vectorBundle.removeAllElements();
    
    bundleNames = new Vector ( );
    bundleNames.removeAllElements ( );
    
    // Maps base key names, without the suffix, to Boolean false; only the presence of a key is
    // used.
    encryptedKeys = new HashMap();

    boolean                appBundle                = false;

    // The decryptor must exist before any lookup that decodes a value.
    checkDecryptorInstance();
    
    String baseBundleName = bundleName;
    int ii = 0;
    
    // A Property Stack is built here: the base file followed by the files
    // of the search list below.
   	if( baseBundleName.startsWith(APP)){
   		// A name such as "appfoo" is both the base file and the first search entry. The search
   		// suffix therefore becomes "foo" and the search starts at index 1 with "res/raw/siibmfoo".
   		appBundle=true;
   		baseBundleName = baseBundleName.substring(APP.length());
   		ii = 1; // the base file already is the APP entry of the search list
   	}
   	
    // The trailing null lets the last real entry be tried. With ii at 7 the user file is taken and
    // ii becomes 8, still below the length 9, so it is loaded. The next skip reads the null, sets
    // ii to 9 and ends the loop.
    String[] searchBundles = {propertyPath + APP + baseBundleName,  
                              propertyPath + SIIBM + baseBundleName,
                              propertyPath + SIBUSP + baseBundleName,
                              propertyPath + SICOMPANY + baseBundleName,
                              propertyPath + SISTORE + baseBundleName,
                              propertyPath + SITERMINAL + baseBundleName,
                              propertyPath + SIUSER + baseBundleName,
                              propertyPath + USER + baseBundleName,
                              null};
	
	// Only a missing base file reaches the outer catch, since every later miss is caught inside.
	// In that case no search file is loaded and, unless a tail file exists, the constructor fails
	// with AEFException.
	try
	{		
		// Attempt to load the property file.
	   	if(log.isInfoEnabled())
	   	{
	   		log.info("Attempting to load properties file : " + bundleName);
	   	}
	   	addFoundPropertyFiles(file, true);
	   		
	   	// If a suffixer was provided, search for file image also with the provided suffixes
	   	if (suffixer!=null){
	   		Object[] sufs = suffixer.getSuffixes();
	   		if (sufs!=null){
	   			for(int s=0; s<sufs.length; s++){
		   			try{
		   				if (sufs[s]!=null && sufs[s] instanceof String){
			   				// For file "res/raw/pos" and suffix "US" the name is "res/raw/pos_US".
			   				// It is loaded after its unsuffixed file and so takes precedence over
			   				// it. Suffixes that are not Strings are skipped.
			   				String suffixedFile = file+"_"+(String)sufs[s];
			   				if(log.isDebugEnabled())
			   			   	{
			   			   		log.debug("Attempting to load properties File : " + suffixedFile);
			   			   	}
			   					
			   			   	addFoundPropertyFiles(suffixedFile, false);
			   			   	// Set only after a successful load, since a missing file throws first.
			   			   	suffixedFilesUsed = true;
		   				}
		   			} catch (MissingResourceException mre){
		   				// If not found it is not an error
		   			}
	   			}
	   		}
	   	}
		
		// The base file may name the next file with the key "nextFile".
		// If not present, the next entry of the search list is used.
		String nextFile = null;
		try {
			// Looked up across the stack loaded so far (the base file, its suffixed files and any
			// override) without decryption. When it is found, ii is not advanced, so the whole
			// search list is still walked once the chain ends.
			nextFile = getString("nextFile", false);
		} catch (MissingResourceException jme) {
			// Without a "nextFile" key the chain starts at the first search entry, or at index 1
			// for an app bundle.
			nextFile = searchBundles[ii++];
		}
		nextFile = replaceFileNameVariables ( nextFile ) ;
			
	    // Load the chain of files named by "nextFile" keys, falling back
	    // to the next entry of the search list when the chain ends.
		while ( ii < searchBundles.length )
		{		
			// Reset for every search entry so that a miss in the previous chain does not skip the
			// new name.
			boolean foundSearchedBundle = true;
			while ( true )
			{
				// Skip names that are empty, already loaded or follow a miss.
				if ( nextFile == null || bundleNames.contains( nextFile) || foundSearchedBundle == false || nextFile.equals("") )
				{
					// Reached when a chained file is missing, a name is already loaded, or a file
					// has no "nextFile" of its own; the next search entry is taken instead. The
					// contains() check also stops a cycle such as a -> b -> a.
					nextFile = replaceFileNameVariables ( searchBundles[ii++] ) ;
					break;
				}

			    if ( log.isDebugEnabled() || appBundle)
			    	log.debug("Attempting to load properties file : " + nextFile);

			    try
			    {
			    	addFoundPropertyFiles( nextFile, false );
			    }
			    catch(MissingResourceException mre)    {
			    	// The suffixed variants of a missing file are still tried below. The continue
			    	// after them then moves on to the next search entry.
			    	foundSearchedBundle = false;
			    }
    		
			    // If a suffixer was provided, search for file image also with the provided suffixes
			    if (suffixer!=null){
			    	Object[] sufs = suffixer.getSuffixes();
			    	if (sufs!=null){
			    		for(int s=0; s<sufs.length; s++){
			    			try{
			    				if (sufs[s]!=null && sufs[s] instanceof String){
			    					String suffixedFile = nextFile+"_"+(String)sufs[s];
			    					if(log.isDebugEnabled())
			    					{
			    						log.debug("Attempting to load properties file : " + suffixedFile);
			    					}

			    					addFoundPropertyFiles(suffixedFile, false);
			    					suffixedFilesUsed = true;
			    				}
			    			} catch (MissingResourceException mre){
			    				// If not found it is not an error
			    			}
			    		}
			    	}
			    }
		    	
		    	if ( foundSearchedBundle == false)
		    	{
		    		continue;
		    	}

			    // get the chained property file next time around
			    try
			    {
			    	// Only the file just loaded is asked for "nextFile", not the whole stack, so a
			    	// chain is followed file by file. lastIndexOf finds the unsuffixed file
			    	// because its suffixed variants are stored under other names.
			    	nextFile = ((ResourceBundle) vectorBundle.elementAt(bundleNames.lastIndexOf(nextFile))).getString("nextFile");
			    	nextFile = replaceFileNameVariables ( nextFile ) ;
			    }
			    catch(MissingResourceException mre)
			    {
			    	foundSearchedBundle = false;
			    }
			}
		} 
	} 
	catch(MissingResourceException mre)	{ ; } // Missing base bundle is reported below.

	if(log.isDebugEnabled())
	{
		log.debug("Get tail file for base=" + bundleName );
	}
    String tailStack = SIProps.get(  bundleName + ".tail" );
    if ( tailStack != null )    	    
    {
    	if(log.isDebugEnabled())
		{
    		log.debug("Adding tail file base=" + bundleName + " tail=" + tailStack );
		}
    	// Loaded last, so tail values take precedence over every other file. The tail key uses the
    	// name as passed, e.g. "appfoo.tail". A MissingResourceException from this load is not
    	// caught here and reaches the caller.
    	addFoundPropertyFiles (tailStack, false);    	    	
    }

		// Log missing file, if necessary.
 	    if ( bundleNames.size() == 0 )
 	    {
	    	log.error("AEFBundle("+ file +") : Bundle file not found.");
	    	throw new AEFException(AEFConst.CONFIG_ERROR,AEFConst.UNABLE_TO_LOAD_PROPERTIES_FILE,
	    	                              "AEFBundle("+ file + ") unable to load properties file");
 	    }
 	    
 	    Enumeration ek = getKeysEncrypted();
 	    // Check whether this bundle file is fully encrypted, or if we have some but not all encrypted.
 	    // In the latter case we don't use the global encryption flag and check keys individually.
 	    int numberOfKeys = 0;
 	    int numberEndingInEncrypted = 0;
 	    while (ek.hasMoreElements()) {
 	    		numberOfKeys ++;
 	    		String key = (String) ek.nextElement();
 	    		if (key.endsWith("_encrypted")) {
 		    		numberEndingInEncrypted ++;
 	    		// For "Password_encrypted" the base key is "Password". indexOf takes the first
 	    		// occurrence, so "a_encrypted_encrypted" maps to "a". A key made only of
 	    		// "_encrypted" gives an empty name and is skipped.
 	    		int subIndex = key.indexOf("_encrypted");
 	    		String correctKey = key.substring(0, subIndex);
 	    		if (correctKey!=null && correctKey.length()>0){
 	    			encryptedKeys.put(correctKey, new Boolean(false));
 	    		}
 	    	}	
 	    }
 	    
 	    // A stack with no keys at all also sets the flag, since 0 equals 0.
 	    if (numberEndingInEncrypted == numberOfKeys) {
 	    		globalEncrypted = true;
 	    		encryptedKeys.clear();
 	    }
 	    
 	    // getKeysEncrypted() filled the cache with suffixed names. Without suffixed keys both
 	    // views are equal and the cache is kept.
 	    if (numberEndingInEncrypted > 0) {
 	    		keys = null; // Clear cached keys so getKeys() rebuilds them without suffixes
 	    }
  }
  /**
   * Loads one file onto the top of the stack; searchForEncrypt_pattern is true only for the base
   * file.
   */
  private void addFoundPropertyFiles(String bundleName, boolean searchForEncrypt_pattern) throws AEFException{
	    Object foundPropertyFiles    =  ResourceBundle.getBundle(bundleName);
	    // vectorBundle and bundleNames grow together, so one index names and holds one file.
	    // getBundle() throws MissingResourceException before either list changes.
	    vectorBundle.addElement(foundPropertyFiles);
	    bundleNames.addElement( bundleName );
	    if (searchForEncrypt_pattern && encrypt_pattern==null){
			// Now set the file encryption pattern if not already defined.
			try { 					   						
				// Only the base-file call reads the pattern, and an override registered for the
				// base file can supply it. decryptState false keeps the pattern text as stored.
				encrypt_pattern = getString(ENCRYPTED_PATTERN, false);
				if (encrypt_pattern!=null && encrypt_pattern.length()>0) {
					log.info("Encrypted Regular Expression pattern :" + encrypt_pattern + ": detected on " + bundleName);
					// matches() on a sample string throws PatternSyntaxException for an invalid
					// expression; its result is discarded.
					try{
						// Validate the regular expression.
						"1234asdf".matches(encrypt_pattern);
					} catch (Exception e) {
		                throw( new AEFException(-185,-1880,
			                     "AEFBundle("+ file + ") Attempt to use invalid Regular Expression as Security Wildcard. Expression: this.encrypt_pattern "));

					}
				} else {
					// A blank pattern counts as absent.
					encrypt_pattern=null;  // In case it is blank
				}
				
			} // END FOUND "encrypt_pattern"
			catch  (MissingResourceException mre1) { ;}
	    }
  }
  /**
   * Override ResourceBundle.handleGetObject, look for dynamic override first,
   *                              then decrypt the item if necessary.
   *
   * @param  key Key for the looked up data
   * @return The returned object in the proper order and either with or without scrambling <br>
   *          example 1: if searching for a key "ABC" we look for keys "ABC" and "ABC_encrypted" having decrypted the data is the latter is found.   <br>
   *          example 2: if searching for a key "ABC_encrypted" we look for "ABC_encrypted" only     <br>
   */
  @Override
  public Object handleGetObject(String key) throws java.util.MissingResourceException
  { return handleGetObject(key, true);
  }
  
  /**
   * Lookup order is suffixed override, plain override, then each loaded file from last to first.
   * With decryptState false the value is returned as stored, as used for "nextFile" and
   * "encrypt_pattern".
   */
  public Object handleGetObject(String key, boolean decryptState) throws java.util.MissingResourceException
  {
   datumHolder    datum             = new datumHolder(decryptState);
    
	// Prefer an encrypted override, then a plain override.
    if( !key.endsWith("_encrypted") ){
	    // An override stored under the suffixed key wins over a plain override and is treated as
	    // encrypted.
	    datum.returnObject    = checkOverride( key + "_encrypted" );
	    if (datum.returnObject != null)    {
	        datum.found                = true;
	        datum.encrypted            = true;
	    }
    }
    
    if(datum.found == false)    {
	    datum.returnObject    = checkOverride( key );
	    
		if(datum.returnObject != null)
		{
			datum.found = true;
		}
    } // END If check if override value exists.

    if(datum.found == false)    {
	       // Look for base property bundle file and superceding/extending
	       // property bundle files, the last loaded file first.

    	for ( datum.levelFound=(this.vectorBundle.size()-1) ; datum.levelFound >= 0; datum.levelFound-- )
	    {
	       // Lookup regular resource bundle .properties file.
    	    if( !key.endsWith("_encrypted") )
	    	{
	    		try    {
	    	    	// Within one file the suffixed key is tried before the plain key. So an
	    	    	// encrypted value beats a plain value in the same file, while a plain value in
	    	    	// a later file beats an encrypted one in an earlier file.
	    	    	datum.returnObject    = ((ResourceBundle) this.vectorBundle.elementAt( datum.levelFound )).getObject(key + "_encrypted");
	    	    	if (datum.returnObject != null)
	    	    	{
	        	    	datum.found                = true;
		   		    	datum.encrypted            = true;
		   		    	break;
	    	    	}
        		}    catch (MissingResourceException e)    { ;}
       	    } // END If check if encrypted value exists.

    	    // An encrypted value may not exist, look for regular value
    	    try    {
	    		datum.returnObject    = ((ResourceBundle) this.vectorBundle.elementAt( datum.levelFound )).getObject(key);
	    	    datum.found                = true;
	    	    break;
    	    } catch (MissingResourceException mre)    {
    	    	; 
    	    }
	    } // END loop to look for property value.
    } // END If check regular getObject().
    else
    {
    	datum.levelFound = 10;
    }
    
    // The property value is not found on any property level.
    if( datum.found == false)    {
            // "nextFile" is probed on every file during construction, so its absence is not
            // logged.
            if(!key.equals("nextFile"))
            {
            	// Missing keys are expected while probing, so only log at info level.
            	if(log.isInfoEnabled())
                {
                    log.info( "AEFBundle.handleGetObject() [base bundle file = " + file + "] missing resource : " + key);            	
                }

            }
            throw (new MissingResourceException("Can't find resource for bundle AEFBundle[" + file + "]" + ", key " + key, "AEFBundle[" + file + "]", key));         
    }
	
   if (datum.decryptState){
	   new datumHolder();
	   // Encrypted values must be Strings, because the decode call casts the stored value.
	   if (datum.encrypted || isEncrypted(key, datum.levelFound)){
		   // decrypt the value
		   datum.setDecryptedReturnObject(rei.decode((String)datum.returnObject));
		   // When decode() returns the stored text unchanged, the value is treated as clear text
		   // and returned as stored; the warning is logged once per instance. A null result from
		   // decode() is returned as null.
		   if (datum.equality == false){
			   // This value is actually encrypted!
			   return(datum.getDecryptedReturnObject());
		   } else {
			   // The value should be encrypted but is stored in clear text; warn once.
			   if ( usedPasswordInClear == false){
			       log.warn("Security: Property bundle " + file + " contains at least one property (property " + key + ") that should be encrypted but is not.");
				   usedPasswordInClear = true;
			   }
		   }
	   }
   }
  return datum.returnObject;
  } // END handleGetObject().



   public ArrayList handleGetObjects(String key) throws java.util.MissingResourceException
    {
        ArrayList returnValues = new ArrayList();

        // A found override is returned alone; bundle values are not added to it.
        Object returnObject = checkOverride( key);
        
        if( returnObject != null)
        {
            returnValues.add( returnObject);
            return( returnValues);
        }

        // Look for base property bundle file and superceding/extending
        // property bundle files.

        for ( int iPropertiesBundle = 0, bundleFilesCount = this.vectorBundle.size(); 
                                    iPropertiesBundle < bundleFilesCount; iPropertiesBundle++ )
        {
        	// Unlike handleGetObject(), files are read from the first loaded to the last, only the
        	// plain key is used, and nothing is decoded.
        	try
        	{
        		// Lookup regular resource bundle .properties file.
        		returnValues.add( ((ResourceBundle) this.vectorBundle.elementAt( iPropertiesBundle)).getObject(key) );              
        	}
        	catch(MissingResourceException mre)
        	{
        		; // Ignore missing keys in property bundle.
        	}
        } // END loop to look for property value.
        if( returnValues.isEmpty() == true)
        {
            if(!key.equals("nextFile"))
            {
            	// Missing keys are expected while probing, so only log at info level.
            	if(log.isInfoEnabled())
                {                
            		log.info( "AEFBundle.handleGetObjects() [base bundle file = " + file + "] missing resource : " + key);
                }
            }
            throw (new MissingResourceException("Can't find resource for bundle AEFBundle[" + file + "]" + ", key " + key, "AEFBundle["+ file + "]",key ));           
        }
        else
        {
            return( returnValues);
        } // END test to value returned.
    } // END handleGetObjects().
    
 
 
  public void setOverride(HashMap override) { synchronized(lock){
      // The map is kept as given, not copied, so later changes by the caller are seen by lookups.
      // Clearing the key cache makes the next getKeys() include its keys.
      this.override = override;
      this.keys = null; // force override reload
    	
    }
  }
  public HashMap getOverride(){synchronized(lock){
	  return override;
  }}

  /**
   * Returns null, not an empty iterator, when no override map is set.
   */
  public Iterator getOverrideKeys() {synchronized(lock){
	  
        if (override == null)
        {
            return(null);
        }
        else
        {        	
           return (override.keySet().iterator());
        }    	
    }  }

  
  /**
   * This is a hook call needed by this instance of ResourceBundle.
   * Its job is to look for the key in the override map, then in the
   * override registered for the base file.
   *
   * @param  key Key for the looked up data
   * @return Object	Object found (user override has priority), null otherwise
   */
  public Object checkOverride( String key) {synchronized(lock){
      Object    overrideObject    = null;
        if( override != null )
        {
            overrideObject = override.get(key);
        }
        // The caller's map wins. The map registered with AEFBundleFactory under the base path is
        // fetched again on every call, and its keys are not added to getKeys().
        if( overrideObject == null)
        {
            // Look for base bundle override.
                baseOverride    = AEFBundleFactory.getOverride(file);
                if (baseOverride != null)
                {
                    overrideObject = baseOverride.get( key);
                }
            } // END If check baseBundle override file.
            
        return (overrideObject);
    }// END checkOverride().
 }
  
  public void removeOverride() {synchronized(lock){
	    override = null;
	    this.keys = null;
  }}

  
  // Returns all keys as stored, including any "_encrypted" suffix.
  public Enumeration getKeysEncrypted() {synchronized(lock){
   if ((this.keys == null)){ // Avoid re-creating this list each time
    this.keys = new Hashtable();
    for ( int i=0; i < this.vectorBundle.size(); i++ )    {
      Enumeration resourceKeys = null;

        resourceKeys = ((ResourceBundle) this.vectorBundle.elementAt( i )).getKeys();
        
        while( resourceKeys.hasMoreElements() )
        {
            this.keys.put( resourceKeys.nextElement(), dummy ); 
        } //  END Loop to add keys of one bundle.
    } //  END Loop to add keys from bundle files.

                Iterator itr = getOverrideKeys();
                if( itr != null)
                {
                    while( itr.hasNext() == true)
                    {
                        this.keys.put( itr.next(), dummy );
                    } //  END Loop to add override keys.
                }
   }
   return(this.keys.keys());
 }}

  /**
   * Fills the same cache as getKeysEncrypted(). Whichever of the two runs first after the cache is
   * reset decides whether suffixes appear. The other method returns that same list until the next
   * reset.
   */
  @Override
  public Enumeration getKeys() {synchronized(lock) {
   if (this.keys == null){
    this.keys = new Hashtable();
    for ( int i=0; i < this.vectorBundle.size(); i++)
    {
    	Enumeration resourceKeys = null;
        resourceKeys = ((ResourceBundle) this.vectorBundle.elementAt( i )).getKeys();
        while( resourceKeys.hasMoreElements() == true)
        {            
        	String key    = (String) resourceKeys.nextElement(); 
        	// "Password" and "Password_encrypted" collapse into one entry.
        	buildUniformKeyList(key);
        } //  END Loop to add keys of one bundle.
       } //  END Loop to add keys from bundle files.

                Iterator itr = getOverrideKeys();
                if( itr != null)
                {
                    while( itr.hasNext() == true)
                    {
                    	buildUniformKeyList( (String) itr.next() );
                    } //  END Loop to add override keys.
   }
   }
    return(this.keys.keys());
  } // END getKeys().
 }

  /**
   * Adds a key to the cached key list with any "_encrypted" suffix removed.
   * 
   * @param key the key as found in a bundle or override
   */
  private void buildUniformKeyList(String key)
  {
  	if( key.endsWith("_encrypted"))
  	{
  		int subIndex = key.indexOf("_encrypted");
  		String correctKey = key.substring(0, subIndex);
  		keys.put( correctKey, dummy );
  	} 
    else
    {
    	keys.put( key, dummy );         	                	
    } // END If check for "_encrypted" suffix.
  }
  
  public String getFilename() {
    return (this.file);
  } // END getFilename().

    /**
     * Acquire the property String value.
     * 
     * @param key the property key
     * @param defaultValue value returned if the key is missing
     * @return String property value.
     */
    public String getConfigString(String key, String defaultValue)
    {
        return(getConfigString( key, defaultValue, null));
    }

    /**
     * Acquire the property String value.
     * 
     * @param key the property key
     * @param defaultValue value returned if the key is missing
     * @param logger optional logger for missing keys
     * @return String property value.
     */
    public String getConfigString(String key, String defaultValue, Log logger)
    {
        String returnValue    = defaultValue;
        try
        {
            returnValue = getString(key);
        }
        catch(MissingResourceException mre)
        {
            if(logger != null && logger.isWarnEnabled() == true)
               logger.warn("Missing property: " + key);
        }  // END try get property.

        return(returnValue);
    }// END getConfigString().


    /**
     * Acquire the property String list value.  Join the values with
     * a "," character if the value does not already end with that character.
     * 
     * @param key the property key
     * @param defaultValue value returned if the key is missing
     * @param logger optional logger for missing keys
     * @return String property value.
     */
    public String getConfigStringList(String key, String defaultValue, Log logger)
    {

        StringBuffer    returnValue    = new StringBuffer();
        try
        {
            // Collect the values from every bundle level.
            ArrayList    list  = handleGetObjects(key); 
            Iterator                itr    = list.iterator();
            String                  obj;

            while(itr.hasNext() == true)
            {
                // Values come from every file, first loaded first. Files holding "a,b" and " c "
                // give "a,b,c"; "a," and "b" give "a,b". Values are not decoded.
                obj    = (String) itr.next();
                if( obj != null)
                {
                    obj = obj.trim();
                    returnValue.append( obj);

                    // Separate values with "," if not already present.
                    if( itr.hasNext() == true)
                    {
                        if( obj.endsWith(",") == false)
                            returnValue.append( ",");
                    } // END If not the last item.
                } // END Test list item.
            } // END loop to add list items.
        }
        catch(MissingResourceException mre)
        {
            // A null default appends the text "null".
            returnValue.append(defaultValue);
            if(logger != null && logger.isWarnEnabled() == true)
               logger.warn("Missing property: " + key);
        }  // END try get property.

        return( returnValue.toString());
    }// END getConfigStringList().


    /**
     * Acquire the property Boolean value.
     * 
     * @param key the property key
     * @param defaultValue value returned if the key is missing
     * @return boolean property value.
     */
    public boolean getConfigBoolean(String key, boolean defaultValue)
    {
        return(getConfigBoolean( key, defaultValue, null));
    }// END getConfigBoolean().


    /**
     * Acquire the property Boolean value.
     * 
     * @param key the property key
     * @param defaultValue value returned if the key is missing
     * @param logger optional logger for missing keys
     * @return boolean property value.
     */
    public boolean getConfigBoolean(String key, boolean defaultValue, Log logger)
    {
        // Boolean.valueOf is true only for "true" in any letter case. Any other stored text gives
        // false, not the default.
        return( Boolean.valueOf(
                           getConfigString( key, String.valueOf( defaultValue), logger)).booleanValue());
    }// END getConfigBoolean().


    /**
     * Acquire the property Integer value.
     * 
     * @param key the property key
     * @param defaultValue value returned if the key is missing or invalid
     * @return integer property value.
     */
    public int getConfigInteger(String key, int defaultValue)
    {
        return( getConfigInteger( key, defaultValue, null));
    }// END getConfigInteger().


    /**
     * Acquire the property Integer value.
     * 
     * @param key the property key
     * @param defaultValue value returned if the key is missing or invalid
     * @param logger optional logger for missing or invalid keys
     * @return integer property value.
     */
    public int getConfigInteger(String key, int defaultValue, Log logger)
    {
        int        intValue    = defaultValue;
        String    strValue    = null;

        try
        {
            strValue    = getConfigString( key, String.valueOf( defaultValue), logger);
            // Integer.valueOf does not trim, so " 5" is invalid and the default is returned.
            intValue     = Integer.valueOf(strValue).intValue();
        }
        catch( NumberFormatException nfe)
        {
            if(logger != null && logger.isWarnEnabled() == true)
               logger.warn("Invalid property: " + key + " = " + strValue);
        }  // END try get property number.

        return( intValue);
    }// END getConfigInteger().
    
 
   /**
     * Acquire the property String value and store it as a system property.
     * If the key is missing, a non-empty default is stored instead;
     * otherwise the current system property value is returned.
     * 
     * @param key the property key
     * @param propertyName the system property name
     * @param defaultValue value used if the key is missing
     * @return String property value.
     */
    public String getSysConfigString(String key, String propertyName, String defaultValue)
    {
        return( getSysConfigString( key, propertyName, defaultValue, null));
    }


    /**
     * Acquire the property String value and store it as a system property.
     * If the key is missing, a non-empty default is stored instead;
     * otherwise the current system property value is returned.
     * 
     * @param key the property key
     * @param propertyName the system property name
     * @param defaultValue value used if the key is missing
     * @param logger optional logger for missing keys
     * @return String property value.
     */
    public String getSysConfigString(String key, String propertyName, String defaultValue, Log logger)
    {
        String returnValue    = defaultValue;
        try
        {
            returnValue = getString(key);
            // A found value always replaces the system property.
            System.getProperties().put( propertyName, returnValue);
        }
        catch(MissingResourceException mre)
        {
            if(logger != null && logger.isWarnEnabled() == true)
                logger.warn("Missing property: " + key);

            // A missing key with a null or empty default leaves the system property unchanged and
            // returns its current value, which may be null.
            if(returnValue != null && returnValue.length() > 0)
            {
                System.getProperties().put( propertyName, returnValue);
            }
            else
            {
                // Fall back to the existing system property.
                returnValue    = System.getProperties().getProperty( propertyName);                
            } // END If check value.
        }  // END try get property.

        return( returnValue);
    }// END getSysConfigString().

 // ******************************* 
public String replaceFileNameVariables    ( String  BundleFileName ) 
{
    // Names without the placeholder, and null, are returned unchanged.
    if(    BundleFileName!=null 
    &&     BundleFileName.indexOf ("%nodename%") >=0   ) 
    {
        String hostName = null;
        try
        {
            hostName = InetAddress.getLocalHost().getHostName();
            hostName = hostName.trim();
        }
        catch(      UnknownHostException e )
        {
            hostName = null;
        }

        // Only the first "%nodename%" is replaced. With host "till01",
        // "res/raw/siterminal%nodename%" becomes "res/raw/siterminaltill01". If the host cannot be
        // resolved, the placeholder is removed.
        BundleFileName = BundleFileName.replaceFirst (
                                                "%nodename%", hostName==null?"":hostName  );
    }// END If name contains %nodename%.

    return BundleFileName;
}// END replaceFileNameVariables()                    

 
// ******************************* 
  // Keys whose values are masked in toString(), and the masks used.
  
  private static final ArrayList textKeyList   = getTextKey();
  /**
   * These initializers run before the constants below are declared. This works because String
   * constants with literal values are inlined at compile time.
   */
  private static final ArrayList textValueList = getTextValue();
  
  @Override
  public String toString()
  {
    StringBuffer buf = new StringBuffer(10000); // Starting StringBuffer 10,000 bytes
    int i;
    String key;
    Object value;
    boolean textAllowed;

    Enumeration bundleKeys = getKeys();


    while (bundleKeys.hasMoreElements()) 
    {
        key = (String) bundleKeys.nextElement();
        try 
    	{
        	   value  = handleGetObject(key);
        	   // Encrypted keys print a run of '#' instead of the decoded value. The masks below
        	   // still replace it for keys naming a password, override number or user name.
        	   if ( isEncrypted (key) ) value = murky;
        }    
    	catch (MissingResourceException e) 
        { value = ""; } 
        buf.append("   [");
        buf.append(key);
        buf.append(" = ");
        textAllowed = true;

        for (  i=0; textAllowed && i<textKeyList.size(); i++)
        {
            // Substring match, case sensitive: "db.Password" is masked, "db.password" is not.
            if ( key.indexOf(  (String) textKeyList.get(i)   ) > -1    )
    	    {
    		  textAllowed = false;
    	    }
    	} // END Loop to check semantic content

        if( textAllowed)
        {
            buf.append( value);
        }
    	else
    	{
            // The loop increments i once more after the match before the test stops it, so the
            // matching mask is at i - 1. textKeyList and textValueList must stay in the same
            // order.
            buf.append ( (String) textValueList.get(--i)  );
    	} // END If constant or dummy.

    	buf.append("]");
        buf.append("\n");
    } // END Loop to log keys

    buf.append("\n\n");
    return(buf.toString());
  }// END toString().

  private static ArrayList getTextKey()
  {
      ArrayList _textKeyList    = new ArrayList(3);
      
      _textKeyList.add(            PASSWORD        );
      _textKeyList.add(            OVERRIDE_NUMBER );      
      _textKeyList.add(            USERNAME              );

      return( _textKeyList);
  }

  private static ArrayList getTextValue()
  {
	  ArrayList _textValueList    = new ArrayList(3);
      
	  _textValueList.add ( PASSWORD_MASK       );
	  _textValueList.add ( OVERRIDE_NUMBER_MASK );      
	  _textValueList.add ( USERNAME_MASK             );
      return( _textValueList);
   }
    public static final String    PASSWORD                      = "Password";
    public static final String    OVERRIDE_NUMBER               = "override.number";
    public static final String    USERNAME                      = "Username";

    public static final String    PASSWORD_MASK                 = "PW_NOT_LOGGED";
    public static final String    OVERRIDE_NUMBER_MASK          = "OVERRIDE_NUMBER_NOT_LOGGED";
    public static final String    USERNAME_MASK                 = "USERNAME_NOT_LOGGED";

public boolean isEncrypted(String key){ return isEncrypted(key, -1);}

public boolean isEncrypted(String key, int levelFound){
    if(key == null) return (false);
    try {
    	// Case-insensitive here, while the other suffix checks in this class are case sensitive.
    	// String.matches() must match the whole key.
    	if (key.toLowerCase().endsWith("_encrypted"))  
    		return (true); // Check indicated value.
    	if (   encrypt_pattern!=null   
    			&&  key.matches(encrypt_pattern)  )
    		return (true); // Check indicated value.
    	if (globalEncrypted) return (true); // Check indicated value.
    	// encryptedKeys holds base names without the suffix, so both forms are checked.
    	if( !encryptedKeys.containsKey(key) && !encryptedKeys.containsKey(key+ENCRYPTED_SUFFIX)  ) 
    	{ 
    		if (levelFound == 0)
    			return (false);
    		return (false);
    	}
    	return (true);
    }
    catch ( Exception e )
    {
        // Any exception is logged and the key is treated as plain.
        log.warn("Encrypt detection Exception: "+e.getMessage());
        return(false);
    }

}

protected void displayEncryptedKeys(){
	if (globalEncrypted) {
            Enumeration bundleKeys = getKeys();
            while (bundleKeys.hasMoreElements()) {
                String key = (String) bundleKeys.nextElement();
                log.info("Encrypted key: "+key);
            }
        } else {
	    // Lists only keys found with the suffix, not keys matched by the pattern.
	    for (String key : (Set<String>) encryptedKeys.keySet()) {
		log.info("Encrypted key: "+key);
	    }
	}
}

protected HashMap getEncryptedKeys(){ return this.encryptedKeys; }
protected String getString(String key, boolean decryptState){ return (String) handleGetObject(key, decryptState); }
protected String getRawKey(String key){return (String) handleGetObject(key, false);}

private static boolean checkDecryptorInstance(){ synchronized(reiLock){ 
    // Shared by all instances and created only while still null. The lock keeps concurrent
    // constructors from both calling getInstance().
    if (rei==null) rei  =  RSSEncryptImpl.getInstance();
    return true;
   }}
protected boolean isGlobalEncrypted(){ return globalEncrypted;}
protected boolean isUsedPasswordInClear(){ return usedPasswordInClear;}



protected HashMap encryptedKeys;                    

private class datumHolder{
    /**
     * Starts away from 0, the index of the first loaded file.
     */
    int levelFound = -10; // eliminate zero
    boolean found = false;
    Object returnObject = null;
    boolean encrypted = false;
    boolean equality = false;
    boolean decryptState = false;
    
    datumHolder(){}
    datumHolder(boolean decryptState){this.decryptState=decryptState;}
    
    /** getDecryptedReturnObject
     * @return the decryptedReturnObject
     */
    public Object getDecryptedReturnObject()
    {
        return decryptedReturnObject;
    }
	/**
	 * @param decryptedReturnObject the decryptedReturnObject to set
	 */
	public void setDecryptedReturnObject(
			Object decryptedReturnObject) {
		this.decryptedReturnObject = decryptedReturnObject;
		// equality stays false when either side is null, so a null decode result is never taken
		// for clear text.
		if (this.decryptedReturnObject!=null && returnObject!=null)
			this.equality = ((String) this.decryptedReturnObject).equals((String)returnObject);
		else equality = false;
	}
	private Object decryptedReturnObject = null;
}


	/** Loads the "security" bundle.
	 * @param args unused
	 */
	public static void main(String[] args)
	{
		try{
			new AEFBundle("security");  
		} catch (AEFException e) {} // complaints of missing bundle will suffice for now.

	}

	/** 
	 * Provides the copyright notice.
	 * @return copyright message
	 */
	 
static String copyright(){return ("\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n");}




} // END AEFBundle().
