package com.zebra.mpact.mpactclient;

import java.util.Collection;

/**
 * Receives every non-empty collection of ranged beacons.
 */
public interface RangeListener {
    void onRange( Collection beacons );
}
