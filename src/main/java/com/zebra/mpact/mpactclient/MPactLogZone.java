/*
 * Zones of the client's log, used as log tags.
 */
package com.zebra.mpact.mpactclient;

public enum MPactLogZone {
    MPactLogZoneGeneral, MPactLogZoneWinner, MPactLogZoneServer
}
