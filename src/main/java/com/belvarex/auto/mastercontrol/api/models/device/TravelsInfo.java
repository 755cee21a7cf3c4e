package com.belvarex.auto.mastercontrol.api.models.device;

/**
 * A scheduled travel: the fan turns on at hour:minute for turnOnFanTime; repeat 0 means any day,
 * otherwise Monday to Friday; isOn 0 switches it off.
 */
public class TravelsInfo {
    /**
     * The fields are only read, through getters. Nothing here checks their ranges, so an hour or
     * minute arrives exactly as sent.
     */
    private String name;
    private int hour;
    private int minute;
    private int repeat;
    private int isOn;
    private int turnOnFanTime;

    public String getName() {
        return name;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getIsOn() {
        return isOn;
    }

    public int getTurnOnFanTime() {
        return turnOnFanTime;
    }
}
