/*
 * Queries device status over the local command channel and uploads it when it differs from the
 * last snapshot uploaded successfully. start() runs the first collection after 500 ms and then
 * every 30 s on a Handler; stop() cancels it. collection() may also be called directly, and a call
 * made while a query is still pending is dropped. The uploaded snapshot adds the video mode
 * setting and DeviceHelper's working flag to the command result.
 */
package com.belvarex.auto.mastercontrol.device;

import android.os.Handler;
import android.util.Log;

import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.device.StatusParameter;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.cmd.local.model.StatusResult;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Desc: 状态采集器
 */
public class StatusCollection {

    private static final String TAG = "StatusCollection";

    private static final int COLLECTION_INTERVAL = 30*1000;

    /**
     * Last snapshot the server accepted; null until the first successful upload.
     */
    private StatusParameter statusParameter = null;

    private Handler handler;
    private Runnable runnable;

    /**
     * True while a status query is pending; it guards against overlapping queries.
     */
    private boolean isCollection = false;

    /**
     * 开始收集
     */
    public void start() {
        // A second start() is ignored while the Handler exists, so only one periodic loop runs.
        if (handler != null) {
            return;
        }
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // 收集状态信息
                collection();
                // 再次任务
                handler.postDelayed(runnable, COLLECTION_INTERVAL);
            }
        };
        // The short first delay gives an early snapshot; later runs are rescheduled from inside
        // the runnable.
        handler.postDelayed(runnable, 500);
    }

    /**
     * 停止收集
     */
    public void stop() {
        if (handler != null) {
            // Removing the runnable ends the loop, because each run schedules the next one.
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
    }

    /**
     * 采集
     */
    public void collection() {
        Log.d(TAG, "收集系统状态");
        // 发送命令收集数据
        if (isCollection) {
            return;
        }

        // Set before exec and cleared in both callbacks, so the next call can query again.
        isCollection = true;
        CommanderHelper.getInstance().exec(CmdCodes.QUERY_STATUS_CODE, null, new CmdCallback<StatusResult>() {
            @Override
            public void onSuccess(StatusResult data) {
                isCollection = false;
                // A non-OK result code is logged and not uploaded.
                if (data.getResultCode() != CmdCodes.RESULT_OK) {
                    Log.e(TAG,"收集数据失败");
                    return;
                }
                upload(data);
            }
            @Override
            public void onFailure(Throwable throwable) {
                isCollection = false;
                throwable.printStackTrace();
            }
        });
    }

    /**
     * 上报
     */
    private void upload(StatusResult data) {
        Log.d(TAG, "upload Status");
        final StatusParameter parameter = parameterByCmdResult(data);
        // Comparison relies on StatusParameter.equals.
        if (parameter.equals(statusParameter)) {
            // 未发生变化，不上报
            Log.d(TAG, "系统状态与上次上报一致，本次不上报。");
            return;
        }
        Call<OperationResult> call = ServiceUtil.apiService().uploadStatus(parameter);
        call.enqueue(ApiCallback.callback(new Callback<OperationResult>() {
            @Override
            public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                if (response.body().isSuccess()) {
                    Log.d(TAG, "上报成功");
                    // Saved only on success, so a rejected upload is retried on the next cycle
                    // even if nothing changed.
                    statusParameter = parameter;
                } else {
                    Log.e(TAG, "上报失败: " + response.body().getMessage());
                }
            }

            @Override
            public void onFailure(Call<OperationResult> call, Throwable t) {
                t.printStackTrace();
            }
        }));
    }

    /**
     * Copies the command-result fields, then adds two values held on this side: the stored video
     * mode and the working state.
     */
    private StatusParameter parameterByCmdResult(StatusResult data) {
        StatusParameter parameter = new StatusParameter();
        parameter.setElectricity(data.getElectricity());
        parameter.setChargingStatus(data.getChargingStatus());
        parameter.setDrivingStatus(data.getDrivingStatus());
        parameter.setFanStatus(data.getFanStatus());
        parameter.setPurifyStatus(data.getPurifyStatus());
        parameter.setAlarmStatus(data.getAlarmStatus());
        parameter.setLocationStatus(data.getLocationStatus());
        parameter.setInteriorTemperature(data.getInteriorTemperature());
        parameter.setSeatTemperature(data.getSeatTemperature());

        parameter.setVideoMode(SettingUtils.getVideoMode());

        // Reports ON or OFF from DeviceHelper.isWorking() at the time of the upload.
        parameter.setControlStatus(DeviceHelper.getInstance().isWorking() ? StatusParameter.ON : StatusParameter.OFF);
        return parameter;
    }

}
