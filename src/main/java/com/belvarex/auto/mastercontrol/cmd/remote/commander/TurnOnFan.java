/*
 * Runs a remote fan-on command. It sends OPEN_FAN_CODE with a duration to the local commander, and
 * on RESULT_OK it notifies the server and starts a status collection. Parse failures fall back to
 * the default duration instead of failing. Each branch below ends by handing one CmdResult to the
 * remote callback, either the local error or the server's answer.
 */
package com.belvarex.auto.mastercontrol.cmd.remote.commander;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;
import com.belvarex.auto.mastercontrol.cmd.remote.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.remote.ICommander;
import com.belvarex.auto.mastercontrol.cmd.remote.model.CmdResult;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TurnOnFan implements ICommander {
    /**
     * Fallback duration, 600, also applied when the value key is missing.
     */
    private static int defaultTime = 10 * 60;

    @Override
    public void exec(String cmdName, String data, Context context, CmdCallback cmdCallback) {
        int timeout = defaultTime;
        try {
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> map = new Gson().fromJson(data, type);
            // Gson gives a Double, which intValue truncates, so 90.5 sends 90.
            timeout = ((Number) map.get("value")).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            // 参数解析失败，使用默认时间
        }
        turnFan(timeout, cmdCallback);
    }

    private void turnFan(final int timeout, final CmdCallback cmdCallback) {
        // One-entry parameter map, with value mapped to the boxed duration.
        Map params = new HashMap<String, Object>() {{
            put("value", timeout);
        }};
        CommanderHelper
                .getInstance()
                .exec(CmdCodes.OPEN_FAN_CODE, params, new com.belvarex.auto.mastercontrol.cmd.local.CmdCallback<CodeResult>() {
            @Override
            public void onSuccess(CodeResult t) {
                // A non-OK code is reported with that code in the message, and the server is not
                // told.
                if (t.getResultCode() != CmdCodes.RESULT_OK) {
                    String msg = "打开风扇失败，错误码: " + t.getResultCode();
                    Log.e("LocalCommander", msg);
                    CmdResult cmdResult = new CmdResult(msg);
                    cmdCallback.onResult(cmdResult);
                } else {
                    // The server call is only enqueued, so collection starts without waiting; the
                    // callback gets the server's result later.
                    noticeServer(cmdCallback);
                    DeviceHelper.getInstance().statusCollection.collection();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                CmdResult cmdResult = new CmdResult("打开风扇失败");
                cmdCallback.onResult(cmdResult);
            }
        });
    }

    /**
     * A body that is not successful yields a failed result with the server's message; any other
     * reply sends a default CmdResult.
     */
    private void noticeServer(CmdCallback cmdCallback) {
        ServiceUtil
                .apiService()
                .turnOnFan()
                .enqueue(ApiCallback.callback(new Callback<OperationResult>() {
                    @Override
                    public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                        CmdResult cmdResult = new CmdResult();
                        if (!response.body().isSuccess()) {
                            cmdResult.setSuccess(false);
                            cmdResult.setMessage(response.body().getMessage());
                        }
                        cmdCallback.onResult(cmdResult);
                    }

                    @Override
                    public void onFailure(Call<OperationResult> call, Throwable t) {
                        // A transport failure reports a fixed message rather than the Throwable's
                        // text.
                        CmdResult cmdResult = new CmdResult("打开风扇失败");
                        cmdCallback.onResult(cmdResult);
                    }
                }));
    }
}
