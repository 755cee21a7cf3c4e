/*
 * Mutable snapshot of eleven int status fields with plain getters and setters, plus value equality
 * over all of them. ON and OFF give 1 and 0 as named values, but nothing in the class limits any
 * field to them. Two-state flags and plain numbers such as the temperatures share the same int
 * type, so the setters accept any value.
 */
package com.belvarex.auto.mastercontrol.api.models.device;

public class StatusParameter {
    /**
     * Named values 1 and 0 for the on/off style fields; the setters do not check that a field
     * holds one of them.
     */
    public static final int ON = 1;
    public static final int OFF = 0;

    /**
     * Eleven fields in all; equals compares every one, so a new field must also get a check there
     * or it will be ignored by comparisons.
     */
    private int electricity;
    private int chargingStatus;
    private int controlStatus;
    private int drivingStatus;
    private int fanStatus;
    private int purifyStatus;
    private int alarmStatus;
    private int locationStatus;
    private int seatTemperature;
    private int interiorTemperature;
    private int videoMode;

    /**
     * Compares field by field through the getters and returns false at the first difference, so
     * two instances are equal only when all eleven ints match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // StatusParameter, even with identical fields.
        if (obj.getClass() != getClass()) {
            return false;
        }
        StatusParameter other = (StatusParameter) obj;
        if (getElectricity() != other.getElectricity()) {
            return false;
        }
        if (getChargingStatus() != other.getChargingStatus()) {
            return false;
        }
        if (getControlStatus() != other.getControlStatus()) {
            return false;
        }
        if (getDrivingStatus() != other.getDrivingStatus()) {
            return false;
        }
        if (getFanStatus() != other.getFanStatus()) {
            return false;
        }
        if (getPurifyStatus() != other.getPurifyStatus()) {
            return false;
        }
        if (getAlarmStatus() != other.getAlarmStatus()) {
            return false;
        }
        if (getLocationStatus() != other.getLocationStatus()) {
            return false;
        }
        // The checks run interior before seat temperature, not in declaration order; the order
        // changes nothing in the result.
        if (getInteriorTemperature() != other.getInteriorTemperature()) {
            return false;
        }
        if (getSeatTemperature() != other.getSeatTemperature()) {
            return false;
        }
        if (getVideoMode() != other.getVideoMode()) {
            return false;
        }
        // Reached only after all eleven fields matched.
        return true;
    }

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

    public int getControlStatus() {
        return controlStatus;
    }

    public void setControlStatus(int controlStatus) {
        this.controlStatus = controlStatus;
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

    public int getVideoMode() {
        return videoMode;
    }

    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
    }
}
