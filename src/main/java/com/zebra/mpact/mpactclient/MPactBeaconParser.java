package com.zebra.mpact.mpactclient;

import android.bluetooth.BluetoothDevice;

import org.altbeacon.beacon.Beacon;

/**
 * Parses MPact frames: iBeacon frames of the MPact UUID, whose major and minor high byte hold the
 * tag's ID and whose minor low byte holds its battery level. Other frames are left to the next parser.
 */
public class MPactBeaconParser extends IBeaconParser {
    static final String MPACT_UUID = "fe913213-b311-4a42-8c16-47faeac938db";

    @Override
    public Beacon fromScanData( byte[] scanData, int rssi, BluetoothDevice device, long timestampMs ) {
        Beacon beacon = super.fromScanData( scanData, rssi, device, timestampMs );
        if ( beacon == null || !MPACT_UUID.equalsIgnoreCase( beacon.getId1().toString() ) ) {
            return null;
        }
        return beacon;
    }
}
