/*
 * Turns a frame into a ButtonResult whose press flag is set only when the byte at index 5 is
 * non-zero; the frame needs at least six bytes.
 */
package com.belvarex.auto.mastercontrol.cmd.local.parser;

import com.belvarex.auto.mastercontrol.cmd.local.IParser;
import com.belvarex.auto.mastercontrol.cmd.local.model.ButtonResult;

public class ButtonParser implements IParser {
    @Override
    public Object parser(int cmd, byte[] data) {
        ButtonResult result = new ButtonResult();
        if (data[5] != 0x00) {
            result.setPressDown(true);
        }
        return result;
    }
}
