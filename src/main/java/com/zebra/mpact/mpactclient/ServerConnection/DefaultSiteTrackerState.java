package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * <p>
 * DefaultSiteTrackerState class.
 * </p>
 * 
 */
public class DefaultSiteTrackerState extends SiteTrackerState
{
	/**
	 * <p>
	 * DefaultSiteTrackerState constructor.
	 * </p>
	 * 
	 * @param s
	 *            a String
	 * @param ord
	 *            an int
	 */
	protected DefaultSiteTrackerState(String s, int ord) {
		// Adds no handlers: Start and Reset do nothing, and every other transition throws.
		super(s, ord);
	}
}
