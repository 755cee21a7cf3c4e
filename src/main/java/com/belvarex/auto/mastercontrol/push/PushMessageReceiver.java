package com.belvarex.auto.mastercontrol.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.CmdResultParameter;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.cmd.remote.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.remote.ICommander;
import com.belvarex.auto.mastercontrol.cmd.remote.model.CmdResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A push message ("cmd", "data"): runs the commander named cmd and reports its result.
 */
public class PushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Final so the callback can report under the same name.
        final String cmd = intent.getStringExtra("cmd");
        String data = intent.getStringExtra("data");
        Log.d(TAG, "收到命令: " + cmd + " " + data);
        CmdCallback callback = new CmdCallback() {
            @Override
            public void onResult(CmdResult result) {
                report(cmd, result);
            }
        };
        ICommander commander;
        try {
            // Commanders are created by reflection, as CmdCodes' tables create local handlers.
            commander = (ICommander) Class.forName(ICommander.class.getPackage().getName() + ".commander." + cmd).newInstance();
        } catch (Exception e) {
            // Any failure here is reported as an unknown command. This includes a null cmd, a
            // missing class, one that is not an ICommander (ClassCastException), and one without a
            // public no-argument constructor.
            e.printStackTrace();
            callback.onResult(new CmdResult("未知命令: " + cmd));
            return;
        }
        // Runs on the main thread inside onReceive. Anything the commander continues after
        // returning runs without the receiver keeping the process alive.
        commander.exec(cmd, data, context, callback);
    }

    private void report(String cmd, CmdResult result) {
        Log.d(TAG, "命令结果: " + cmd + " " + result.isSuccess() + " " + result.getMessage());
        CmdResultParameter parameter = new CmdResultParameter();
        parameter.setSuccess(result.isSuccess());
        parameter.setMessage(result.getMessage());
        // The result is reported once, with no retry on failure.
        ServiceUtil.apiService().cmdResult(cmd, parameter).enqueue(ApiCallback.callback(new Callback<OperationResult>() {
            @Override
            public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                // The body is read without a null check.
                Log.d(TAG, "上报命令结果: " + response.body().getMessage());
            }

            @Override
            public void onFailure(Call<OperationResult> call, Throwable t) {
                Log.e(TAG, "上报命令结果失败");
            }
        }));
    }
}
