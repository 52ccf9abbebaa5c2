package com.zebra.mpact.mpactclient;

/**
 * The kinds of beacon frames the client can track; chosen by the server configuration's beaconMode.
 */
public enum MPactBeaconType {
    MPact, BatterySave, iBeacon, SecureCast
}
