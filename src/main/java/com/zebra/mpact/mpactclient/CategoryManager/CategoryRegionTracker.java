package com.zebra.mpact.mpactclient.CategoryManager;

import com.zebra.mpact.mpactclient.JSON.PlaceHolderData;
import com.zebra.mpact.mpactclient.JSON.QueryEntry;
import com.zebra.mpact.mpactclient.MPactCategoryValue;
import com.zebra.mpact.mpactclient.MPactClientNotifier;
import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;
import com.zebra.mpact.mpactclient.MPactLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Tracks which category values are inside their region. placeholders maps a phId to a set of
 * shared values, and regions lists inside values oldest sighting first. A value exits once it has
 * not been renewed for more than 20 seconds.
 */
public class CategoryRegionTracker 
{
    private MPactLogger logger = MPactLogger.getInstance();
    protected MPactClientNotifier notifier = null;
    private final HashMap categories = new HashMap();
    private final List regions = new LinkedList();
    private HashMap placeholders;
    private int generation = 0;
    
    /**
     * Returns the one shared object for a category and value pair, creating it on first use. A
     * pair listed under several placeholders therefore enters and exits only once.
     */
    private TrackedCategoryValue getOrCreateValue(String cName, String cvName)
    {
    	TrackedCategoryValue value = null;
    	
        synchronized (categories)
        {
        	HashMap tracked = (HashMap)categories.get(cName);
        	if (tracked == null) {
        		tracked = new HashMap();
        		categories.put(cName, tracked);
        	}
        	value = (TrackedCategoryValue)tracked.get(cvName);
        	if (value == null) {
		        value = new TrackedCategoryValue();
		        value.setCategory(cName);
		        value.setValue(cvName);
		        // State 0 = outside the region.
		        value.setState(0);
		        // New values take the current generation, so the sweep in updatePlaceholders keeps
		        // them.
		        value.setGeneration(generation);
		        tracked.put(cvName, value);
        	}
        }

        return value;
    }

    /**
     * A null value is ignored. A category map is dropped once its last value goes, so categories
     * never holds empty maps.
     */
    private void removeValue(TrackedCategoryValue value)
    {
    	if (value == null) {
    		return;
    	}
    	
        synchronized (categories)
        {
        	if (value.getState() == 0) {
        		regions.remove(value);
        	}
        	HashMap tracked = (HashMap)categories.get(value.getCategory());
        	if (tracked != null) {
        		tracked.remove(value.getValue());
        		if (tracked.isEmpty()) {
        			categories.remove(value.getCategory());
        		}
        	}
        }
    }    
    
    private void enterRegion(TrackedCategoryValue value)
    {
    	// Renew timer and re-add to list as most recently seen value.
        int originalState = value.getState();
        value.setTimestamp((new Date()).getTime());
        // State 1 = inside the region.
        value.setState(1);
        
        synchronized (regions)
        {
        	// Removing before adding keeps each value listed once and moves it to the tail. That
        	// keeps the list ordered by last sighting, which exitExpiredRegions depends on.
        	regions.remove(value);
        	regions.add(value);
        }
        
        // If the state changed from OUTSIDE to INSIDE, notify app.
        if (originalState == 0) {
        	logger.log( MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Entered category region: " + value.getCategory() + "," + value.getValue() );
            
            if (notifier != null) {
            	notifier.didDetermineState(value.getState(), value);
            }
        }
    }

    /**
     * States are reset to outside without sending exit notifications.
     */
    private void clearRegions()
    {
    	synchronized (regions) {
    		Iterator i = regions.iterator();
    		while (i.hasNext()) {
    			// State 0 = outside the region.
    			((TrackedCategoryValue)i.next()).setState(0);
    		}
    		regions.clear();
    	}
    }
    
	public void reset() 
	{
		clearRegions();		
	}

	/**
	 * Does nothing for a null placeholder or phId, an unknown phId, or when no placeholder map is
	 * loaded. Otherwise every value under the phId is entered or renewed.
	 */
	public void enterRegionsFor(PlaceHolderData placeholder) 
	{
    	if (placeholder == null) {
    		return;
    	}

    	// Validate input
    	if (placeholders == null) {
    		return;
    	}
    	String phId = placeholder.phId;
    	if (phId == null) {
    		return;
    	}

    	// Get set of CVL for the placeholder
    	Set check = (Set)placeholders.get(phId);
    	if (check == null) {
    		// No placeholder found, no regions to enter/exit.
    		return;
    	}
    	
    	// Iterate over CVLs
    	Iterator i = check.iterator();
    	while (i.hasNext()) {
    		TrackedCategoryValue v = (TrackedCategoryValue)i.next();
    		
    		// Enter current value (may be the same value as the last time this tag was entered, so just renew. Use helper method as it handles all the details.
    		enterRegion(v);
    	}
		
	}

	public void setNotifier(MPactClientNotifier clientNotifier) 
	{
		notifier = clientNotifier;
		
	}

	
	public void updatePlaceholders(QueryEntry[] entries) 
	{
		// Bump update generation
		generation++;
		// Generation 0 marks values dropped from tracking, so the counter skips it. Past
		// Integer.MAX_VALUE it climbs through negatives and jumps from -1 to 1.
		if (generation == 0) {
			generation++;
		}
		
		// Collapse QueryEntries into placeholders, based on phId.
		HashMap nPlaceholders = null;
		// With null entries the new map stays null. Every old value is then swept, and lookups
		// find nothing until the next update.
		if (entries != null) {
	    	// Populate a map of phId to values
			nPlaceholders = new HashMap();
			
	    	// Iterate over entries and collapse them by phID
	    	for (int i=0; i<entries.length; i++) {
	    		QueryEntry entry = entries[i];
	
	    		if (entry.cvl != null) {
		    		String phId = entry.cvl.phId;
		    		String caName = entry.cvl.caName;
		    		String cvName = entry.cvl.cvName;
	    			
		    		logger.log( MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "placeholder " + phId + " has CVL(" + caName + ", " + cvName + ")" );
	    			
					// Skip entries that have a null phId, caName, or cvName.
					if (phId == null) {
						continue;
					}
					if (caName == null) {
						continue;
					}
					if (cvName == null) {
						continue;
					}
					
		    		Set pms  = (Set)nPlaceholders.get(phId);
		    		if (pms == null) {
		    			pms = new HashSet();
		    			nPlaceholders.put(phId, pms);
		    		}
		    		
		    		// Add current CVL to set under phID
		    		TrackedCategoryValue value = getOrCreateValue(caName, cvName);
		    		// Stamping marks the value as still listed, so shared values reused from the
		    		// last update survive the sweep below.
		    		value.setGeneration(generation);
		    		pms.add(value);
	    		}
	    	}
		}
		
		// Remove tracking for values no longer seen in updates.
        if (placeholders != null) {
        	// Walks the previous map and removes values this update did not restamp. Values
        	// already at generation 0 were dropped earlier and are skipped.
        	Iterator aList = placeholders.values().iterator();
	        
	        while (aList.hasNext()) {
	        	Set aSet = (Set)aList.next();
	        	
	        	Iterator aValue = aSet.iterator();
	        	while (aValue.hasNext()) {
		        	TrackedCategoryValue tValue = (TrackedCategoryValue)aValue.next();
		        	if (tValue.getGeneration() != generation && tValue.getGeneration() != 0) {
			        	removeValue(tValue);
		        		
		        		// Leave copy around, may need for exiting regions.
		        		tValue.setGeneration(0);
		        	}
	        	}
	        }
        }
        
        // Swap pointer to new placeholders map in.
        placeholders = nPlaceholders;
	}

	/**
	 * Returns the stored set itself, not a copy. Returns null for a null placeholder or phId, no
	 * loaded map, or an unknown phId.
	 */
	public Set getValuesFor(PlaceHolderData placeholder) 
	{
		Set foundValues = null;
    	if (placeholder == null) {
    		return foundValues;
    	}

    	// Validate input
    	if (placeholders == null) {
    		return foundValues;
    	}
    	String phId = placeholder.phId;
    	if (phId == null) {
    		return foundValues;
    	}

    	foundValues = (Set)placeholders.get(phId);

    	return foundValues;
	}

	public void clear() 
	{	
		clearRegions();
	}

	/**
	 * Only the head needs checking because regions is ordered oldest first. The scan stops at the
	 * first value seen within the last 20,000 ms.
	 */
	public void exitExpiredRegions() 
	{
		if (regions.isEmpty()) {
			// No values in list.
			return;
		}
		
		HashSet exits = new HashSet();
		
		long now = (new Date()).getTime();
		synchronized (regions) {
	        boolean done = false;
	        while (!done && !regions.isEmpty()) {
	            TrackedCategoryValue value = (TrackedCategoryValue)regions.get(0);
	            
        		// Calculate delta.
	            long nowDelta = now - value.getTimestamp();
	            // Values not seen for more than 20 seconds have expired.
	            if (nowDelta > 20000L) {
	            	// Expired, remove from list.
		        	regions.remove(0);
		        	// State is set to 0 before notifying, so the listener receives the outside
		        	// state.
		        	value.setState(0);
		        	
		        	exits.add(value);
	            }
	            else {
	            	// Reached first value not exceeding expiration timeout.
	            	done = true;
	            }
	        }
	        	
		}
		
		// Send exit notifications
		Iterator i = exits.iterator();
		// Notifications go out after the regions lock is released, so notifier callbacks never run
		// while holding it.
		while (i.hasNext()) {
			TrackedCategoryValue value = (TrackedCategoryValue)i.next();

			logger.log( MPactLogZone.MPactLogZoneWinner, MPactLogLevel.MPactLogLevelDebug, "Exited category region: " + value.getCategory() + "," + value.getValue() );
			
			if (notifier != null) {
				notifier.didDetermineState(value.getState(), value);
			}
		}
	}
}
