/*
 * One query result item; Gson leaves null any part the JSON lacks, so each part, such as cvl,
 * needs a null check.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class QueryEntry 
{
		@SerializedName("DeviceConfig")
		public DeviceConfig deviceConfig;
		
		@SerializedName("PlaceHolder")
		public PlaceHolderData placeHolder;

		@SerializedName("Tag")
		public TagData tag;
		
		@SerializedName("Cvl")
		public CvlData cvl;
}
