package com.zebra.mpact.mpactclient;

import org.altbeacon.beacon.Beacon;

import java.util.Map;

/**
 * A beacon recognised by its Bluetooth address as a tag known to the MPact server.
 */
public class MPactBeacon extends Beacon {
    private final String tagId;

    MPactBeacon( String tagId ) {
        this.tagId = tagId;
    }

    public String getTagId() {
        return tagId;
    }

    /**
     * @return the key of tagMap that is the address (without colons) alone or followed by "ff", or null
     */
    static String findTagId( Map tagMap, String address ) {
        if ( tagMap == null || address == null ) {
            return null;
        }
        String mac = address.replace( ":", "" );
        for ( Object key : tagMap.keySet() ) {
            String id = (String) key;
            if ( id.equalsIgnoreCase( mac ) || id.equalsIgnoreCase( mac + "ff" ) ) {
                return id;
            }
        }
        return null;
    }
}
