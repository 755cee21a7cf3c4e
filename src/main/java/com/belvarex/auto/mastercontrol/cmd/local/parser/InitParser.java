/*
 * Reads only the two-byte result code at indexes 5 and 6 into an InitResult, through
 * ResultCodeParser.fill.
 */
package com.belvarex.auto.mastercontrol.cmd.local.parser;

import com.belvarex.auto.mastercontrol.cmd.local.IParser;
import com.belvarex.auto.mastercontrol.cmd.local.model.InitResult;

public class InitParser implements IParser {
    @Override
    public Object parser(int cmd, byte[] data) {
        return ResultCodeParser.fill(new InitResult(), data);
    }
}
