package com.zebra.mpact.mpactclient;

import org.altbeacon.beacon.distance.DistanceCalculator;

/**
 * Free-space path loss: the distance in metres at which the signal falls from the beacon's
 * calibrated 1 m power (txPower) to the received rssi.
 */
public class MPactDistanceCalculator implements DistanceCalculator {
    @Override
    public double calculateDistance( int txPower, double rssi ) {
        if ( rssi == 0 ) {
            return -1.0;  // no signal measured
        }
        return Math.pow( 10.0, ( txPower - rssi ) / 20.0 );
    }
}
