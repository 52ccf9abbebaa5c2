/*
 * Gson binds each JSON key to a field through @SerializedName, so field names can change but the
 * annotation strings must match the server's keys.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class BeaconConfig {

	/**
	 * Every setting, including periods and frequency, is kept as a string, so numeric values must
	 * be parsed before use.
	 */
	@SerializedName("UUID")
	public String uuid;
	
	@SerializedName("beaconMode")
	public String beaconMode;
	
	@SerializedName("proximity")
	public String proximity;
	
	@SerializedName("clientUpdateFrequency")
	public String clientUpdateFrequency;
	
	@SerializedName("foregroundScanPeriod")
	public String foregroundScanPeriod;
	
	@SerializedName("foregroundBetweenScanPeriod")
	public String foregroundBetweenScanPeriod;
	
	@SerializedName("backgroundScanPeriod")
	public String backgroundScanPeriod;
	
	@SerializedName("backgroundBetweenScanPeriod")
	public String backgroundBetweenScanPeriod;
}
