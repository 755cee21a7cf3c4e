/*
 * Handles a fan-off notice by asking the server to turn the fan off and mapping the asynchronous
 * reply to a result code. A body reporting success gives RESULT_OK. An unsuccessful body gives
 * RESULT_SERVER_ERROR, with the server message logged. A failed request gives
 * RESULT_NETWORK_ERROR. The command byte and data are ignored, and process returns before the
 * callback runs.
 */
package com.belvarex.auto.mastercontrol.cmd.local.processor;

import android.util.Log;

import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.IProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.ProcessorCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TurnOffFanProcessor implements IProcessor {

    @Override
    public void process(byte cmd, Object data, ProcessorCallback callback) {
        Log.d("LocalCommander", "收到关闭风扇通知");
        ServiceUtil.apiService()
                .turnOffFan()
                .enqueue(ApiCallback.callback(new Callback<OperationResult>() {
                    @Override
                    public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                        if (response.body().isSuccess()) {
                            callback.onProcessed(CmdCodes.RESULT_OK, null);
                        } else {
                            Log.e("LocalCommander", "上报风扇状态失败: " + response.body().getMessage());
                            callback.onProcessed(CmdCodes.RESULT_SERVER_ERROR, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<OperationResult> call, Throwable t) {
                        callback.onProcessed(CmdCodes.RESULT_NETWORK_ERROR, null);
                    }
                }));
    }
}
