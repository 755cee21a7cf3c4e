/*
 * One driving status, which DrivingParser copies from byte 5 of a frame as a signed value.
 */
package com.belvarex.auto.mastercontrol.cmd.local.model;

public class DrivingResult {
    private int drivingStatus;

    public int getDrivingStatus() {
        return drivingStatus;
    }

    public void setDrivingStatus(int drivingStatus) {
        this.drivingStatus = drivingStatus;
    }
}
