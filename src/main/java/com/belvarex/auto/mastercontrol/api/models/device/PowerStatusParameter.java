/*
 * Mutable pair of ints, electricity and chargingStatus, with plain getters and setters; no range
 * checks, and the same two fields also sit in StatusParameter.
 */
package com.belvarex.auto.mastercontrol.api.models.device;

public class PowerStatusParameter {
    private int electricity;

    private int chargingStatus;

    public int getElectricity() {
        return electricity;
    }

    public void setElectricity(int electricity) {
        this.electricity = electricity;
    }

    public int getChargingStatus() {
        return chargingStatus;
    }

    public void setChargingStatus(int chargingStatus) {
        this.chargingStatus = chargingStatus;
    }
}
