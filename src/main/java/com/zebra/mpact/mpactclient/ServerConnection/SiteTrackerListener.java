package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * Describes a class that listens for events of the SiteTracker.
 */
public interface SiteTrackerListener
{
    /**
     * Called when the site is lost.
     */
    void onSiteLost();

    /**
     * Called when tags have been found.
     * @param deviceIDs The IDs of the tags that were found.
     */
    void onTagsFound(String[] deviceIDs);
}
