/*
 * Builds a StatusResult from bytes 5 and 6 as the result code and bytes 7 to 15 as nine signed
 * values. The frame therefore needs at least 16 bytes, or an ArrayIndexOutOfBoundsException is
 * thrown.
 */
package com.belvarex.auto.mastercontrol.cmd.local.parser;

import com.belvarex.auto.mastercontrol.cmd.local.IParser;
import com.belvarex.auto.mastercontrol.cmd.local.model.StatusResult;

/**
 * The status reply: the result code, then one byte each from index 7.
 */
public class QueryStatusParser implements IParser {
    @Override
    public Object parser(int cmd, byte[] data) {
        StatusResult result = ResultCodeParser.fill(new StatusResult(), data);
        result.setElectricity(data[7]);
        result.setChargingStatus(data[8]);
        result.setDrivingStatus(data[9]);
        result.setFanStatus(data[10]);
        result.setPurifyStatus(data[11]);
        result.setAlarmStatus(data[12]);
        result.setLocationStatus(data[13]);
        result.setSeatTemperature(data[14]);
        result.setInteriorTemperature(data[15]);
        return result;
    }
}
