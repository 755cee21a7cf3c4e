/*
 * Copies frame bytes 5 and 6 into a PowerResult as charging status and electricity; each signed
 * byte widens to int, so 0xFF reads as -1.
 */
package com.belvarex.auto.mastercontrol.cmd.local.parser;

import com.belvarex.auto.mastercontrol.cmd.local.IParser;
import com.belvarex.auto.mastercontrol.cmd.local.model.PowerResult;

public class PowerParser implements IParser {
    @Override
    public Object parser(int cmd, byte[] data) {
        PowerResult result = new PowerResult();
        result.setChargingStatus(data[5]);
        result.setElectricity(data[6]);
        return result;
    }
}
