/*
 * Applies a remote video-mode change. It parses an integer videoMode from the JSON data, saves it
 * in settings, broadcasts VIDEO_MODE_CHANGED inside the app and reports success. exec stores the
 * callback in a field that errorResult and switchUI both read, so it must be set before either
 * runs.
 */
package com.belvarex.auto.mastercontrol.cmd.remote.commander;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.cmd.remote.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.remote.ICommander;
import com.belvarex.auto.mastercontrol.cmd.remote.model.CmdResult;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;

import java.lang.reflect.Type;
import java.util.Map;

public class SwitchVideoMode implements ICommander {

    private static final String TAG = "SwitchVideoMode";
    /**
     * Callback of the latest exec call.
     */
    private CmdCallback mCmdCallback;

    public SwitchVideoMode() {
    }

    @Override
    public void exec(String cmdName, String data, Context context, CmdCallback cmdCallback) {
        mCmdCallback = cmdCallback;
        int videoMode = 0;
        try {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            Map<String, String> map = new Gson().fromJson(data, type);
            // A missing key throws NullPointerException and text such as abc throws
            // NumberFormatException; both reach errorResult with the exception message.
            videoMode = Integer.parseInt(map.get("videoMode").toString());
        } catch (Exception e) {
            errorResult(e.getMessage());
            e.printStackTrace();
            return;
        }

        switchUI(videoMode);
    }

    private void errorResult(String msg) {
        CmdResult cmdResult = new CmdResult();
        cmdResult.setSuccess(false);
        cmdResult.setMessage(msg);
        mCmdCallback.onResult(cmdResult);
    }

    private void switchUI(final int videoMode) {
        SettingUtils.setVideoMode(videoMode);

        // The intent carries no extras. The setting is written first, so a receiver that reads it
        // on arrival sees the new mode.
        Intent intent = new Intent(BroadcastReceiverActions.VIDEO_MODE_CHANGED);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

        CmdResult cmdResult = new CmdResult();
        cmdResult.setSuccess(true);
        cmdResult.setMessage("视频模式切换成功");
        mCmdCallback.onResult(cmdResult);
    }
}
