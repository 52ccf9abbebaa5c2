package com.zebra.mpact.mpactclient.ServerConnection;

import com.zebra.mpact.mpactclient.JSON.QueryEntry;
import com.zebra.mpact.mpactclient.MPactBeaconType;

public interface ServerCallback {

	public void onStopped();
	
	public void onSiteFound(String siID);
	
	public void onBeacon(String beaconID, MPactBeaconType type, double rssi, long timeMS);
	
	public void onSitesQueried(QueryEntry[] queryResults);

	public boolean onRegionStatus(int status, long timeMS, boolean fromBeacon);

	public void onTagsReceived(QueryEntry[] queryResults);
	
}
