/*
 * Stand-in for Baidu's location SDK (not served here): the options of a LocationClient. A scan
 * span of 0 asks for one fix, at least 1000 ms for continuous fixes.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    int scanSpan;

    /**
     * Fixes always come from GPS here, so the mode, GPS and address options change nothing.
     */
    public void setLocationMode(LocationMode locationMode) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }
}
