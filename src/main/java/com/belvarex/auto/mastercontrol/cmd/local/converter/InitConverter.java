package com.belvarex.auto.mastercontrol.cmd.local.converter;

import com.belvarex.auto.mastercontrol.cmd.local.IConverter;

import java.util.Date;
import java.util.Map;

/**
 * Builds a fixed five-byte frame; the code and params arguments are not read, so every call yields
 * the same bytes.
 */
public class InitConverter implements IConverter {
    @Override
    public byte[] convert(int veartCode, Map<String, Object> params) {

        // 当前时间已计算，但未写入报文
        byte[] cmd = new byte[5];
        long nowSeconds = new Date().getTime() / 1000L;
        cmd[0] = 0x01;
        cmd[1] = 0x5b;
        // Each cast keeps only the low byte of the literal, so bytes 2 to 4 take the lowest eight
        // bits of the wider constants.
        cmd[2] = (byte) 0x5b32;
        cmd[3] = (byte) 0x5b3247;
        cmd[4] = (byte) 0x5b324755;

        return cmd;
    }
}
