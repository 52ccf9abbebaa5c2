package com.zebra.mpact.mpactclient;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

import java.util.Map;

/**
 * Parses iBeacon frames; a frame from a tag of the current site becomes an MPactBeacon carrying its tag ID.
 */
public class IBeaconParser extends BeaconParser {
    private static Map tagMap;

    public IBeaconParser() {
        setBeaconLayout( "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" );
    }

    /**
     * @param map the site's tags by tag ID, or null
     */
    static void setTagMap( Map map ) {
        tagMap = map;
    }

    @Override
    public Beacon fromScanData( byte[] scanData, int rssi, BluetoothDevice device, long timestampMs ) {
        String tagId = MPactBeacon.findTagId( tagMap, device == null ? null : device.getAddress() );
        if ( tagId == null ) {
            return super.fromScanData( scanData, rssi, device, timestampMs );
        }
        return fromScanData( scanData, rssi, device, timestampMs, new MPactBeacon( tagId ) );
    }
}
