/*
 * Holds the application's property settings behind one shared instance, which getInstance builds
 * through FactoryImpl's "AppProperties" mapping with the context as its argument. The constructor
 * keeps the application context and then calls getPropertiesFromBundle, the hook that subclasses
 * extend with their own settings. getBundle loads the properties bundle named by getBundleName and
 * turns a load failure into a DeviceException. getAdvancedPropertiesFromBundle(Context) feeds the
 * default shared preferences and that bundle to an overload that does nothing here.
 */
package com.velderen.amplify.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.si.util.AEFBundle;
import com.ibm.retail.si.util.AEFBundleFactory;
import com.ibm.retail.si.util.AEFException;

import java.util.Locale;

/**
 * Base of the application's property settings: the properties bundle named by {@link #getBundleName()} and the
 * device, language and locale settings. The instance is the class mapped to "AppProperties" in mobileclasses.properties.
 */
public abstract class AppProperties
{
	private static final String TAG = "AppProperties";

	/** Vendor id the Mobile Server maps to the Android display type. */
	protected static final String ANDROID_VENDOR_ID = "9999";

	private static AppProperties instance;

	protected String deviceId;

	protected String deviceVendorId;

	protected String devicePlatform;

	protected String iso639LanguageCode;

	protected String iso3166CountryCode;

	protected String[] languageCodes;

	protected String[] languageNames;

	protected boolean languageChange;

	protected boolean newExternalSettingsLoaded;

	protected Context appContext;

	protected boolean backButtonEnabled;

	public AppProperties(Context context) throws DeviceException
	{
		// Keeps the application context rather than the one passed in, so the long-lived shared
		// instance does not hold on to the caller's context.
		appContext = context.getApplicationContext();
		// This override runs inside the superclass constructor, before a subclass's own field
		// initializers have run.
		getPropertiesFromBundle(context);
	}

	/**
	 * The instance is created once; later calls ignore their context. If createObject throws,
	 * instance stays null and the next call tries again.
	 */
	public static synchronized AppProperties getInstance(Context context) throws DeviceException
	{
		if (instance == null)
		{
			instance = (AppProperties) FactoryImpl.getInstance().createObject("AppProperties", new Object[] { context });
		}
		return instance;
	}

	/**
	 * Loads the settings common to every application.
	 */
	protected void getPropertiesFromBundle(Context context) throws DeviceException
	{
		// Overrides that skip calling super leave these two fields null.
		deviceVendorId = ANDROID_VENDOR_ID;
		devicePlatform = "Android";
	}

	public AEFBundle getBundle() throws DeviceException
	{
		try
		{
			return AEFBundleFactory.getBundle(getBundleName());
		}
		catch (AEFException e)
		{
			Log.e(TAG, "Unable to load bundle " + getBundleName(), e);
			// Callers only ever see DeviceException; the AEFException is kept as its cause.
			throw new DeviceException("Unable to load " + getBundleName() + ".properties", e);
		}
	}

	public abstract String getBundleName();

	public void getAdvancedPropertiesFromBundle(Context context) throws DeviceException
	{
		// If the bundle cannot be loaded, getBundle throws before the overload runs, so the
		// overload always gets a loaded bundle.
		getAdvancedPropertiesFromBundle(PreferenceManager.getDefaultSharedPreferences(context), getBundle());
	}

	protected void getAdvancedPropertiesFromBundle(SharedPreferences sp, AEFBundle bundle) throws DeviceException
	{
	}

	public abstract void setLanguageAndCountry(String origLocaleName, Context appCon);

	public abstract String getLanguageCode();

	public abstract void setLanguageCode(String languageIn, Context appCon);

	public abstract String getCountryCode();

	public abstract void setCountryCode(String countryIn, Context appCon);

	public abstract void setLocale(Context appCon);

	protected abstract void setCurrencyFormatter(Locale localeToSet);

	public abstract String getDeviceVendorId();

	public abstract String getDeviceId();

	public abstract String getDevicePlatform();

	public abstract CharSequence[] getLanguageCodes();

	public abstract CharSequence[] getLanguageNames();

	public abstract boolean isRunningOnMC40();

	public abstract void setRunningOnMC40(boolean runningOnMC40);

	public abstract Context getAppContext();

	public abstract void setAppContext(Context appContext);

	public abstract boolean isExternalStorageWritable();

	public abstract boolean isExternalStorageReadable();

	/**
	 * False until setBackButtonEnabled is called.
	 */
	public boolean isBackButtonEnabled()
	{
		return backButtonEnabled;
	}

	public void setBackButtonEnabled(boolean backButtonEnabled)
	{
		this.backButtonEnabled = backButtonEnabled;
	}
}
