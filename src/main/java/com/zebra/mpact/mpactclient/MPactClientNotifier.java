package com.zebra.mpact.mpactclient;

/**
 * The location events an application receives from MPactService.
 */
public interface MPactClientNotifier {
    void didChangeBeaconType( MPactBeaconType beaconType );

    void didChangeIBeaconUUID( String uuid );

    void didChangeProximityRange( MPactProximity proximity );

    void didDetermineClosestTag( MPactTag tag );

    /** @param state MonitorNotifier.INSIDE or OUTSIDE of the UUID's region */
    void didDetermineState( int state );

    void didDetermineState( int state, MPactCategoryValue value );

    void didDetermineState( int state, Integer major, Integer minor );

    void onBLEServiceCrashed();

    void onUserDeviceNotSupported();
}
