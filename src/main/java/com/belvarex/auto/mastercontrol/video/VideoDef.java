/*
 * Holds the shared constants for the four camera positions: their keys, the sysfs uevent file for
 * each position's USB port, the capture size and bandwidth factors, and the cleanup interval and
 * free-space threshold. It also builds the per-position record directory and minute-stamped file
 * names.
 */
package com.belvarex.auto.mastercontrol.video;

import com.belvarex.auto.mastercontrol.device.DeviceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VideoDef {
    public static final String TYPE_A = "A";
    public static final String TYPE_B = "B";
    public static final String TYPE_C = "C";
    public static final String TYPE_D = "D";

    public static final SimpleDateFormat videoNameTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINA);

    /**
     * UVCDevices.getUsbDeviceName reads these files to learn which /dev name each position's port
     * currently carries.
     */
    public static final Map<String, String> USB_BUS_EVENT = new HashMap<String, String>() {{
        put(TYPE_A, "/sys/bus/usb/devices/5-1/uevent");
        put(TYPE_B, "/sys/bus/usb/devices/1-1.1/uevent");
        put(TYPE_C, "/sys/bus/usb/devices/1-1.3/uevent");
        put(TYPE_D, "/sys/bus/usb/devices/1-1.4/uevent");
    }};

    // 录像分辨率
    public static final int DEFAULT_PREVIEW_WIDTH = 640;
    public static final int DEFAULT_PREVIEW_HEIGHT = 480;

    public static final boolean SUPPORT_MULTI_CHANNEL = true;   // 是否支持多通道录制
    public static final float[] BANDWIDTH_FACTORS = {0.25f, 1.0f};  // 带宽系数

    public static final int CLEAN_INTERVAL = 1000 * 60; // 清理线程间隔        默认60s
    public static final long FREE_SIZE = 1L * 1024L * 1024L * 1024L;      // 剩余容量小于1G，需要清理

    /**
     * Used both for starting recordings and for disk cleanup, so both work on the same directory
     * per position.
     */
    public static final String recordDir(String type) {
        return DeviceHelper.dataDir(type);
    }

    /**
     * Names have minute resolution, so two names made within the same minute are equal.
     */
    public static final String videoName(Date date) {
        return videoNameTimeFormat.format(date) + ".mp4";
    }
}
