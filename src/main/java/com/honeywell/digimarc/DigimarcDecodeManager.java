/*
 * Holds one lazily created manager that initializes the native Digimarc engine, passes frame
 * geometry and data format settings to it, and keeps the flags that decide whether the Digimarc
 * engine is used. Callers configure the luma and chroma geometry before decoding and read
 * isConfigured to learn whether both native calls succeeded, while useDigimarcDecodeEngine
 * combines the symbology, license and plugin flags.
 */
package com.honeywell.digimarc;

import com.honeywell.misc.HSMLog;

// ----------------------------------------------------------------------------
/**
 * Container for configuring Digimarc decode
 */
public class DigimarcDecodeManager
{
    // ------------------------------------------------------------------------
    private static DigimarcDecodeManager instance = null;
    /**
     * Static, so the mode is kept across getInstance calls and starts as DIGIMARC_NATIVE until it
     * is set.
     */
    private static DigimarcDecoder.Digimarc_DataFormatMode dataFormatMode  = DigimarcDecoder.Digimarc_DataFormatMode.DIGIMARC_NATIVE;

    // ------------------------------------------------------------------------
    private boolean isConfigured       = false;
    private boolean digimarcLicenseEnabled = false;
    private boolean digimarcSymbologyEnabled  = false;
    private boolean pluginEnabled    = false;

    // ------------------------------------------------------------------------
    private DigimarcDecodeManager()
    {
        try
        {
            // InitDigimarc returns 0 on success; any other value is only logged, and the instance
            // is still created and returned.
            if(InitDigimarc()!=0)
                throw new Exception("Digimarc Initializtion failed");
        }
        catch (Exception exception)
        {
            HSMLog.e(exception);
        }
    }

    public static DigimarcDecodeManager getInstance()
    {
        if (instance == null)
            instance = new DigimarcDecodeManager();

        return instance;
    }

    public DigimarcDecoder.Digimarc_DataFormatMode getDigimarcDataFormatMode()
	{
		return dataFormatMode;
	}

	public void setDigimarcDataFormatMode(DigimarcDecoder.Digimarc_DataFormatMode formatMode)
	{
		dataFormatMode = formatMode;
		// The native side gets the enum ordinal, so COMPATIBLE is 0, ENHANCED 1 and NATIVE 2;
		// reordering the enum changes the value sent.
		SetDataFormatMode(formatMode.ordinal());
	}

	public boolean isConfigured()
	{
		return isConfigured;
	}

	public void ConfigureDigimarc(int width, int height, int lumaRowStride, int chromaRowStride, int chromaPixelStride)
    {
		try
		{
			int chromaConfiguredValue = ConfigureCHROMADigimarc(width, height, chromaRowStride, chromaPixelStride);
			int lumaConfiguredValue = ConfigureLUMADigimarc(width, height, lumaRowStride);
			// Both native calls must return 0; chroma is configured first, and on failure
			// isConfigured keeps its earlier value rather than being cleared.
			if (chromaConfiguredValue == 0 && lumaConfiguredValue == 0)
				isConfigured = true;
			else
			    throw new Exception("Digimarc Configuration failed");
		}
		catch(Exception exception)
		{
			HSMLog.e(exception);
		}
    }
	
	public void SetDigimarcLicenseFlag(int licensestatus)
    {
    	// Only a status of 1 updates the flag, taking its value from the SDK version check; any
    	// other status leaves the flag as it was.
    	if(licensestatus == 1)
    	{
    		digimarcLicenseEnabled = DigimarcDecoder.isLicenseEnabled();
    	}
    }
	
	public void ResetDigimarcLicenseFlag()
	{
		digimarcLicenseEnabled = false;
	}
	
	public boolean isDigimarcSymbologyEnabled()
	{
		return digimarcSymbologyEnabled;
	}
	
	public void SetDigimarcSymbology(boolean digimarcenabled)
    {
    	digimarcSymbologyEnabled=digimarcenabled;
    }
	
	public void SetPluginEnabled(boolean enabled)
	{
		pluginEnabled = enabled;
	}
	
	public boolean useDigimarcDecodeEngine()
	{
		// True only when the symbology and the license are both enabled and no plugin is enabled.
		return (digimarcSymbologyEnabled && digimarcLicenseEnabled && !pluginEnabled);
	}

    native static String GetDigimarcSDKVersion();
    public native int ConfigureLUMADigimarc(int width, int height, int rowStride);
    public native int ConfigureCHROMADigimarc(int width, int height, int rowStride, int pixelStride);
    public native int DecodeLUMA(byte[] imgData);
    public native int DecodeCHROMA(byte[] bufferU, byte[] bufferV);
    public native void SetMAXProcessingTime(int maxtime);
    private native static int InitDigimarc();
    private static native void SetDataFormatMode(int formatMode);
}
