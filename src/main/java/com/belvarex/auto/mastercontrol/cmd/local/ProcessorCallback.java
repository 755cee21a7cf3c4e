/*
 * Receives a processor's result code and a data map; the processors shown pass null.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

import java.util.Map;

public interface ProcessorCallback {
    void onProcessed(int resultCode, Map<String, Object> data);
}
