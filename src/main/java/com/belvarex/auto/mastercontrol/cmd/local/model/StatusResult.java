/*
 * Carries the result code inherited from CodeResult plus nine status values. QueryStatusParser
 * fills them in field order from frame bytes 7 to 15.
 */
package com.belvarex.auto.mastercontrol.cmd.local.model;

/**
 * The MCU's reply to the status query.
 */
public class StatusResult extends CodeResult {
    /**
     * This field and every field below come from one signed byte, so they range from -128 to 127;
     * a raw 0xC8 reads as -56, not 200.
     */
    private int electricity;
    private int chargingStatus;
    /**
     * Filled from byte 9; DrivingResult carries a driving status from byte 5 of its own frame.
     */
    private int drivingStatus;
    private int fanStatus;
    private int purifyStatus;
    private int alarmStatus;
    private int locationStatus;
    /**
     * The two temperatures, from bytes 14 and 15, keep their sign, so a raw 0xFB arrives as -5.
     */
    private int seatTemperature;
    private int interiorTemperature;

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

    public int getDrivingStatus() {
        return drivingStatus;
    }

    public void setDrivingStatus(int drivingStatus) {
        this.drivingStatus = drivingStatus;
    }

    public int getFanStatus() {
        return fanStatus;
    }

    public void setFanStatus(int fanStatus) {
        this.fanStatus = fanStatus;
    }

    public int getPurifyStatus() {
        return purifyStatus;
    }

    public void setPurifyStatus(int purifyStatus) {
        this.purifyStatus = purifyStatus;
    }

    public int getAlarmStatus() {
        return alarmStatus;
    }

    public void setAlarmStatus(int alarmStatus) {
        this.alarmStatus = alarmStatus;
    }

    public int getLocationStatus() {
        return locationStatus;
    }

    public void setLocationStatus(int locationStatus) {
        this.locationStatus = locationStatus;
    }

    public int getSeatTemperature() {
        return seatTemperature;
    }

    public void setSeatTemperature(int seatTemperature) {
        this.seatTemperature = seatTemperature;
    }

    public int getInteriorTemperature() {
        return interiorTemperature;
    }

    public void setInteriorTemperature(int interiorTemperature) {
        this.interiorTemperature = interiorTemperature;
    }
}
