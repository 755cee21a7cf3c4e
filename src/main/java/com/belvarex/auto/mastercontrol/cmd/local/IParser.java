/*
 * Decodes a whole received frame, markers included, into a result object.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

public interface IParser {
    Object parser(int code, byte[] data);
}
