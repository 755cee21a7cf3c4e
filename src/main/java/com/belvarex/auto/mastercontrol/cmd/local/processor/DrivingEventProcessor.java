/*
 * Reacts to a driving-status notification by having DeviceHelper's status collection run, then
 * acknowledges with RESULT_OK. The notification's data is not read.
 */
package com.belvarex.auto.mastercontrol.cmd.local.processor;

import android.util.Log;

import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.IProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.ProcessorCallback;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;

/**
 * Collects the status, so the server sees the new driving state.
 */
public class DrivingEventProcessor implements IProcessor {
    @Override
    public void process(byte cmd, Object data, ProcessorCallback callback) {
        Log.d("LocalCommander", "收到行驶状态通知");
        // Runs before the callback, so if the collection throws, the notification is never
        // answered.
        DeviceHelper.getInstance().statusCollection.collection();
        callback.onProcessed(CmdCodes.RESULT_OK, null);
    }
}
