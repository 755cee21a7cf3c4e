/*
 * Binds four USB cameras to the fixed positions A to D and runs their recording from one shared
 * instance. startMonitor creates a VideoProcess per position and registers a USBMonitor. Each
 * attached device is matched to a position by comparing its device name with the DEVNAME in that
 * position's sysfs uevent file, and once all four match they are handed to their recorders and a
 * USB_ATTACHED local broadcast goes out. start requests permission per camera, which leads through
 * onConnect to VideoProcess.connect, and schedules a reconnecting guard and a disk cleanup; stop
 * cancels both.
 */
package com.belvarex.auto.mastercontrol.video;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBVendorId;
import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.utilitys.BroadcastReceiverActions;
import com.belvarex.auto.mastercontrol.utilitys.StorageUtils;
import com.belvarex.auto.mastercontrol.utilitys.StringUtil;
import com.belvarex.auto.mastercontrol.widget.SimpleUVCCameraTextureView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UVCDevices {
    private static final String TAG = "UVCDevices";
    private static UVCDevices instance;
    /**
     * Maps each position (VideoDef.TYPE_A to TYPE_D) to the UsbDevice found on that position's
     * port. onAttach fills it and onDettach empties it one device at a time.
     */
    private Map<String, UsbDevice> devicePathMap = new HashMap<>();
    public Map<String, VideoProcess> recorderMap = new HashMap<>();
    private USBMonitor mUSBMonitor; // USB管理器
    /**
     * Set by start and cleared by stop. The delayed permission requests and the guard read it, so
     * tasks that were already posted do nothing after stop.
     */
    private boolean isStartup = false;  // true: 正在进行视频获取
    private static final int GUARD_INTERVAL = 1000 * 30;  // 默认30s保护线程
    private Handler guardHandler; // 视频保护进程
    private Handler cleanDiskHandler = null; // 进行硬盘清理进程

    public static UVCDevices getInstance() {
        if (instance == null) {
            synchronized (UVCDevices.class) {
                if (instance == null) {
                    instance = new UVCDevices();
                }
            }
        }
        return instance;
    }

    private UVCDevices() {
    }

    /**
     * Only the first call, or the first call after destroy, does anything. Later calls keep the
     * existing recorders and the views they were bound to, even if other views are passed.
     */
    public void startMonitor(final SimpleUVCCameraTextureView textureA, final SimpleUVCCameraTextureView textureB, final SimpleUVCCameraTextureView textureC, final SimpleUVCCameraTextureView textureD) {
        if (mUSBMonitor == null) {
            // 注册USB事件广播
            mUSBMonitor = new USBMonitor(App.getInstance().getApplicationContext(), mOnDeviceConnectListener);
            devicePathMap.clear();
            recorderMap = new HashMap<String, VideoProcess>() {{
                put(VideoDef.TYPE_A, new VideoProcess(VideoDef.TYPE_A, textureA));
                put(VideoDef.TYPE_B, new VideoProcess(VideoDef.TYPE_B, textureB));
                put(VideoDef.TYPE_C, new VideoProcess(VideoDef.TYPE_C, textureC));
                put(VideoDef.TYPE_D, new VideoProcess(VideoDef.TYPE_D, textureD));
            }};
            mUSBMonitor.register();
        }
    }

    /**
     * stop runs while recorderMap still holds the recorders, so each one is disconnected before
     * the maps are cleared. Nulling the monitor lets a later startMonitor rebuild everything.
     */
    public void destroy() {
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        stop();
        recorderMap.clear();
        devicePathMap.clear();
    }

    public void start() {
        // A plain start cancels any pending 60 s auto-stop from start4event, so recording then
        // runs until stop is called.
        cleanEventHandler();
        if (!isAttached()) {
            Log.e(TAG, "设备未连接");
            return;
        }
        // isStarting is true only when every recorder reports a running camera. If only some are
        // running, start goes on and asks permission for all four again.
        if (isStarting()) {
            Log.d(TAG, "运行中");
            return;
        }

        isStartup = true;
        int index = 0;
        // Permission requests are spaced 200 ms apart, firing after 0, 200, 400 and 600 ms. new
        // Handler() binds to the calling thread's Looper, so start must run on a thread that has
        // one.
        for (final VideoProcess recorder : recorderMap.values()) {
            final UsbDevice device = recorder.getUsbDevice();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isStartup) {
                        Log.d(TAG, "已退出");
                        return;
                    }
                    Log.d(TAG, "启动摄像头: " + device.getDeviceName());
                    // Once permission is held, USBMonitor reports the device through onConnect
                    // below, which opens the camera in its VideoProcess.
                    mUSBMonitor.requestPermission(device);
                }
            }, index++ * 200);
        }

        // 启动保护线程
        if (guardHandler != null) {
            // Each guard run reposts itself, so removing the old callback keeps a restart from
            // leaving two guard loops running.
            guardHandler.removeCallbacks(guardRunnable);
        }
        guardHandler = new Handler();
        guardHandler.postDelayed(guardRunnable, GUARD_INTERVAL);

        // 启动磁盘清理线程
        if (cleanDiskHandler != null) {
            cleanDiskHandler.removeCallbacks(cleanDiskRunnable);
        }
        cleanDiskHandler = new Handler();
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // The first cleanup is aligned to second 30 of the next minute. For example, started at
        // second 10, the delay is (60 - 10 + 30) * 1000 = 80000 ms; later runs repost every
        // VideoDef.CLEAN_INTERVAL.
        cleanDiskHandler.postDelayed(cleanDiskRunnable, (60 - second + 30) * 1000);
    }

    Handler eventHandler = null;
    Runnable eventRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /**
     * Starts recording for one event window and schedules stop for 60 s later. Calling again
     * inside the window pushes the stop to 60 s after the new call. The stop is posted after start
     * returns because start itself cancels any pending stop.
     */
    public void start4event() {
        start();
        if (eventHandler == null) {
            eventHandler = new Handler();
        }
        eventHandler.removeCallbacks(eventRunnable);
        eventHandler.postDelayed(eventRunnable, 60 * 1000);
    }

    public void cleanEventHandler() {
        if (eventHandler != null) {
            eventHandler.removeCallbacks(eventRunnable);
        }
    }

    public void stop() {
        Log.d(TAG, "停止录制");
        cleanEventHandler();
        isStartup = false;
        for (VideoProcess recorder : recorderMap.values()) {
            recorder.disconnect();
        }
        // Both handlers are nulled so the next start builds new ones. The guard body checks
        // isStartup first, so it returns before it would touch the nulled guardHandler.
        if (guardHandler != null) {
            guardHandler.removeCallbacks(guardRunnable);
            guardHandler = null;
        }
        if (cleanDiskHandler != null) {
            cleanDiskHandler.removeCallbacks(cleanDiskRunnable);
            cleanDiskHandler = null;
        }
    }

    public boolean isStarting() {
        for (VideoProcess recorder : recorderMap.values()) {
            if (!recorder.isRunning()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断设备号是否设置
     */
    public boolean isSetted() {
        // Rereads the sysfs uevent file of every port on each call. It is true only while all four
        // ports currently show a DEVNAME, and unlike isAttached it ignores devicePathMap.
        if (getUsbDeviceName(VideoDef.TYPE_A) == null) {
            return false;
        }
        if (getUsbDeviceName(VideoDef.TYPE_B) == null) {
            return false;
        }
        if (getUsbDeviceName(VideoDef.TYPE_C) == null) {
            return false;
        }
        if (getUsbDeviceName(VideoDef.TYPE_D) == null) {
            return false;
        }
        return true;
    }

    /**
     * 判断设备是否连接完成
     */
    public boolean isAttached() {
        if (getUsbDevice(VideoDef.TYPE_A) == null) {
            return false;
        }
        if (getUsbDevice(VideoDef.TYPE_B) == null) {
            return false;
        }
        if (getUsbDevice(VideoDef.TYPE_C) == null) {
            return false;
        }
        if (getUsbDevice(VideoDef.TYPE_D) == null) {
            return false;
        }
        return true;
    }

    public String getUsbDeviceName(String type) {
        FileInputStream inputStream = null;
        try {
            // A missing or unreadable uevent file, or a type with no entry in USB_BUS_EVENT,
            // throws; the exception is caught below and the method returns null.
            inputStream = new FileInputStream(VideoDef.USB_BUS_EVENT.get(type));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            // Lines are scanned until one starts with DEVNAME, matched case-insensitively, and
            // reaching the end first returns null. A line DEVNAME=bus/usb/001/002 yields
            // /dev/bus/usb/001/002, the form of UsbDevice.getDeviceName that onAttach compares
            // against.
            do {
                line = bufferedReader.readLine();
                if (line == null) {
                    return null;
                }
            } while (!line.toUpperCase().startsWith("DEVNAME"));
            return "/dev/" + line.split("=")[1];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public UsbDevice getUsbDevice(String type) {
        return devicePathMap.get(type);
    }

    /**
     * 判断是否为需要支持的usb设备
     */
    public boolean isSupport(UsbDevice device) {
        return !StringUtil.isEmpty(USBVendorId.vendorName(device.getVendorId()));
    }

    public String nameByUsbDevice(UsbDevice device) {
        return device.getDeviceName();
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            Log.d(TAG, device.getDeviceName());
            String path = nameByUsbDevice(device);
            // The device goes to the first position whose slot is still empty and whose port's
            // DEVNAME equals the device name. A camera is therefore placed by the port it is
            // plugged into, not by attach order, and a device that matches no port is ignored.
            if (getUsbDevice(VideoDef.TYPE_A) == null && path.equals(getUsbDeviceName(VideoDef.TYPE_A))) {
                if (!devicePathMap.containsValue(device.getDeviceName())) {
                    devicePathMap.put(VideoDef.TYPE_A, device);
                }
            } else if (getUsbDevice(VideoDef.TYPE_B) == null && path.equals(getUsbDeviceName(VideoDef.TYPE_B))) {
                if (!devicePathMap.containsValue(device.getDeviceName())) {
                    devicePathMap.put(VideoDef.TYPE_B, device);
                }
            } else if (getUsbDevice(VideoDef.TYPE_C) == null && path.equals(getUsbDeviceName(VideoDef.TYPE_C))) {
                if (!devicePathMap.containsValue(device.getDeviceName())) {
                    devicePathMap.put(VideoDef.TYPE_C, device);
                }
            } else if (getUsbDevice(VideoDef.TYPE_D) == null && path.equals(getUsbDeviceName(VideoDef.TYPE_D))) {
                if (!devicePathMap.containsValue(device.getDeviceName())) {
                    devicePathMap.put(VideoDef.TYPE_D, device);
                }
            }
            // 判断是否全部摄像头连接完成
            if (isAttached() && mUSBMonitor.isRegistered()) {
                // This block runs on every attach while all four positions are mapped, so a later
                // attach repeats the hand-over and the broadcast.
                Log.d(TAG, "全部摄像头已连接就绪");
                for (String key : devicePathMap.keySet()) {
                    Log.d(TAG, key + ": " + devicePathMap.get(key).getDeviceName());
                    // Devices reach the VideoProcess objects only here, and start and the guard
                    // read recorder.getUsbDevice, so both depend on this having run.
                    recorderMap.get(key).setUsbDevice(devicePathMap.get(key));
                }
                // 告诉主界面，连接完成
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(BroadcastReceiverActions.USB_ATTACHED));
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            Log.e(TAG, "设备已弹出: " + device.getDeviceName());
            // UsbDevice.equals compares device names, so this frees the port's type for the
            // camera that is plugged in next.
            devicePathMap.values().remove(device);
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.d(TAG, "设备已连接: " + device.getDeviceName());
            synchronized (UVCDevices.class) {
                VideoProcess recorder = recorderByDevice(device);
                if (recorder == null) {
                    Log.e(TAG, "未知设备");
                    return;
                }
                recorder.connect(ctrlBlock);
            }
        }

        // Finds the position by comparing device names against devicePathMap values. A null result
        // means the device was never mapped to any port.
        private VideoProcess recorderByDevice(UsbDevice device) {
            String type = null;
            for (String key : devicePathMap.keySet()) {
                if (device.getDeviceName().equals(devicePathMap.get(key).getDeviceName())) {
                    type = key;
                    break;
                }
            }
            if (type == null) {
                return null;
            }
            return recorderMap.get(type);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            Log.d(TAG, "设备已断开连接: " + device.getDeviceName());
            synchronized (UVCDevices.class) {
                VideoProcess recorder = recorderByDevice(device);
                if (recorder == null) {
                    Log.e(TAG, "未知设备");
                    return;
                }
                // Only the matching position's camera is released. If recording is still on, the
                // guard later sees it not running and requests permission again.
                recorder.disconnect();
            }
        }

        @Override
        public void onCancel(final UsbDevice device) {
        }

    };

    // 录制视频保护线程
    private Runnable guardRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isStartup) { // 已停止录制
                Log.d(TAG, "已停止，结束守护。");
                return;
            }
            boolean isRetry = false;
            // Each recorder whose camera is not running is torn down and asked for permission
            // again, which leads back to onConnect and a fresh connect. Running recorders are left
            // alone.
            for (VideoProcess recorder : recorderMap.values()) {
                if (!recorder.isRunning()) {
                    Log.e(TAG, "视频" + recorder.getType() + " 已停止，需要重新启动。");
                    recorder.disconnect();
                    isRetry = true;
                    mUSBMonitor.requestPermission(recorder.getUsbDevice());
                }
            }
            if (!isRetry) {
                Log.d(TAG, "视频运行正常。");
            }
            guardHandler.postDelayed(guardRunnable, GUARD_INTERVAL);
        }
    };

    private Runnable cleanDiskRunnable = new Runnable() {
        @Override
        public void run() {
            doCleanup();
            cleanDiskHandler.postDelayed(cleanDiskRunnable, VideoDef.CLEAN_INTERVAL);
        }
    };

    /**
     * 删除已经录制的视频
     * 可用空间不足1G时才开始清理文件
     */
    private void doCleanup() {
        // Cleanup goes on only when free space is at or below VideoDef.FREE_SIZE (1 GiB);
        // otherwise this pass ends here.
        long freeSize = StorageUtils.getAvailableExternalMemorySize();
        boolean clean = freeSize <= VideoDef.FREE_SIZE;
        Log.d(TAG, "清理文件，可用磁盘空间(MB): " + freeSize / 1024 / 1024 + (clean ? " 需要清理" : " 无需清理"));
        if (!clean) {
            return;
        }
        // With four recorders this is 8. It is used both as the floor per directory and as the
        // total delete budget per pass; no directory is cut below it.
        int minRemain = recorderMap.keySet().size() * 2;    // 最低保留文件数量
        Map<String, List<File>> filesByType = new HashMap<>();
        long sum = 0;
        for (VideoProcess recorder : recorderMap.values()) {
            List<File> files = FileUtils.listFilesInDir(VideoDef.recordDir(recorder.getType()));
            // A directory with 8 or fewer files is skipped entirely and is not counted in sum.
            if (files.size() < minRemain + 1) { // 文件太少，不清理
                Log.d(TAG, "文件太少，不清理此目录: " + VideoDef.recordDir(recorder.getType()));
                continue;
            }
            // Sorting by name puts the oldest file first when names follow the yyyy-MM-dd-HH-mm
            // pattern of VideoDef.videoName, so the loop below deletes from the oldest end.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName()); // 按日期排序
                }
            });
            filesByType.put(recorder.getType(), files);
            sum += files.size();
        }
        for (String key : filesByType.keySet()) {
            List<File> files = filesByType.get(key);
            // Each directory's deletions are a share of minRemain in proportion to its file count.
            // With 30, 10 and 20 files (sum 60) this gives round(4.0)=4, round(1.33)=1 and
            // round(2.67)=3, capped by size - 8 (22, 2, 12). sum is never zero here, because only
            // directories with at least 9 files enter the map.
            int deleteCount = Math.round(files.size() * 1.0F / sum * minRemain); // 计算需要删除的数量
            deleteCount = Math.min(deleteCount, files.size() - minRemain);
            for (int i = 0; i < deleteCount; i++) {
                try {
                    File delFile = files.get(i);
                    Log.d(TAG, "删除: " + delFile.getAbsolutePath());
                    delFile.delete();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
