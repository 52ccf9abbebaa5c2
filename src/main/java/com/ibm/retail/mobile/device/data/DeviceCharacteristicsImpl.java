package com.ibm.retail.mobile.device.data;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.util.Log;

import java.util.HashMap;

public class DeviceCharacteristicsImpl implements DeviceCharacteristics {

	static final String COPYRIGHT = "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Corp.\n\n";
	static private final Log log = new Log(DeviceCharacteristicsImpl.class);
	/**
	 * This is set on the first successful getInstance call and reused after that.
	 */
	public static DeviceCharacteristics instance;
	/**
	 * This holds the map built by the latest setDeviceCharacteristics call. Each call replaces it.
	 */
	protected HashMap characteristics;
	protected HashMap mobileDeviceCharacteristics = new HashMap();
	
    /**
     * Returns the shared instance of DeviceCharacteristics.
     * 
     * @return DeviceCharacteristics 
     */
    public static DeviceCharacteristics getInstance() {
        // If the factory fails, the error is logged and null is returned. instance stays null, so
        // the next call tries again.
        try  {
	        if(instance == null) {
					instance = (DeviceCharacteristics) FactoryImpl.getInstance().createObject("DeviceCharacteristics");
	        }
        } catch (DeviceException de) {
            log.error("Unable to create DeviceCharacteristics object.", de);
        }
		return instance;
	}
	
	/**
	 * Returns the set of mobile display characteristics stored for the specified device.
	 * 
	 * @return Map - mobile display characteristics of the device.
	 */
	public HashMap getDeviceCharacteristics(String hostName) {
		// This returns null for a host name that was never set.
		return (HashMap)mobileDeviceCharacteristics.get(hostName);
	}
	
	/**
	 * Sets the set of mobile display characteristics for the mobile device specified by the "Name" or "IP address" 
	 * into a Map which is stored for later use.
	 * 
	 * @param deviceName - name or IP address of the mobile device.
	 * @param vendorID - vendor ID used to determine the display type.
	 * @param platformType - platform type of the device.
	 */
	synchronized public HashMap setDeviceCharacteristics(String deviceName,
			String vendorID, String platformType) {
		// The field is protected and non-final, so it is recreated if it has been set to null.
		if(mobileDeviceCharacteristics == null) {
			mobileDeviceCharacteristics = new HashMap();
		}
		// A fresh map is built on each call, so maps returned earlier are not changed. The device
		// type is always SHOPPER_DEVICE. Calling again with the same deviceName replaces that
		// device's entry.
		characteristics = new HashMap();
		characteristics.put(DeviceCharacteristics.DEVICE_TYPE, DeviceCharacteristics.SHOPPER_DEVICE);
		characteristics.put(DeviceCharacteristics.DISPLAY_TYPE, getDisplayTypeForVendorID(vendorID));
		characteristics.put(DeviceCharacteristics.PLATFORM_TYPE, platformType);
		mobileDeviceCharacteristics.put(deviceName, characteristics);
		return characteristics;
	}
	
	/**
	 * This operation handles getting the displayType based upon the vendorID argument.
	 * @return String - display Type
	 */
	public String getDisplayTypeForVendorID(String vendorID) {
		// Any vendor ID other than the two checked falls back to Android; for example, "1234"
		// gives DISPLAY_ANDROID. A null vendorID throws NullPointerException.
		String displayType = DISPLAY_ANDROID; 
		if(vendorID.equals("9998")) {	
			displayType = DISPLAY_APPLE; 
		} else if (vendorID.equals("6666")) {
			displayType = DISPLAY_WINDOWS; 
		}
		return displayType;
	}
	
	
	static String copyright() {
        return COPYRIGHT;
    }
}
