/*
 * A latitude and a longitude kept as BigDecimal, set through two setters and never read back.
 */
package com.belvarex.auto.mastercontrol.api.models.device;

import java.math.BigDecimal;

public class LocationInfo {
    private BigDecimal lat;
    private BigDecimal lng;

    public void setLat(BigDecimal lat) {
        this.lat = lat;
    }

    public void setLng(BigDecimal lng) {
        this.lng = lng;
    }
}
