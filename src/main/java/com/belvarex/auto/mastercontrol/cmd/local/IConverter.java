/*
 * Turns a code and body map into payload bytes; null means none.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

import java.util.Map;

public interface IConverter {
    byte[] convert(int code, Map<String, Object> obj);
}
