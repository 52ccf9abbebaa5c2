/*
 * Methods a listener implements to receive server events: stop, a found site, beacon settings,
 * query results, region status and tags.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import com.zebra.mpact.mpactclient.JSON.QueryEntry;
import com.zebra.mpact.mpactclient.MPactBeaconType;

public interface ServerCallback {

	public void onStopped();
	
	public void onSiteFound(String siID);
	
	public void onBeacon(String uuid, MPactBeaconType beaconType, double proximity, long reportIntervalMs);
	
	public void onSitesQueried(QueryEntry[] queryResults);

	/**
	 * Unlike the other callbacks, this one returns a boolean answer.
	 */
	public boolean onRegionStatus(int scanPeriodIndex, long periodMs, boolean apply);

	public void onTagsReceived(QueryEntry[] queryResults);
	
}
