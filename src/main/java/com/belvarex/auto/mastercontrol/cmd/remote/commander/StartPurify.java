/*
 * Runs a remote purify command in two stages. It sends START_PURIFY_CODE with a duration to the
 * local commander. Only when that returns RESULT_OK does it notify the server and trigger a status
 * collection. Each branch below ends by passing one CmdResult to the remote callback: the local
 * error, the local failure, or the server's answer. Unlike Buzzer, bad or missing input does not
 * abort the command; the default duration is used instead.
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

public class StartPurify implements ICommander {
    /**
     * Fallback duration of 600, used whenever the data cannot be parsed.
     */
    private static int defaultTime = 10 * 60;

    @Override
    public void exec(String cmdName, String data, Context context, CmdCallback cmdCallback) {
        int timeout = defaultTime;
        try {
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> map = new Gson().fromJson(data, type);
            // The Double from Gson is truncated by intValue. Data without a value key throws and
            // keeps the default, so {} yields 600 while {"value":300} yields 300.
            timeout = ((Number) map.get("value")).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startPurify(timeout, cmdCallback);
    }

    private void startPurify(final int timeout, final CmdCallback cmdCallback) {
        Map params = new HashMap<String, Object>() {{
            put("value", timeout);
        }};
        CommanderHelper
                .getInstance()
                .exec(CmdCodes.START_PURIFY_CODE, params, new com.belvarex.auto.mastercontrol.cmd.local.CmdCallback<CodeResult>() {
                    @Override
                    public void onSuccess(CodeResult t) {
                        // Any non-OK code stops here, so neither the server nor the status
                        // collection is touched.
                        if (t.getResultCode() != CmdCodes.RESULT_OK) {
                            String msg = "启动净化失败，错误码: " + t.getResultCode();
                            Log.e("LocalCommander", msg);
                            CmdResult cmdResult = new CmdResult(msg);
                            cmdCallback.onResult(cmdResult);
                        } else {
                            // noticeServer only enqueues its request, so collection runs right
                            // away, before the server answers; the remote callback waits for that
                            // answer.
                            noticeServer(cmdCallback);
                            DeviceHelper.getInstance().statusCollection.collection();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        CmdResult cmdResult = new CmdResult("启动净化器失败");
                        cmdCallback.onResult(cmdResult);
                    }
                });
    }

    /**
     * Reports the start to the server. A reply whose body is not successful becomes a failed
     * result carrying the server message; any other reply sends a default CmdResult.
     */
    private void noticeServer(CmdCallback cmdCallback) {
        ServiceUtil
                .apiService()
                .startPurify()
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
                        CmdResult cmdResult = new CmdResult("启动净化器失败");
                        cmdCallback.onResult(cmdResult);
                    }
                }));
    }
}
