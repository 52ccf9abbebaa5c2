/*
 * Gson target for a Cvl record: a placeholder id with the category name and value name tied to it.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class CvlData {

		@SerializedName("phID")
		public String phId;
		
		@SerializedName("caName")
		public String caName;
		
		@SerializedName("cvName")
		public String cvName;	
}
