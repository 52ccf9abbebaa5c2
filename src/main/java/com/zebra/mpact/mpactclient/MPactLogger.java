/*
 * One shared logger. log picks the Android log priority from the level and uses the zone's name as
 * the tag.
 */
package com.zebra.mpact.mpactclient;

import android.util.Log;

/**
 * Writes the client's log to the Android log, tagged by zone.
 */
public class MPactLogger {
    private static final MPactLogger instance = new MPactLogger();

    public static MPactLogger getInstance() {
        return instance;
    }

    public void log( MPactLogZone zone, MPactLogLevel level, String message ) {
        switch ( level ) {
            case MPactLogLevelWarning:
                Log.w( zone.name(), message );
                break;
            case MPactLogLevelInfo:
                Log.i( zone.name(), message );
                break;
            // Debug, and any level without its own case, is written with Log.d.
            default:
                Log.d( zone.name(), message );
        }
    }
}
