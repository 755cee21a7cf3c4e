/*
 * Handles incident notices. When DeviceHelper's isWorking returns false, it starts the UVC devices
 * through start4event. It then maps the command byte to an event name, records that event and
 * reports the outcome. The camera start comes before the command is checked, so even an unknown
 * byte triggers it.
 */
package com.belvarex.auto.mastercontrol.cmd.local.processor;

import android.util.Log;

import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.IProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.ProcessorCallback;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.event.EventCollection;
import com.belvarex.auto.mastercontrol.video.UVCDevices;

public class EventProcessor implements IProcessor {

    @Override
    public void process(byte cmd, Object data, ProcessorCallback callback) {
        Log.d("LocalCommander", "收到事故通知");
        if (!DeviceHelper.getInstance().isWorking()) {
            UVCDevices.getInstance().start4event();
        }

        String eventName = "";
        if (cmd == CmdCodes.SCRATCH_NTC_CODE) {
            eventName = "scratch";
        } else if (cmd == CmdCodes.COLLIDE_NTC_CODE) {
            eventName = "collide";
        } else {
            // An unknown byte reports RESULT_LOCAL_ERROR, and no event is made.
            Log.e("LocalCommander", "未知命令: " + cmd);
            callback.onProcessed(CmdCodes.RESULT_LOCAL_ERROR, null);
            return;
        }

        EventCollection.getInstance().makeEvent(eventName);
        callback.onProcessed(CmdCodes.RESULT_OK, null);
    }
}
