/*
 * Ignores the command and the frame and returns null as the parsed result.
 */
package com.belvarex.auto.mastercontrol.cmd.local.parser;

import com.belvarex.auto.mastercontrol.cmd.local.IParser;

/**
 * For notifications without a payload.
 */
public class EmptyParser implements IParser {
    @Override
    public Object parser(int cmd, byte[] data) {
        return null;
    }
}
