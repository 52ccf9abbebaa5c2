/*
 * Gson maps the data array to entries, which stay null if the key is absent.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class QueryData 
{
	@SerializedName("data")
	public QueryEntry[] entries;
}
