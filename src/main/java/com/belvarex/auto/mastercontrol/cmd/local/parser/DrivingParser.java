/*
 * Builds a DrivingResult from the byte at index 5, which follows the two open bytes, the length,
 * the sequence and the code. cmd is not used, and a frame shorter than six bytes throws
 * ArrayIndexOutOfBoundsException.
 */
package com.belvarex.auto.mastercontrol.cmd.local.parser;

import com.belvarex.auto.mastercontrol.cmd.local.IParser;
import com.belvarex.auto.mastercontrol.cmd.local.model.DrivingResult;

public class DrivingParser implements IParser {
    @Override
    public Object parser(int cmd, byte[] data) {
        DrivingResult result = new DrivingResult();
        result.setDrivingStatus(data[5]);
        return result;
    }
}
