package com.ibm.retail.mobile.device.msg;

import android.support.annotation.NonNull;

/**
 * The NRSCLocationMsg class represents a message received from the host dws sent 
 * to the device giving the user NRSC location information
 */
public interface NRSCLocationMsg extends MobileMsg {
    /**
     * Type of NRSC Event. (1) Entry Event, (2) Exit Event.
     */
    enum EventType {
        /**
         * toString gives the lowercase wire value, not the constant name, so Enum.valueOf on it
         * finds nothing. Map back by comparing toString results instead.
         */
        ENTRY ("entry"),
        EXIT ("exit");

        /**
         * Set only in the constructor, so each constant's value is fixed.
         */
        private String mName;

        EventType (String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    String COPYRIGHT = "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";

    /**
     * The tag to use to set this type of text
     */
    public static final String MESSAGE_TYPE = "NRSCLocationMsg";

    /**
     * The tag specifying the location id of the NRSC cell device
     */
    public static final String LOCATION_ID_TAG = "nrscLocationId";

    /**
     * The tag specifying the location event type of the NRSC cell device
     */
    public static final String LOCATION_EVENT_TYPE_TAG = "nrscLocationEventType";

    /**
     * Get the locationId of the message
     * @return The locationId of the NRSCLocationMsg
     */
    String getLocationId ();

    /**
     * Set the locationId of the message
     * @param locationId The locationId to set into the NRSCLocationMsg
     */
    void setLocationId (@NonNull String locationId);

    /**
     * Get the eventType of the message
     * @return The eventType of the NRSCLocationMsg
     */
    EventType getEventType ();

    /**
     * Set the EventType of the message
     * @param eventType eventType of the message to the NRSCLocationMsg
     */
    void setEventType (@NonNull EventType eventType);
}
