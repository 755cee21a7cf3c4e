/*
 * Runs planned trips on a one-minute cycle. A Handler wakes at each wall-clock minute boundary,
 * fetches the enabled trip plans from the server and checks them against the current hour and
 * minute. The first enabled plan that matches, and whose repeat rule allows today, makes the local
 * commander open the fan for the plan's fan time. A successful command is then reported back to
 * the server. start() and stop() share the handler and runnable, and start() does nothing while a
 * loop is already scheduled.
 */
package com.belvarex.auto.mastercontrol.device;

import android.os.Handler;
import android.util.Log;

import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.device.TravelsInfo;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TravelsAgent {
    private static final String TAG = "TravelsAgent";

    /**
     * Non-null exactly while the minute loop is scheduled; start() and stop() use it as the
     * running flag.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Replaced by each successful fetch; a failed fetch leaves the previous list for run() to
     * check.
     */
    private List<TravelsInfo> travelsInfoList = new ArrayList<>();

    public void start() {
        // 如果正在运行，则直接返回
        if (handler != null) {
            return;
        }

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                loadData();
                Calendar cal = Calendar.getInstance();
                int s = cal.get(Calendar.SECOND);
                // Waits until the next minute boundary: at 12:30:42 the second is 42, so the next
                // tick comes (60 - 42) * 1000 = 18000 ms later, near 12:31:00. At second 0 the
                // wait is a full 60000 ms.
                handler.postDelayed(runnable, (60 - s) * 1000);
            }
        };

        // 计算出剩余的秒数
        Calendar cal = Calendar.getInstance();
        int s = cal.get(Calendar.SECOND);

        // The first tick is aligned to the next minute boundary, while the immediate loadData()
        // below covers the current minute.
        handler.postDelayed(runnable, (60 - s) * 1000);

        loadData();
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
    }

    /**
     * The time compared is taken when the fetch answers, not when the tick fired, so a reply that
     * arrives after the minute turns is matched against the new minute.
     */
    private void run() {
        Log.d(TAG, "运行");
        TravelsInfo travelsInfo = null;

        // 当前时间
        Calendar calendar = Calendar.getInstance();

        for (TravelsInfo info : travelsInfoList) {
            Log.d(TAG, info.getName() + "=> " + info.getHour() + ":" + info.getMinute() + " repeat: " + info.getRepeat());
            Log.d(TAG, "系统时间=> " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));

            // 是否启用
            if (info.getIsOn() == 0) {
                continue;
            }

            // 是否时间匹配
            if (info.getHour() != calendar.get(Calendar.HOUR_OF_DAY) ||
                    info.getMinute() != calendar.get(Calendar.MINUTE)) {
                continue;
            }

            // Repeat 0 fires on any day; any other value limits the plan to Monday through Friday.
            if (info.getRepeat() == 0) {
                // 每次都执行
                travelsInfo = info;
                // Only the first matching plan runs in a given check, even if several plans share
                // this minute.
                break;
            } else {
                // 重复日执行
                // DAY_OF_WEEK counts from Sunday whatever day the locale's week starts on.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                // 按中国习惯，周日是最后一天。
                dayOfWeek = (dayOfWeek - 1 == 0) ? 7 : dayOfWeek - 1;
                // Saturday gives DAY_OF_WEEK 7, mapped to 6, so it is skipped; Sunday gives 1,
                // mapped to 7, also skipped; Monday gives 2, mapped to 1, so it runs.
                if (dayOfWeek <= 5) {
                    // 周一至周五
                    travelsInfo = info;
                    break;
                }
            }
        }

        if (travelsInfo != null) {
            runTask(travelsInfo);
        }
    }

    private void loadData() {
        ServiceUtil.apiService().enabledTravels().enqueue(ApiCallback.callback(new Callback<List<TravelsInfo>>() {
            @Override
            public void onResponse(Call<List<TravelsInfo>> call, Response<List<TravelsInfo>> response) {
                travelsInfoList = response.body();
                run();
            }

            @Override
            public void onFailure(Call<List<TravelsInfo>> call, Throwable t) {
                t.printStackTrace();

                // A failed fetch still runs the check, against the plans loaded earlier.
                run();
            }
        }));
    }

    private void runTask(TravelsInfo travelsInfo) {
        Log.d(TAG, "运行计划出行任务: " + travelsInfo.getName());
        Map<String, Object> params = new HashMap<>();

        params.put("value", travelsInfo.getTurnOnFanTime());

        // 开风扇指令
        CommanderHelper.getInstance().exec(CmdCodes.OPEN_FAN_CODE, params, new CmdCallback<CodeResult>() {
            @Override
            public void onSuccess(CodeResult result) {
                if (result.getResultCode() == CmdCodes.RESULT_OK) {
                    // Only a RESULT_OK reply is reported to the server; any other code is just
                    // logged.
                    uploadResult();
                } else {
                    Log.e(TAG, "开风扇失败: " + result.getResultCode());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void uploadResult() {
        ServiceUtil.apiService().turnOnFan().enqueue(ApiCallback.callback(new Callback<OperationResult>() {
            @Override
            public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                OperationResult result = response.body();

                Log.d(TAG, "上报定时开风扇结: " + result.getMessage());
            }

            @Override
            public void onFailure(Call<OperationResult> call, Throwable t) {

            }
        }));
    }

}
