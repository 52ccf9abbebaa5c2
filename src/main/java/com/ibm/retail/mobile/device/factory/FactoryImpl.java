package com.ibm.retail.mobile.device.factory;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.util.Log;
import com.ibm.retail.si.util.AEFBundle;
import com.ibm.retail.si.util.AEFBundleFactory;
import com.ibm.retail.si.util.AEFConst;
import com.ibm.retail.si.util.AEFException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.MissingResourceException;

/**
*
* Factory which looks up object names in a properties file
* and contructs new instances
*/
public class FactoryImpl implements Factory
{
	static final String COPYRIGHT =	"\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";

    private static final Log log = new Log(FactoryImpl.class);
    /**
     * Holds the shared factory that getInstance returns. It may be replaced by whatever class the
     * bundle maps to the key "Factory".
     */
    protected static Factory instance;

	protected AEFBundle bundle;
	/**
	 * Cache of resolved constructors, keyed by getConstructorKey. Every read and write of it
	 * happens while holding the lock on this map.
	 */
	protected HashMap     constructors = new HashMap();
	protected String      CLASSNAME_BUNDLE;

	public FactoryImpl() {
		// Default bundle that maps object keys to class names.
		this("mobileclasses");
	}

    public FactoryImpl(String s) {
    	CLASSNAME_BUNDLE = s;
	}

    /**
    * returns an instance of this class
    */
    public static FactoryImpl getInstance() {
    	if (instance == null) {
    		// A plain FactoryImpl is built first only to look up the configured "Factory" class.
    		// If that lookup fails, the plain instance is kept and the error is only logged.
    		instance = new FactoryImpl();
    		try {
				instance = (Factory) instance.createObject("Factory");
			} catch (DeviceException e) {
				log.error("Failure during Factory ctor");
			}
    	}
        // This cast throws ClassCastException if the configured "Factory" class is not a
        // FactoryImpl.
        return (FactoryImpl) instance;
	}

    /**
    * returns bundle name
    */
    public String getBundleName() {
    	return CLASSNAME_BUNDLE;
    }

    /**
    * creates an object
    * @param object key in properties bundle mapping to class name
    */
    public Object createObject(String object) throws DeviceException
    {
    	if (log.isTraceEnabled())
    		log.trace("Create object=" + object);

    	// Passes an empty array, not null, because the two-argument form reads parms.length.
    	return createObject(object, new Object[0]);
    }

    /**
    * creates an object
    * @param object key in properties bundle mapping to class name
    * @param parms initialization parms to passed to ctor
    */
    public Object createObject(String object, Object[] parms) throws DeviceException
    {
        if (log.isTraceEnabled()) {
            String sMsg = "Create object id=" + object;
            for( int i = 0 ; i < parms.length ; i++ ) {
                sMsg += " parm[" + i + "]=" + parms[i];
            }
            log.trace(sMsg);
        }

		// The bundle is loaded on first use. If loading fails it stays null and is retried on each
		// later call; meanwhile keys are used directly as class names.
		if (bundle == null) {
			try {
				bundle = AEFBundleFactory.getBundle(CLASSNAME_BUNDLE);
			} catch (AEFException e) {
				// just use object itself as className
				log.error("Unable to load properties file " + CLASSNAME_BUNDLE);
			}
		}

		Constructor ctor = null;
		String className;
		Object retVal = null;

		// The key includes the argument classes, so one id used with different argument types
		// caches separate constructors.
		String findObj = getConstructorKey(object, parms);
		// Bundle lookup, class resolution and the cache insert run under one lock. Only the
		// instantiation below runs outside it.
		synchronized (constructors) {
			ctor = (Constructor) constructors.get(findObj);
			if (ctor == null) {
				try {
					// With no bundle, or with a key missing from it, the id itself is taken as a
					// fully qualified class name.
					if (bundle != null)
						className = bundle.getString(object);
					else
						className = object;
				} catch (MissingResourceException e) {
					// if isn't in file, assume they mean to use className as given
					className = object;
				}

				try
				{
					Class classDef = Class.forName(className);
					ctor = getValidConstructor(classDef, parms);
					if( ctor == null )
					{
						NoSuchMethodException nsm = new NoSuchMethodException("Object id = " + object);
						throw new DeviceException(AEFConst.CONFIG_ERROR, AEFConst.FACTORY_ERROR, "FactoryImpl.createObject(" + object + ") NoSuchMethodException : " + nsm.getMessage(), nsm);
					}
					// Only found constructors are cached. A failed lookup is attempted again on
					// the next call.
					constructors.put(findObj, ctor);
				}
				catch (ClassNotFoundException cf)
				{
					throw new DeviceException(AEFConst.CONFIG_ERROR, AEFConst.FACTORY_ERROR, "FactoryImp.createObject(" + object + ") ClassNotFoundException : " + cf.getMessage(), cf);
				}
			}
		}

		// Runs outside the lock, so a slow constructor does not block other lookups.
		try {
			if (ctor != null) {
                retVal = ctor.newInstance(parms);
			}
		} catch (InstantiationException e1) {
			throw new DeviceException(AEFConst.CONFIG_ERROR, AEFConst.FACTORY_ERROR, "FactoryImp.createObject(" + object + ") InstantiationException : " + e1.getMessage(), e1);
		} catch (IllegalAccessException e2) {
			throw new DeviceException(AEFConst.CONFIG_ERROR, AEFConst.FACTORY_ERROR, "FactoryImp.createObject(" + object + ") IllegalAccessException : " + e2.getMessage(), e2);
		} catch (InvocationTargetException e3) {
			// Reports the exception thrown inside the constructor rather than the reflection
			// wrapper.
			throw new DeviceException(AEFConst.CONFIG_ERROR, AEFConst.FACTORY_ERROR, "FactoryImp.createObject(" + object + ") InvocationTargetException : " + e3.getTargetException(), e3);
		}

		return retVal;
    }

    /**
     * Iterate through all constructors in the class, and look for one that matches parm list
     * (a no-arg constructor is returned at once, otherwise the last match found is used).
     */
    protected Constructor getValidConstructor(Class classDef, Object[] parms)
    {
        int nParms = parms.length;
        Constructor valCtor = null;
        // getConstructors returns only public constructors, in no particular order.
        Constructor clazzCtors[] = classDef.getConstructors();
        ctorLoop:
        for( int i = 0 ; i < clazzCtors.length ; i++ )
        {
            Constructor nextCtor = clazzCtors[i];
            Class ctorParms[] = nextCtor.getParameterTypes();
            int nCtorParms = ctorParms.length;
            if( nCtorParms == nParms )
            {
                if( nCtorParms == 0 ) //-- No parms for this ctor, and no parms passed in. So match.
                {
                    valCtor = nextCtor;
                    break;
                }
                boolean typeMatch = true; //-- Assume match until proven otherwise
                for( int j = 0 ; typeMatch && j < nCtorParms ; j++ )
                {
                    typeMatch = isTypeMatch(ctorParms[j], parms[j]);
                    // All parameters matched up to the last one. The outer loop keeps going, so a
                    // later match replaces this one.
                    if(typeMatch && j == nCtorParms -1)
                    {
                        valCtor = nextCtor;
                    }
                }
            }
        }
        return valCtor;
    }

    /**
     * If objToCheck is an instance of ctorParm, return true.
     * @param ctorParm the ctor parameter type being checked
     * @param objToCheck the object being checked
     */
    protected boolean isTypeMatch(Class ctorParm, Object objToCheck)
    {
        // isInstance is false for null and for primitive types, so a null argument, or a parameter
        // such as int, never matches; an Integer is not an instance of int.class.
        return ctorParm.isInstance(objToCheck);
    }

	/**
	 * Get a unique key (for hash map lookups) consisting of the passed
	 * in parms
	 */
	protected String getConstructorKey(String origKey, Object[] parms) {
		String retval = origKey;
		for( int i = 0 ; i < parms.length ; i++ ) {
			Object next = parms[i];
			// A null element throws NullPointerException here. Example: id "Foo" with a String and
			// an Integer gives "Foojava.lang.Stringjava.lang.Integer".
			retval += next.getClass().getName();
		}
		return retval;
	}

	/**
    * Get Array of Classes
    */
    protected Class[] getParmTypes(Object args[])
    {
        Class[] parmTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++)
        {
            // Uses runtime classes, so elements must not be null.
            parmTypes[i] = args[i].getClass();
        }
        return parmTypes;
    }

    static String copyright() { return FactoryImpl.COPYRIGHT; }
}
