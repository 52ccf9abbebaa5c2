/*
 * Gson target for a tag record holding only its siID string.
 */
package com.zebra.mpact.mpactclient.JSON;

import com.google.gson.annotations.SerializedName;

public class TagData {

	@SerializedName("siID")
	public String siId;
}
