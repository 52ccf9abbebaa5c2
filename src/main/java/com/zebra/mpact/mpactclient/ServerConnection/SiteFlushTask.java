/*
 * Timer task that passes the collected site id prefixes to the listener through flushSiteIds, but
 * only while siteIds is non-empty.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.TimerTask;

class SiteFlushTask extends TimerTask
{
	final ServerConnectionManager tracker;
	
	SiteFlushTask(ServerConnectionManager inTracker) 
	{
		super();
		tracker = inTracker;
	}
	
	@Override
	public void run() 
	{
		// Flush beacons if we have pending sites.
		if (tracker.siteIds.size() > 0) {
			tracker.flushSiteIds();
		}
	}
}
