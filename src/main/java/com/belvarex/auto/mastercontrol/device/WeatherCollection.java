/*
 * Asks another component by broadcast for weather readings and uploads each temperature and
 * humidity reply to the server. start registers the reply receiver and schedules a Handler task
 * that sends the request after one second, then every ten minutes. stop cancels that task and
 * unregisters the receiver. Each reply received causes one upload, whenever it arrives.
 */
package com.belvarex.auto.mastercontrol.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.WeatherParameter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherCollection {

    private static final String TAG = "WeatherCollection";
    /**
     * 1000 * 60 * 10 ms is 600,000 ms, or ten minutes.
     */
    private static final int COLLECTION_INTERVAL = 1000 * 60 * 10;
    Handler mHandler;
    Runnable mRunnable;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());

            WeatherParameter parameter = new WeatherParameter();
            // A missing extra reads as 0, so an incomplete reply still uploads 0 for that value.
            parameter.setTemperature(intent.getFloatExtra("temperature", 0));
            parameter.setHumidity(intent.getFloatExtra("humidity", 0));

            // enqueue runs the call asynchronously, and neither callback retries.
            ServiceUtil.apiService().uploadWeather(parameter).enqueue(new Callback<OperationResult>() {
                @Override
                public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, response.body().getMessage());
                    } else {
                        Log.d(TAG, "上报数据失败");
                    }
                }

                @Override
                public void onFailure(Call<OperationResult> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
    };

    public void start() {
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                collection();

                // Each run schedules the next, so the loop continues until stop removes the
                // callbacks.
                mHandler.postDelayed(mRunnable, COLLECTION_INTERVAL);
            }
        };

        App app = App.getInstance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvarex.auto.collection-service.weather.result");
        app.registerReceiver(broadcastReceiver, intentFilter);

        mHandler.postDelayed(mRunnable, 1000);
    }

    public void stop() {

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);

            mHandler = null;
            mRunnable = null;
        }

        if (broadcastReceiver != null) {
            App.getInstance().unregisterReceiver(broadcastReceiver);
        }
    }

    private void collection() {

        App app = App.getInstance();
        Intent intent = new Intent("com.belvarex.auto.collection-service.weather");
        intent.putExtra("data", "test");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that are in the stopped
        // state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        app.sendBroadcast(intent);
    }
}
