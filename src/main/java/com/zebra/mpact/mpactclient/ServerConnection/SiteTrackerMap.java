/*
 * Holds the three shared state instances of the site tracker machine, numbered 0 to 2; contexts
 * switch among these same objects.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * <p>
 * Abstract SiteTrackerMap class.
 * </p>
 * 
 */
abstract class SiteTrackerMap {

	public static final LostState LOST = new LostState("SiteTrackerMap.LOST", 0);
	public static final FoundState FOUND = new FoundState("SiteTrackerMap.FOUND", 1);
	public static final NeedCandidatesState NEED_CANDIDATES = new NeedCandidatesState("SiteTrackerMap.NEED_CANDIDATES", 2);

}
