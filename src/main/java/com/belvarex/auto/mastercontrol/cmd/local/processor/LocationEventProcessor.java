/*
 * Logs a notice and reports RESULT_OK with null data; neither the command byte nor the data is
 * read.
 */
package com.belvarex.auto.mastercontrol.cmd.local.processor;

import android.util.Log;

import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.IProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.ProcessorCallback;

public class LocationEventProcessor implements IProcessor {
    @Override
    public void process(byte cmd, Object data, ProcessorCallback callback) {
        Log.d("LocalCommander", "收到位置按钮通知");
        callback.onProcessed(CmdCodes.RESULT_OK, null);
    }
}
