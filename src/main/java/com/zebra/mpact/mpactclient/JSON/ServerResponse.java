/*
 * Top-level Gson target for a server reply, leading to the query data.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class ServerResponse 
{
	@SerializedName("body")
	public ResponseBody body;
}
