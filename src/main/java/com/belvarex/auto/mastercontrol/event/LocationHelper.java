/*
 * Wraps the Baidu LocationClient as a one-shot location request shared by any number of callers.
 * startLocation() queues a listener, re-arms a 20-second timeout and restarts the client.
 * Whichever comes first, a location callback or the timeout, answers every queued listener through
 * responseAll(). The client is built once in the private constructor with GPS and address lookup
 * turned on, and this object registers itself as the client's listener.
 */
package com.belvarex.auto.mastercontrol.event;

import android.os.Handler;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.belvarex.auto.mastercontrol.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class LocationHelper extends BDAbstractLocationListener {

    private static final String TAG = "LocationHelper";

    // 返回接口
    interface OnLocationListener {
        /**
         * On success throwable is null and location is set; after a failed fix or a timeout,
         * location is null and throwable says which.
         */
        void onLocation(Throwable throwable, BDLocation location);
    }

    private static LocationHelper instance;

    /**
     * Callers waiting for the next result; startLocation() fills it and responseAll() empties it.
     */
    private List<OnLocationListener> locationListeners = new ArrayList<>();
    private LocationClient locationClient = null;
    /**
     * Non-null only while a timeout is armed.
     */
    private Handler handler;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before responseAll(), so responseAll() skips cancelling the runnable that is
            // already running.
            handler = null;
            // 超时
            Throwable throwable = new TimeoutException("获取位置信息超时");
            responseAll(throwable, null);
        }
    };

    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }

    private LocationHelper() {
        locationClient = new LocationClient(App.getInstance().getApplicationContext());

        locationClient.registerLocationListener(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
    }

    public void startLocation(OnLocationListener listener) {
        locationListeners.add(listener);
        Log.d(TAG, "===== 获取定位，共" + locationListeners.size() + "个回调句柄 ====");
        // Each call restarts the 20-second window, so with several callers the timeout counts from
        // the latest request.
        resetTimeout();
        locationClient.restart();
    }

    private void resetTimeout() {
        if (handler == null) {
            // new Handler() binds to the calling thread's Looper, so startLocation() has to be
            // called on a thread that has one.
            handler = new Handler();
        }

        handler.removeCallbacks(runnable);
        // 20s 之后认定是超时
        handler.postDelayed(runnable, 20000);
    }

    /**
     * Every waiting listener gets the same result exactly once, and the list is cleared first, so
     * a listener that calls startLocation again waits for the next fix. A location arriving after
     * a timeout reaches only listeners added since then.
     */
    private void responseAll(Throwable throwable, BDLocation location) {
        // Cancelling here keeps a fix that arrives in time from also setting off the timeout
        // response later.
        if (handler != null) {
            handler.removeCallbacks(runnable);// 取消超时计时器
            handler = null;
        }

        List<OnLocationListener> listeners = new ArrayList<>(locationListeners);
        locationListeners.clear();
        for (OnLocationListener listener : listeners) {
            listener.onLocation(throwable, location);
        }

        Log.d(TAG, "===== 定位结果，已通知全部句柄：" + (throwable == null ? "成功" : "失败") + " ====");
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        int locType = bdLocation.getLocType();
        boolean isError = false;

        // Only the listed location types count as failure; every other type, including ones not
        // named here, is passed on as a successful fix.
        switch (locType) {
            // 以下类型均表示定位失败
            case 62:
            case 63:
            case 67:
            case 68:
            case 162:
            case 167:
            case 505:
                isError = true;
                break;
            default:
                // 定位成功
                isError = false;
        }

        if (isError) {
            Log.d(TAG, "定位失败，Type: " + locType);
            responseAll(new Exception("定位失败"), null);
        } else {
            responseAll(null, bdLocation);
        }
    }
}
