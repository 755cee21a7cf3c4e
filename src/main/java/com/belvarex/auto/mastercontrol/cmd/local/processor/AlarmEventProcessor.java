/*
 * Handles an alarm-button notification by making an "alarm" event on a press. When the device is
 * not working, it first starts the cameras for an event. A release does nothing beyond the
 * acknowledgement, and in both cases the callback receives RESULT_OK with no data.
 */
package com.belvarex.auto.mastercontrol.cmd.local.processor;

import android.util.Log;

import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.IProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.ProcessorCallback;
import com.belvarex.auto.mastercontrol.cmd.local.model.ButtonResult;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.event.EventCollection;
import com.belvarex.auto.mastercontrol.video.UVCDevices;

/**
 * A pressed alarm button is handled as EventProcessor handles an accident, as the event "alarm".
 */
public class AlarmEventProcessor implements IProcessor {
    @Override
    public void process(byte cmd, Object data, ProcessorCallback callback) {
        Log.d("LocalCommander", "收到报警按钮通知");
        // data must be a ButtonResult; anything else throws ClassCastException before the callback
        // is reached.
        if (((ButtonResult) data).isPressDown()) {
            if (!DeviceHelper.getInstance().isWorking()) {
                UVCDevices.getInstance().start4event();
            }
            EventCollection.getInstance().makeEvent("alarm");
        }
        callback.onProcessed(CmdCodes.RESULT_OK, null);
    }
}
