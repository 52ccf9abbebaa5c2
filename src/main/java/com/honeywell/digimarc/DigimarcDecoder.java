package com.honeywell.digimarc;

// ----------------------------------------------------------------------------
/**
 * Container for configuring Digimarc decode
 */
public class DigimarcDecoder
{
	/**
	 * Ordinals are sent to native code: COMPATIBLE 0, ENHANCED 1, NATIVE 2, so keep this order.
	 */
	public enum Digimarc_DataFormatMode
	{
		DIGIMARC_COMPATIBLE,
		DIGIMARC_ENHANCED,
		DIGIMARC_NATIVE,
	}
	
	///////////Public Interface ////////////
	
	
	/**
	 * This method returns if Digimarc license is activated or not
	 * @return boolean value
	 */
	public static boolean isLicenseEnabled()
	{
		DigimarcDecodeManager digimarcDecodeManager = DigimarcDecodeManager.getInstance();
		// License state comes from the SDK version string; the first call here also creates the
		// manager and runs native init.
		return !(digimarcDecodeManager.GetDigimarcSDKVersion().equals("LICENSE_FAILED"));
	}

    /**
     * Method returns the version of Digimarc engine
     * @return String
     */
    public static String getVersion()
    {
        DigimarcDecodeManager digimarcDecodeManager = DigimarcDecodeManager.getInstance();
        String digimarc_SdkVersion = digimarcDecodeManager.GetDigimarcSDKVersion();
        // Returns an empty string rather than the LICENSE_FAILED marker when the license check
        // failed.
        if(digimarc_SdkVersion.equals("LICENSE_FAILED"))
            return "";
        else
            return digimarc_SdkVersion;
    }

	/**
	 * Method returns the current Digimarc data format mode
	 * @return Digimarc_DataFormatMode
	 * @see DigimarcDecoder#setDigimarcDataFormatMode(Digimarc_DataFormatMode)
	 */
	public static Digimarc_DataFormatMode getDigimarcDataFormatMode()
	{
		return DigimarcDecodeManager.getInstance().getDigimarcDataFormatMode();
	}

	/**
	 * Sets Digimarc data format mode
	 * @param formatMode - data format mode
	 * <ul>
	 * <li>	{@link Digimarc_DataFormatMode#DIGIMARC_COMPATIBLE}. - To use Digimarc Compatible Format of Data.</li>
	 * <li>	{@link Digimarc_DataFormatMode#DIGIMARC_ENHANCED}. - To use Digimarc Enhanced Format of Data</li>
	 * <li>	{@link Digimarc_DataFormatMode#DIGIMARC_NATIVE}. - To use Digimarc Native Format of Data.</li>
	 * </ul>
	 * @see DigimarcDecoder#getDigimarcDataFormatMode()
	 */
	public static void setDigimarcDataFormatMode(Digimarc_DataFormatMode formatMode)
	{
		// Updates the shared static mode and pushes it to the native decoder in one call.
		DigimarcDecodeManager.getInstance().setDigimarcDataFormatMode(formatMode);
	}
	
	/**
	 * This method returns the state of Digimarc symbology
	 * @return Returns a true value if the Digimarc symbology is enabled.
	 * Returns a false value if the Digimarc symbology is disabled.
	 */
	public static boolean isDigimarcSymbologyEnabled() 
	{
		return DigimarcDecodeManager.getInstance().isDigimarcSymbologyEnabled();
	}
	
	/**
	 * Method to configure Digimarc maximum allowed processing time  
	 * @param maxTime - max allowed processing time to decode a given image,
	 * accepted only between 150 and 500 inclusive.
	 * @return Returns 1 if the max processing time is configured, else returns 0.
	 * @see DigimarcDecoder#isDigimarcSymbologyEnabled()
	 */
	public static int setMaxDigimarcProcessingTime(int maxTime)
	{
		// Values outside 150 to 500, e.g. 149 or 501, return 0 without reaching the native
		// decoder, and nothing is stored.
		if(maxTime >= 150 && maxTime <= 500)
		{
			DigimarcDecodeManager.getInstance().SetMAXProcessingTime(maxTime);
			return 1;
		}
		return 0;
	}
	
	//////////// Public Interface ///////////////
}
