/*
 * Gson target whose queryData key holds the result entry wrapper.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class ResponseBody 
{
	@SerializedName("queryData")
	public QueryData result;
}
