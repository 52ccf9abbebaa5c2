/*
 * Gson wrapper whose configDV key holds the beacon settings object.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class DeviceConfig {

	@SerializedName("configDV")
	public BeaconConfig configDv;
	
}
