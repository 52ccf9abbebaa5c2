/*
 * Exposes one MPactService to the application through a single process-wide instance. bind stores
 * one ServiceConnection per consumer in connections and binds the service with BIND_AUTO_CREATE.
 * Once it is connected, the service field comes from the LocalBinder and the consumer is notified.
 * The settings, Start and Stop calls pass straight to that service, so they need a connection
 * first; before one exists the field is null and they throw NullPointerException.
 */
package com.zebra.mpact.mpactclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's handle on MPactService: binds consumers to it and passes settings, start and stop on.
 */
public class MPactClient {
    private static MPactClient instance;

    private final Map connections = new HashMap();
    private MPactService service;

    /**
     * The context is not used.
     */
    public static synchronized MPactClient getInstanceForApplication( Context context ) {
        if ( instance == null ) {
            instance = new MPactClient();
        }
        return instance;
    }

    /**
     * Binds MPactService; the consumer hears onMPactClientServiceConnect once it is bound.
     */
    public void bind( final MPactClientConsumer consumer ) {
        // A second bind by the same consumer is ignored.
        if ( connections.containsKey( consumer ) ) {
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected( ComponentName name, IBinder binder ) {
                service = ( (LocalBinder) binder ).getService();
                consumer.onMPactClientServiceConnect();
            }

            @Override
            public void onServiceDisconnected( ComponentName name ) {
                // This clears the service for every consumer while their connections stay
                // recorded, so isBound returns false until a reconnect.
                service = null;
            }
        };
        connections.put( consumer, connection );
        consumer.bindService( new Intent( consumer.getApplicationContext(), MPactService.class ), connection, Context.BIND_AUTO_CREATE );
    }

    public boolean isBound( MPactClientConsumer consumer ) {
        return service != null && connections.containsKey( consumer );
    }

    public void unBind( MPactClientConsumer consumer ) {
        ServiceConnection connection = (ServiceConnection) connections.remove( consumer );
        if ( connection != null ) {
            consumer.unbindService( connection );
        }
        // The service reference is dropped only after the last consumer has unbound.
        if ( connections.isEmpty() ) {
            service = null;
        }
    }

    public void setNotifier( MPactClientNotifier notifier ) {
        service.setClientNotifier( notifier );
    }

    public void setBeaconType( MPactBeaconType beaconType ) {
        service.setBeaconType( beaconType );
    }

    public String getiBeaconUUID() {
        return service.getIBeaconUUID();
    }

    /**
     * Changes the UUID, ranging the new one at once if scanning.
     */
    public void setiBeaconUUID( String uuid ) {
        // Pausing, then setting, then restarting makes the new UUID take effect at once.
        if ( service.scanning ) {
            service.pauseTracking();
            service.setIBeaconUUID( uuid );
            service.startTracking();
        } else {
            service.setIBeaconUUID( uuid );
        }
    }

    public MPactProximity getProximityRange() {
        double threshold = service.getProximityThreshold();
        // For example, a threshold of 0.5 gives Immediate, 2.0 gives Near and 4.5 gives Far.
        if ( threshold <= 0.5 ) {
            return MPactProximity.Immediate;
        }
        return threshold <= 4.0 ? MPactProximity.Near : MPactProximity.Far;
    }

    public void setProximityRange( MPactProximity proximity ) {
        service.setProximity( proximity );
    }

    /**
     * Start calls startScanning, and Stop calls stopTracking.
     */
    public void Start() throws RemoteException {
        service.startScanning();
    }

    public void Stop() throws RemoteException {
        service.stopTracking();
    }
}
