package com.belvarex.auto.mastercontrol.api.models.event;

import java.util.Date;

/**
 * An event's time and, when it could be located, its place.
 */
public class EventParameter {
    private Date eventDate;
    /**
     * Boxed, so an event that could not be located leaves lat and lng null. Once set, they are
     * never null.
     */
    private Double lat;
    private Double lng;
    private String location;

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
