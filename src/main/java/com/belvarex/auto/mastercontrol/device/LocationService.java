/*
 * Wraps the Baidu LocationClient, set up for continuous high-accuracy fixes every 2 s with GPS
 * enabled, and fans each callback out to the registered LocationListeners. Fixes whose loc type is
 * in a fixed list go to onReceiveLocationFailed; all others go to onReceiveLocation. start() and
 * stop() control the client, while listeners are added separately, so a listener gets nothing
 * until start() has run.
 */
package com.belvarex.auto.mastercontrol.device;

import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.belvarex.auto.mastercontrol.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Desc: 地理定位服务
 */
public class LocationService extends BDAbstractLocationListener {

    private static final String TAG = "LocationService";

    /**
     * Interval in milliseconds between continuous location requests.
     */
    private static final int COLLECTION_INTERVAL = 2*1000;

    private LocationClient locationClient = null;

    /**
     * Listeners in registration order; the contains checks keep each listener in the list once.
     */
    private List<LocationListener> eventList = new ArrayList<>();

    /**
     * 地理定位监听器
     */
    public interface LocationListener {

        /**
         * 收到定位信息
         */
        void onReceiveLocation(BDLocation location);

        /**
         * 定位失败
         */
        void onReceiveLocationFailed();
    }

    public LocationService() {
        // 默认配置定位SDK参数
        locationClient = new LocationClient(App.getInstance().getApplicationContext());
        // This object is the SDK's only listener here; it relays to eventList.
        locationClient.registerLocationListener(this);

        LocationClientOption option = new LocationClientOption();
        // 设置定位模式，默认高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
        option.setScanSpan(COLLECTION_INTERVAL);
        // 可选，默认gps优先，设置是否使用gps
        option.setOpenGps(true);
        locationClient.setLocOption(option);

    }

    /**
     * 开始采集
     */
    public void start() {
        locationClient.start();
        Log.i(TAG, "开始收集位置信息");
    }

    /**
     * 停止采集
     */
    public void stop() {
        locationClient.stop();
        Log.i(TAG, "停止收集位置信息");
    }

    /**
     * 注册位置监听器
     */
    public void registerListener(LocationListener listener) {
        // A null listener is rejected at once instead of failing later during dispatch.
        if (listener == null) {
            throw new IllegalArgumentException("LocationListener 参数不能为空");
        }
        // Registering twice is a no-op, so a listener is never called twice for one fix.
        if (eventList.contains(listener)) {
            return;
        }
        eventList.add(listener);
    }

    /**
     * 反注册位置监听器
     */
    public void unregisterListener(LocationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("LocationListener 参数不能为空");
        }
        if (!eventList.contains(listener)) {
            return;
        }
        eventList.remove(listener);
    }

    /**
     * 回调分发：定位信息
     */
    private void dispatchOnReceiveLocation(BDLocation location) {
        // Listeners are called synchronously on the SDK callback thread, in the order they were
        // added.
        for (LocationListener listener : eventList) {
            listener.onReceiveLocation(location);
        }
    }

    /**
     * 回调分发：接收失败
     */
    private void dispatchOnReceiveLocationFailed() {
        for (LocationListener listener : eventList) {
            listener.onReceiveLocationFailed();
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // The loc type returned by the SDK decides whether the fix counts as a failure.
        int errorCode = location.getLocType();
        boolean isFailed;
        // 以下定位类型视为定位失败
        switch (errorCode) {
            case 62:
            case 63:
            case 67:
            case 68:
            case 162:
            case 167:
            case 505:
                isFailed = true;
                break;
            // Any type not listed above is passed on as a valid fix.
            default:
                isFailed = false;
        }
        if (isFailed) {
            // 分发
            Log.d(TAG, "定位失败，Type: " + errorCode);
            dispatchOnReceiveLocationFailed();
            return;
        }
        // 分发
        dispatchOnReceiveLocation(location);
    }

}
