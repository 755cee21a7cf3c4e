/*
 * Shows the camera previews, gives all four preview views to the camera monitor, starts device
 * registration and MCU initialisation, and then marks startup complete. A local-broadcast receiver
 * is registered before those three calls, so a registration broadcast that follows them is heard.
 * On DEVICE_REGISTERED it binds the push alias to the device identifier, and on VIDEO_MODE_CHANGED
 * it applies preview visibility again. onDestroy unregisters the receiver, tears down the camera
 * monitor and clears the static instance only while it still points at this activity.
 */
package com.belvarex.auto.mastercontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.consts.VideoModeEnum;
import com.belvarex.auto.mastercontrol.device.DeviceHelper;
import com.belvarex.auto.mastercontrol.push.PushUtil;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;
import com.belvarex.auto.mastercontrol.video.UVCDevices;
import com.belvarex.auto.mastercontrol.widget.SimpleUVCCameraTextureView;

/**
 * The start: shows the previews, starts the camera monitor, registers the device and initialises
 * the MCU. The system itself opens on the MCU's power notifications.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private static MainActivity instance;

    /**
     * Becomes true only at the end of onCreate and false again at the start of teardown in
     * onDestroy.
     */
    private boolean startupCompleted = false;

    private SimpleUVCCameraTextureView previewA;
    private SimpleUVCCameraTextureView previewB;
    private SimpleUVCCameraTextureView previewC;
    private SimpleUVCCameraTextureView previewD;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Registered from onCreate until onDestroy; LocalBroadcastManager delivers on the main thread,
     * so showPreviews may touch the views from here.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastReceiverActions.DEVICE_REGISTERED.equals(intent.getAction())) {
                // 绑定推送别名
                PushUtil.setAlias(DeviceHelper.getInstance().getIdentifier());
            } else if (BroadcastReceiverActions.VIDEO_MODE_CHANGED.equals(intent.getAction())) {
                showPreviews();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;

        previewA = findViewById(R.id.preview_a);
        previewB = findViewById(R.id.preview_b);
        previewC = findViewById(R.id.preview_c);
        previewD = findViewById(R.id.preview_d);
        // The stored video mode is applied once before the receiver is registered, so the first
        // layout does not wait for a broadcast.
        showPreviews();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastReceiverActions.DEVICE_REGISTERED);
        filter.addAction(BroadcastReceiverActions.VIDEO_MODE_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // All four views go to the monitor, including D, which showPreviews never changes.
        UVCDevices.getInstance().startMonitor(previewA, previewB, previewC, previewD);
        DeviceHelper.getInstance().register();
        CommanderHelper.getInstance().initial();

        startupCompleted = true;
        Log.d(TAG, "启动完成");
    }

    /**
     * A and B always show; C, the back camera, only in LEFT_RIGHT_BACK; D records unseen.
     */
    private void showPreviews() {
        // With nothing stored, SettingUtils falls back to LEFT_RIGHT, so back is false and C is
        // GONE.
        boolean back = SettingUtils.getVideoMode() == VideoModeEnum.LEFT_RIGHT_BACK;
        previewA.setVisibility(View.VISIBLE);
        previewB.setVisibility(View.VISIBLE);
        previewC.setVisibility(back ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before the monitor is destroyed, so isStartupCompleted reads false during and
        // after teardown.
        startupCompleted = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        UVCDevices.getInstance().destroy();
        // A newer activity may already have replaced the static instance; clearing it only when it
        // is this one keeps the newer reference.
        if (instance == this) {
            instance = null;
        }
    }

    public boolean isStartupCompleted() {
        return startupCompleted;
    }
}
