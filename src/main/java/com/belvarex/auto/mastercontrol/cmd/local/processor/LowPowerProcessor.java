/*
 * Reacts to a power report by shutting the device down or starting it, based on charge level and
 * charging status. It then uploads the report to the server and converts the reply into a local
 * result code. The incoming data is cast to PowerResult without a check. The shutdown and startup
 * conditions exclude each other. The upload runs in every case, so the callback is reached only
 * from the upload's response or failure handler.
 */
package com.belvarex.auto.mastercontrol.cmd.local.processor;

import android.util.Log;

import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.device.PowerStatusParameter;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.IProcessor;
import com.belvarex.auto.mastercontrol.cmd.local.ProcessorCallback;
import com.belvarex.auto.mastercontrol.cmd.local.model.PowerResult;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LowPowerProcessor implements IProcessor {
    @Override
    public void process(byte cmd, Object data, ProcessorCallback callback) {
        PowerResult powerResult = (PowerResult) data;
        Log.d("LocalCommander", "收到低电量通知");

        // Shuts down when the status is not 0x02 and electricity is below 10. For example, status
        // 0 with level 5 closes the device, while status 0 with level 10 or more does not.
        if (powerResult.getChargingStatus() != 0x02 && powerResult.getElectricity() < 10) {
            Log.i("LocalCommander", "电量小于规定值，但又未在充电，停止其它工作 进入休眠状态。");
            DeviceHelper.getInstance().close();
        }

        // Starts the device when the user has not closed it and either the status is 0x02 or the
        // level is above 20. A level from 10 to 20 with a status other than 0x02 takes neither
        // branch, so the device stays as it was.
        if (!SettingUtils.isCloseByUser() && (powerResult.getChargingStatus() == 0x02 || powerResult.getElectricity() > 20)) {
            Log.i("LocalCommander", "检测到使用发动供电或电量大于20%，可以启动系统。");
            DeviceHelper.getInstance().open();
        }
        PowerStatusParameter parameter = parameterByCmdResult(powerResult);
        ServiceUtil.apiService()
                .uploadPowerStatus(parameter)
                .enqueue(ApiCallback.callback(new Callback<OperationResult>() {
                    @Override
                    public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                        if (response.body().isSuccess()) {
                            callback.onProcessed(CmdCodes.RESULT_OK, null);
                        } else {
                            Log.e("LocalCommander", "上报电量状态失败: " + response.body().getMessage());
                            callback.onProcessed(CmdCodes.RESULT_SERVER_ERROR, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<OperationResult> call, Throwable t) {
                        callback.onProcessed(CmdCodes.RESULT_NETWORK_ERROR, null);
                    }
                }));
    }

    /**
     * Copies the two power fields into the upload request body.
     */
    private PowerStatusParameter parameterByCmdResult(PowerResult powerResult) {
        PowerStatusParameter p = new PowerStatusParameter();
        p.setElectricity(powerResult.getElectricity());
        p.setChargingStatus(powerResult.getChargingStatus());
        return p;
    }
}
