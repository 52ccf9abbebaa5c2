/*
 * Wraps a SiteTrackerContext and fires each event on it while synchronized on that context, so
 * timer threads and callers never run transitions at once. Seen site ids are shortened to
 * six-character prefixes and collected in siteIds under that set's own lock. A SiteFlushTask hands
 * them to the listener every minute, and an IdleCheckTask fires LeftSite once lastActivity is more
 * than twenty minutes old. The constructor starts the machine, so events can be sent as soon as it
 * returns.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * <p>
 * Drives the site tracker state machine, collects seen site ids and reports
 * them and site loss to a listener.
 * </p>
 * <p>
 * The state map consists of the following states: LOST, FOUND and
 * NEED_CANDIDATES.
 * </p>
 * 
 */
public class ServerConnectionManager {

	/**
	 * Package-visible so IdleCheckTask can lock it and fire leftSite; every event call in this
	 * class is made inside synchronized on it.
	 */
	SiteTrackerContext stateMachine;

	private Timer refreshTimer;
	private Timer idleTimer;
	private SiteTrackerListener callback = null;
	/**
	 * Epoch milliseconds that IdleCheckTask measures against; set here so the first idle check
	 * counts from creation.
	 */
	long lastActivity;
	/**
	 * Package-visible for SiteFlushTask; guarded by its own monitor, not the state machine lock.
	 */
	Set siteIds;
	private String currentSite = null;
	private Set pendingSites = new HashSet();
	
	public ServerConnectionManager(SiteTrackerListener managerCallback) {
		callback = managerCallback;
		siteIds = new HashSet();
		lastActivity = (new Date()).getTime();
		
		LoggerPrintStream p = new LoggerPrintStream();
		stateMachine = new SiteTrackerContext(this);
		stateMachine.setDebugStream(p);
		// Debugging is on, so each transition's trace lines go to the LoggerPrintStream.
		stateMachine.setDebugEnabled(true);

		// The context begins in SiteTrackerMap.LOST, so this runs that state's onStart.
		stateMachine.start();
	}

	public void queryServer() {
		synchronized (stateMachine) {
			stateMachine.queryServer();
		}
	}

	public void processBeacon(String id) {
		synchronized (stateMachine) {
			stateMachine.processBeacon(id);
		}
	}
	
	public String getCurrentSite() {
		return currentSite;
	}

	public void foundSite(String id) {
		if (id == null) {
			// Nothing to do.
			return;
		}
		
		// Set before the FoundSite event, so getCurrentSite already returns the new id while the
		// transition runs; a null id leaves both the site and the machine unchanged.
		currentSite = id;

		synchronized (stateMachine) {
			stateMachine.foundSite();
		}
	}

	public void stopStateMachine() {
		synchronized (stateMachine) {
			stateMachine.stop();
		}
	}

	// Add the first six characters of siteID to the set.
	public void addSiteId(String siteID) {
		if ((siteID == null)) {
			return;
		}
		
		// For "ABCDEFGH" the prefix is "ABCDEF"; a shorter id such as "AB" is kept whole, and a
		// repeated prefix is stored once.
		String prefix = siteID.substring(0, Math.min(6, siteID.length()));
		

		synchronized (siteIds) {
			siteIds.add(prefix);
		}
	}
	
	public void flushSiteIds() {
		if (callback != null) {
			String[] siteArray;
			synchronized (siteIds) {
				// The array is copied under the lock and the listener is called outside it; the
				// set is not cleared, so the same ids are sent again on later flushes until
				// clearSiteIds runs.
				siteArray = new String[siteIds.size()];
				siteIds.toArray(siteArray);
			}
			
		    callback.onTagsFound(siteArray);
		}
	}
	
	public void startRefreshTimer() {
		// Refreshed even when the timer already runs, so each call pushes the LeftSite check back
		// by a full twenty minutes.
		lastActivity = (new Date()).getTime();
		if (refreshTimer == null) {
    		refreshTimer = new Timer();
    		// First check after one minute, then every minute, so LeftSite fires at the first
    		// check more than twenty minutes after the last refresh, about 20 to 21 minutes.
    		refreshTimer.scheduleAtFixedRate( new IdleCheckTask(this), 60000, 60000 );
    	}		
	}
	
	public void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			// A cancelled Timer cannot schedule again, so the field is nulled to let the next
			// start create a new one.
			refreshTimer = null;
		}
	}
	
	public void startIdleTimer() {
		if (idleTimer == null) {
			idleTimer = new Timer();
    		// The first flush runs after one second, then every minute.
    		idleTimer.scheduleAtFixedRate( new SiteFlushTask(this), 1000, 60000 );
		}
	}
	
	public void stopIdleTimer() {
		if (idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
	}
	
	public void clearSiteIds() {
		synchronized (siteIds) {
			siteIds.clear();
		}
	}

	public void handleLostSite() {
		if (callback != null) {
			callback.onSiteLost();
		}
	}

}
