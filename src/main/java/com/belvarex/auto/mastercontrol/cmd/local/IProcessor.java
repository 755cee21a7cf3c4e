/*
 * Contract for handling one decoded device command, reporting through ProcessorCallback.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

public interface IProcessor {
    void process(byte cmd, Object data, ProcessorCallback processorCallback);
}
