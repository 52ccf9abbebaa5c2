/*
 * Adds tracking fields to a category value: region state, last-seen time and the update generation
 * that last reported it.
 */
package com.zebra.mpact.mpactclient.CategoryManager;

import com.zebra.mpact.mpactclient.MPactCategoryValue;

public class TrackedCategoryValue extends MPactCategoryValue 
{
	/**
	 * 0 means outside the region and 1 means inside.
	 */
	private int state;
	/**
	 * Epoch milliseconds, as set from Date.getTime().
	 */
	private long   timestamp;
	/**
	 * 0 marks a value dropped from the latest update.
	 */
	private int generation;
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public void setTimestamp(long time) {
		timestamp = time;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setGeneration(int generation) {
		this.generation = generation;
	}
	public int getGeneration() {
		return generation;
	}	
}
