package com.zebra.mpact.mpactclient;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

import java.util.Map;

/**
 * Parses AltBeacon frames; a frame from a tag of the current site becomes an MPactBeacon carrying its tag ID.
 */
public class AltBeaconTagParser extends BeaconParser {
    private static Map tagMap;

    public AltBeaconTagParser() {
        setBeaconLayout( ALTBEACON_LAYOUT );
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
