/*
 * Derives acceleration from the speeds and timestamps of consecutive fixes from the shared
 * LocationService. When the vehicle is at 40 km/h or more and slowing down, it sends the
 * brake-light command with value 3. The previous fix is kept between callbacks; start() and stop()
 * add or remove this listener.
 */
package com.belvarex.auto.mastercontrol.device;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 速度/加速度采集
 */
public class SpeedCollection implements LocationService.LocationListener {

    private static final String TAG = "SpeedCollection";

    /**
     * Parses the time strings of BDLocation; a string that does not match this pattern throws
     * ParseException.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    private LocationService locationService;

    /**
     * Previous fix, used as the baseline for the next acceleration.
     */
    private BDLocation lastLocation;

    public SpeedCollection(LocationService service) {
        this.locationService = service;
    }

    /**
     * 开始
     */
    public void start() {
        this.locationService.registerListener(this);
        Log.i(TAG, "开始收集速度信息");
    }

    /**
     * 停止
     */
    public void stop() {
        this.locationService.unregisterListener(this);
        Log.i(TAG, "停止收集速度信息");
    }

    /**
     * 收到定位触发
     * @param speed 速度 km/h
     * @param acceleration 加速度
     */
    private void onReceiveLocation(float speed, float acceleration) {
        Log.i(TAG, String.format("speed= %d km/h, acceleration: %.2fm/s2", Math.round(speed), acceleration));
        final float speedThreshold = 40f;
        final float accelerationThreshold = 0f;
        // Example: 50 km/h with −0.5 m/s² sends the command; 30 km/h or an acceleration of 0 does
        // not. The first fix and a parse failure always give 0, so they never trigger it.
        if (acceleration < accelerationThreshold && speed >= speedThreshold) {
            Log.i(TAG, "检测到用户减速，发送点亮LED灯命令。");
            Map<String, Object> params = new HashMap<>();
            params.put("value", 3);
            CommanderHelper.getInstance().exec(CmdCodes.BRAKE_LIGHT_ON_CODE, params, new CmdCallback<CodeResult>() {
                @Override
                public void onSuccess(CodeResult data) {
                    String str = "失败: " + data.getResultCode();
                    if (data.getResultCode() == CmdCodes.RESULT_OK) {
                        str = "成功，默认点亮3秒。";
                    }
                    Log.i(TAG, str);
                }
                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });

        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        float speed = location.getSpeed();

        float acceleration = 0.0f;
        if (lastLocation != null) {
            try {
                Date lastTime = dateFormat.parse(lastLocation.getTime());
                Date time = dateFormat.parse(location.getTime());
                // The gap is truncated to whole seconds, so fixes less than 1 s apart give 0 and
                // no acceleration.
                int second = (int)(time.getTime() - lastTime.getTime())/1000;
                // 两次位置速度差 km/h --> m/s
                float mps = (speed - lastLocation.getSpeed()) * 1000f / 3600f;
                // Skips division by zero; an unchanged speed leaves acceleration at 0.
                if (second != 0 && mps != 0) {
                    acceleration = mps/second;
                }
            } catch (ParseException e) {
                // On a parse failure, acceleration stays 0 and the fix is still stored as the
                // baseline.
                e.printStackTrace();
            }
        }

        onReceiveLocation(speed, acceleration);

        // 记录数据
        lastLocation = location;
    }

    @Override
    public void onReceiveLocationFailed() {
        // 不作处理
    }

}
