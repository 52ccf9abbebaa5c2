package com.ibm.retail.mobile.device.data;

import java.util.HashMap;

/**
 * Interface fields are implicitly public static final, so the constants without "public" are
 * public as well.
 */
public interface DeviceCharacteristics {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Corp.\n\n";
	/**
	 * PLATFORM_TYPE, DEVICE_TYPE and DISPLAY_TYPE are the keys of each per-device map.
	 * SHOPPER_DEVICE, ASSOCIATE_DEVICE and the DISPLAY_ constants are values stored under those
	 * keys.
	 */
	static final String PLATFORM_TYPE = "platformType";
	static final String DEVICE_TYPE = "deviceType";
	static final String SHOPPER_DEVICE = "shopper";
	public static final String ASSOCIATE_DEVICE = "associate";
	static final String DISPLAY_TYPE = "displayType";
	public static final String DISPLAY_ANDROID = "Android";
	public static final String DISPLAY_APPLE = "Apple";
	public static final String DISPLAY_WINDOWS = "Windows";

	/**
	 * Returns the set of mobile display characteristics stored for the specified device.
	 * 
	 * @return Map - mobile display characteristics of the device.
	 */
	public HashMap getDeviceCharacteristics(String hostName);

	/**
	 * Sets the set of mobile display characteristics for the specified device into a Map which is stored 
	 * for later use.
	 * 
	 * @param mobileDeviceIPAddress - Name or IP address of the mobile device.
	 * @param mobilePlatformToDisplayMapGlobalKey - vendor ID used to determine the display type.
	 * @param mobileDisplayPlatformGlobalKey - platform type of the device.
	 */
	public HashMap setDeviceCharacteristics(String mobileDeviceIPAddress,String mobilePlatformToDisplayMapGlobalKey,
			String mobileDisplayPlatformGlobalKey);
	
	public String getDisplayTypeForVendorID(String vendorID);
}
