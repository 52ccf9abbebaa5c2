/*
 * Gson target for a placeholder record. phID is the key used to look up its category values, and
 * every other field, flags included, is kept as raw string text.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class PlaceHolderData 
{
	@SerializedName("phID")
	public String phId;
	
	@SerializedName("TagStatus_ts")
	public String tagStatusTs;
	
	@SerializedName("phMinor")
	public String phMinor;
	
	@SerializedName("phMajor")
	public String phMajor;
	
	@SerializedName("taMac")
	public String taMac;
	
	@SerializedName("overrideProfGlobalSettings")
	public String overrideProfGlobalSettings;
	
	@SerializedName("proximity")
	public String proximity;
	
	/**
	 * Held as text rather than a boolean, so any test must compare strings.
	 */
	@SerializedName("enableNotificationRegions")
	public String enableNotificationRegions;
}
