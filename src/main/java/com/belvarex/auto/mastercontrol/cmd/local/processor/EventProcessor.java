package com.belvarex.auto.mastercontrol.cmd.local.processor;

import android.util.Log;

import com.belvarex.auto.mastercontrol.cmd.local.IProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.ProcessorCallback;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.event.EventCollection;
import com.belvarex.auto.mastercontrol.video.UVCDevices;

public class EventProcessor implements IProcessor {

    @Override
    public void process(byte cmd, Object data, ProcessorCallback callback) {
        Log.d("LocalCommander", "收到事故通知");
        // Cameras start before the code check, so an unknown command still starts recording.
        if (!DeviceHelper.getInstance().isWorking()) {
            UVCDevices.getInstance().start4event();
        }

        String eventName = "";
        // The byte values -96 and -80 equal 0xA0 and 0xB0 as unsigned bytes.
        if (cmd == -96) {
            eventName = "scratch";
        } else if (cmd == -80) {
            eventName = "collide";
        } else {
            Log.e("LocalCommander", "未知命令: " + cmd);
            callback.onProcessed(1, null);
            return;
        }

        EventCollection.getInstance().makeEvent(eventName);
        callback.onProcessed(0, null);
    }
}
