package com.zebra.mpact.mpactclient;

import java.util.Set;

/**
 * A ranged beacon as an MPact tag, with the server data known for it.
 */
public class MPactTag {
    private int rssi;
    private String tagID;
    private int batteryLife;
    private String manufacturingID;
    private Set categories;
    private double proximity;

    public void setRssi( int rssi ) { this.rssi = rssi; }

    public String getTagID() { return tagID; }

    public void setTagID( String tagID ) { this.tagID = tagID; }

    public int getBatteryLife() { return batteryLife; }

    public void setBatteryLife( int batteryLife ) { this.batteryLife = batteryLife; }

    public String getManufacturingID() { return manufacturingID; }

    public void setManufacturingID( String manufacturingID ) { this.manufacturingID = manufacturingID; }

    public void setCategories( Set categories ) { this.categories = categories; }

    /** @return the distance in metres within which this tag counts as seen */
    public double getProximity() { return proximity; }

    public void setProximity( double proximity ) { this.proximity = proximity; }
}
