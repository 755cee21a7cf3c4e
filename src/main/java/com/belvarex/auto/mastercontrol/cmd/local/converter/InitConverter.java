package com.belvarex.auto.mastercontrol.cmd.local.converter;

import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.IConverter;

import java.util.Date;
import java.util.Map;

/**
 * Builds the five-byte init payload: the version, then the current time in seconds, high byte
 * first; the code and params arguments are not read.
 */
public class InitConverter implements IConverter {
    @Override
    public byte[] convert(int code, Map<String, Object> params) {

        byte[] cmd = new byte[5];
        long nowSeconds = new Date().getTime() / 1000L;
        cmd[0] = CmdCodes.VERSION_NEWEST;
        cmd[1] = (byte) (nowSeconds >> 24);
        cmd[2] = (byte) (nowSeconds >> 16);
        cmd[3] = (byte) (nowSeconds >> 8);
        cmd[4] = (byte) nowSeconds;

        return cmd;
    }
}
