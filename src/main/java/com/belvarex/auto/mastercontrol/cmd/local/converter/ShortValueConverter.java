/*
 * Any Number under "value" is reduced to its low 16 bits, so 300 gives 01 2C and 65536 gives 00
 * 00.
 */
package com.belvarex.auto.mastercontrol.cmd.local.converter;

import com.belvarex.auto.mastercontrol.cmd.local.IConverter;

import java.util.Map;

/**
 * The body's "value" as two bytes, high first.
 */
public class ShortValueConverter implements IConverter {
    @Override
    public byte[] convert(int code, Map<String, Object> obj) {
        // A missing key yields null here and throws NullPointerException.
        int value = ((Number) obj.get("value")).intValue();
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }
}
