/*
 * Produces no payload, returning null whatever code and body it is given.
 */
package com.belvarex.auto.mastercontrol.cmd.local.converter;

import com.belvarex.auto.mastercontrol.cmd.local.IConverter;

import java.util.Map;

/**
 * For requests without a payload.
 */
public class EmptyConverter implements IConverter {
    @Override
    public byte[] convert(int code, Map<String, Object> obj) {
        return null;
    }
}
