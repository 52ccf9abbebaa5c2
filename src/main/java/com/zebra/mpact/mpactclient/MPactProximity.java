package com.zebra.mpact.mpactclient;

/**
 * Proximity ranges: Immediate is 0.5 m, Near 4 m, Far any distance.
 */
public enum MPactProximity {
    Immediate, Near, Far
}
