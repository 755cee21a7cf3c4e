/*
 * Holds a power report's electricity level and charging status as plain ints; PowerParser fills it
 * from frame bytes and LowPowerProcessor reads it.
 */
package com.belvarex.auto.mastercontrol.cmd.local.model;

public class PowerResult {

    int electricity;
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
