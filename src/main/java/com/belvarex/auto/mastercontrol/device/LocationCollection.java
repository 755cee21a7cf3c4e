/*
 * Listens to the shared LocationService and uploads fixes to the server. A fix is skipped when the
 * last upload was within one minute and the new point lies within 0.5 m of it. start() and stop()
 * add or remove this listener, and lastLocation and lastReportTime carry the state between fixes.
 */
package com.belvarex.auto.mastercontrol.device;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.belvarex.auto.mastercontrol.api.ApiCallback;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.device.LocationInfo;

import java.math.BigDecimal;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Desc: 定位
 */
public class LocationCollection implements LocationService.LocationListener {

    private static final String TAG = "LocationCollection";

    private LocationService locationService;

    // 上次上传位置时间
    private long lastReportTime = 0;

    /**
     * Last uploaded fix, or null; a failed upload clears it, so the next fix is sent whatever its
     * distance.
     */
    private BDLocation lastLocation;

    public LocationCollection(LocationService service) {
        this.locationService = service;
    }

    public void start() {
        this.locationService.registerListener(this);
        Log.i(TAG, "开始收集位置信息");
    }

    public void stop() {
        this.locationService.unregisterListener(this);
        Log.i(TAG, "停止收集位置信息");
    }

    private void uploadLocation(BDLocation location) {
        Log.d(TAG, "上传位置信息");
        LocationInfo value = new LocationInfo();
        // BigDecimal(double) keeps the exact binary value of the coordinate, not a rounded
        // decimal.
        value.setLat(new BigDecimal(location.getLatitude()));
        value.setLng(new BigDecimal(location.getLongitude()));

        Call<OperationResult> call = ServiceUtil.apiService().uploadLocation(value);
        call.enqueue(ApiCallback.callback(new Callback<OperationResult>() {
            @Override
            public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                Log.d(TAG, "上报结果: " + response.body().getMessage());
            }

            @Override
            public void onFailure(Call<OperationResult> call, Throwable t) {
                // Only transport failures reset the filter; a response with an error body leaves
                // lastLocation set.
                lastLocation = null;
            }
        }));
    }

    /**
     * Example: an upload 30 s ago with a new point 0.3 m away is skipped. At 0.8 m, or 70 s after
     * the last upload, the fix is sent. The first fix is always sent.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        // 是否需要上报
        if (lastLocation != null && (System.currentTimeMillis()-lastReportTime) <= 1*60*1000) {
            // 计算距离
            LatLng lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            double distance = DistanceUtil.getDistance(lastLatLng, currentLatLng);
            if (distance <= 0.5d) {
                Log.i(TAG, String.format("距上次采集位置为%.2f米，小于0.5米时此次不再上报。", distance));
                return;
            }
        }
        // 上报,计入上报时间和内容
        lastReportTime = System.currentTimeMillis();
        // The time and position are recorded before the request completes, so the filter measures
        // from the attempted upload.
        lastLocation = location;
        uploadLocation(location);
    }

    @Override
    public void onReceiveLocationFailed() {
    }

}
