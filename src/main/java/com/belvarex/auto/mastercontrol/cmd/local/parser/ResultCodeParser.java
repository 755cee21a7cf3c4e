package com.belvarex.auto.mastercontrol.cmd.local.parser;

import com.belvarex.auto.mastercontrol.cmd.local.IParser;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;

/**
 * A reply whose payload is the result code, two bytes high first from index 5.
 */
public class ResultCodeParser implements IParser {
    @Override
    public Object parser(int cmd, byte[] data) {
        return fill(new CodeResult(), data);
    }

    static <T extends CodeResult> T fill(T result, byte[] data) {
        // Masking with 0xff stops sign extension: bytes 0x01 and 0xF4 give 500, and 0xFF 0xFF
        // gives 65535, not -1. The result is always 0..65535.
        result.setResultCode(((data[5] & 0xff) << 8) | (data[6] & 0xff));
        return result;
    }
}
