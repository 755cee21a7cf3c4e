/*
 * Lazily created singleton that holds the device identity and the background collectors, and runs
 * registration and the working on/off switch. register() starts a loop on a Handler that calls the
 * register API and reposts itself every 5 s until a successful response arrives. It then stores
 * the returned secret, persists the registered flag and broadcasts DEVICE_REGISTERED. open() needs
 * that registration and starts the travel agent, status collection, location service, speed and
 * location reporting, and the cameras. close() stops them and sends the fan-off and purify-stop
 * commands one after the other. Both end by collecting status and broadcasting CTL_STATUS_UPDATE.
 */
package com.belvarex.auto.mastercontrol.device;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.MainActivity;
import com.belvarex.auto.mastercontrol.api.ServiceUtil;
import com.belvarex.auto.mastercontrol.api.models.OperationResult;
import com.belvarex.auto.mastercontrol.api.models.RegisterParameter;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;
import com.belvarex.auto.mastercontrol.push.PushUtil;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.utilitys.SettingUtils;
import com.belvarex.auto.mastercontrol.utilitys.StringUtil;
import com.belvarex.auto.mastercontrol.video.UVCDevices;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Desc:  设备助手类
 */
public class DeviceHelper {
    private static final String TAG = "DeviceHelper";

    /**
     * Wait before each new register attempt after a null body, a failed result or a transport
     * failure.
     */
    private static final int REGISTER_DELAY_MILLIS = 5000;

    private static DeviceHelper instance;

    // 设备号
    private String identifier = EncryptUtils.encryptMD5ToString(DeviceUtils.getMacAddress()).toLowerCase();

    // 设备型号
    private String model = Build.MODEL;

    /**
     * Non-null only while the register loop runs; register() uses it to refuse a second loop, and
     * the success path sets it back to null. new Handler() binds to the calling thread's Looper,
     * so register() must be called on a thread that has one.
     */
    private Handler registerHandler;

    /**
     * In-memory flag, set only on a successful register response; isRegistered() also accepts the
     * flag persisted in settings.
     */
    private boolean registered = false;

    private boolean working = false;

    private TravelsAgent travelsAgent;
    /**
     * Public so other code can trigger an immediate collection; also used here after commands and
     * state changes.
     */
    public StatusCollection statusCollection;

    /**
     * One location client shared by the location and speed collectors, which each register as its
     * listeners.
     */
    private LocationService locationService;
    private LocationCollection locationCollection;
    private SpeedCollection speedCollection;

    /**
     * The second null check under the class lock keeps two threads racing on the first call from
     * building two instances.
     */
    public static DeviceHelper getInstance() {
        if (instance == null) {
            synchronized (DeviceHelper.class) {
                if (instance == null) {
                    instance = new DeviceHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the absolute path of AUTO, or AUTO/path, under external storage, creating it first;
     * e.g. "logs" gives <external>/AUTO/logs. Returns null when the directory is not writable.
     */
    public static String dataDir(String path) {
        if (!StringUtil.isEmpty(path)) {
            path = "AUTO" + "/" + path;
        } else {
            path = "AUTO";
        }
        File outDir = new File(Environment.getExternalStorageDirectory(), path);
        // The result of mkdirs is ignored; the canWrite check below decides success, which also
        // covers an existing directory.
        outDir.mkdirs();
        if (!outDir.canWrite()) {
            Log.e(TAG,"输出目录不可写");
            return null;
        }
        return  outDir.toString();
    }

    /**
     * A secret saved from an earlier registration is applied before any API call, so requests are
     * signed even before register() runs again.
     */
    private DeviceHelper() {
        // 获取密钥
        String secret = SettingUtils.getSecret();
        if (secret != null) {
            ServiceUtil.setSecret(identifier, secret);
        }
        Log.d(TAG, "设备标识: " + this.identifier);
        Log.d(TAG, "设备型号: " + this.model);

        this.travelsAgent = new TravelsAgent();
        this.statusCollection = new StatusCollection();

        this.locationService = new LocationService();
        this.locationCollection = new LocationCollection(locationService);
        this.speedCollection = new SpeedCollection(locationService);
    }

    /**
     * 注册
     */
    public void register() {
        if (registered) {
            // 已注册
            return;
        }
        if (registerHandler != null) {
            // 已开始注册流程
            return;
        }
        // 开始注册流程
        registerHandler = new Handler();
        // The first attempt runs later on the Handler's looper instead of inline; later retries
        // reuse the same runnable.
        registerHandler.post(registerRunnable);
    }

    private Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            tryToRegister();
        }
    };

    /**
     * Sends the model and fixed version values; the identifier is the lower-case MD5 of the MAC
     * address.
     */
    private void tryToRegister() {

        RegisterParameter parameter = new RegisterParameter();
        parameter.setModel(getModel());
        parameter.setVersionName("3.0.0");
        parameter.setVersionCode(323);

        Call<OperationResult> call = ServiceUtil.apiService().register(this.identifier, parameter);
        call.enqueue(new Callback<OperationResult>() {
            @Override
            public void onResponse(Call<OperationResult> call, Response<OperationResult> response) {
                OperationResult result = response.body();
                // Retrofit gives a null body for non-2xx responses, so HTTP errors are retried
                // here like network errors.
                if (result == null) {
                    Log.e(TAG, "设备注册失败，网络错误。");
                    registerHandler.postDelayed(registerRunnable, REGISTER_DELAY_MILLIS);
                    return;
                }
                if (!result.isSuccess()) {
                    Log.e(TAG, "注册失败: " + result.getMessage());
                    registerHandler.postDelayed(registerRunnable, REGISTER_DELAY_MILLIS);
                    return;
                }
                // 注册成功
                // 结束重试流程
                registerHandler.removeCallbacks(registerRunnable);
                registerHandler = null;
                // 获取密钥
                String secret = (String) response.body().getData().get("secret");
                if (secret != null) {
                    // 记录密钥
                    SettingUtils.setSecret(secret);
                    // 使用密钥作为通信密钥
                    ServiceUtil.setSecret(identifier, secret);
                }
                Log.d(TAG, "注册成功");

                // 发送注册完成通知
                registered = true;
                // Persisted so isRegistered() stays true after a restart without a new register
                // call.
                SettingUtils.setRegistered(true);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext());
                Intent intent = new Intent(BroadcastReceiverActions.DEVICE_REGISTERED);
                manager.sendBroadcast(intent);
            }

            @Override
            public void onFailure(Call<OperationResult> call, Throwable t) {
                Log.e(TAG, "注册失败");
                // Transport failures retry on the same 5 s delay, with no limit on attempts.
                registerHandler.postDelayed(registerRunnable, REGISTER_DELAY_MILLIS);
            }
        });

    }

    /**
     * 打开系统
     */
    public boolean open() {
        // Already running: the status broadcast is still sent, so callers can use open() to
        // refresh listeners.
        if (isWorking()) {
            Log.d(TAG, "系统已经打开");
            workingStatusChanged();
            return true;
        }

        // Accepts either the persisted or the in-memory registered flag.
        if (!isRegistered()) {
            Log.e(TAG, "未注册，不可以打开。");
            return false;
        }

        // 行程服务
        travelsAgent.start();
        // 状态采集
        statusCollection.start();
        // 百度地图定位
        locationService.start();
        // 定位数据获取速度
        speedCollection.start();
        // 定位信息上报服务
        locationCollection.start();
        // 摄像头
        UVCDevices.getInstance().start();

        // Set only after every component has started; the broadcast below then reports the new
        // state.
        working = true;
        workingStatusChanged();
        return true;
    }

    /**
     * 关闭系统
     */
    public boolean close() {
        // Already stopped: rebroadcasts status and reports success.
        if (!isWorking()) {
            Log.d(TAG, "系统已经关闭");
            workingStatusChanged();
            return true;
        }
        travelsAgent.stop();
        statusCollection.stop();
        locationService.stop();
        locationCollection.stop();
        speedCollection.stop();
        UVCDevices.getInstance().stop();

        // Asynchronous chain of fan-off then purify-stop; working becomes false before those
        // commands answer.
        turnOffFan();

        working = false;
        workingStatusChanged();
        return true;
    }

    /**
     * 条件是否满足
     */
    public boolean isReady() {
        // Short-circuit order: later checks are skipped once one fails, and MainActivity is tested
        // for null before its startup state is read.
        return DeviceHelper.getInstance().isRegistered() &&
                PushUtil.isAliasRegistered() &&
                CommanderHelper.getInstance().isInitialed() &&
                UVCDevices.getInstance().isAttached() &&
                MainActivity.getInstance() != null &&
                MainActivity.getInstance().isStartupCompleted();
    }

    /**
     * 关闭所有风扇
     */
    private void turnOffFan() {
        // The purify-stop step runs after either callback, so a failed fan command does not block
        // it; status is re-collected only on RESULT_OK.
        CommanderHelper.getInstance().exec(CmdCodes.CLOSE_FAN_CODE, null, new CmdCallback<CodeResult>() {
            @Override
            public void onSuccess(CodeResult data) {
                if (data.getResultCode() == CmdCodes.RESULT_OK) {
                    statusCollection.collection();
                } else {
                    Log.e(TAG, "关闭风扇失败: " + data.getResultCode());
                }
                turnOffPurify();
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
                turnOffPurify();
            }
        });
    }

    /**
     * 停止净化
     */
    private void turnOffPurify() {
        // Last step of the shutdown chain; it refreshes status on success and only logs otherwise.
        CommanderHelper.getInstance().exec(CmdCodes.STOP_PURIFY_CODE, null, new CmdCallback<CodeResult>() {
            @Override
            public void onSuccess(CodeResult data) {
                if (data.getResultCode() == CmdCodes.RESULT_OK) {
                    statusCollection.collection();
                } else {
                    Log.e(TAG, "停止净化失败: " + data.getResultCode());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * 启动/停止状态改变
     */
    private void workingStatusChanged() {
        // 状态收集
        statusCollection.collection();
        // 发送广播
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext());
        // Sent after collection() starts; the query runs asynchronously, so receivers may see the
        // broadcast before the new status is uploaded.
        Intent intent = new Intent(BroadcastReceiverActions.CTL_STATUS_UPDATE);
        manager.sendBroadcast(intent);
    }

    /**
     * 重启系统
     */
    public static void reboot() {
        // Asks a separate receiver to reboot through an implicit broadcast with cmd=reboot.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach a package that is in the stopped state.
        Log.v(TAG, "broadcast->reboot");
        Intent intent = new Intent("com.belvarex.auto.shell.command");
        intent.putExtra("cmd", "reboot");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        App.getInstance().sendBroadcast(intent);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getModel() {
        return model;
    }

    /**
     * True if either the persisted flag or this session's flag is set; isRegisteredRealTime()
     * ignores the persisted one.
     */
    public boolean isRegistered() {
        if (SettingUtils.isRegistered()) {
            return true;
        }

        return registered;
    }

    public boolean isRegisteredRealTime() {
        return registered;
    }

    public boolean isWorking() {
        return working;
    }

}
