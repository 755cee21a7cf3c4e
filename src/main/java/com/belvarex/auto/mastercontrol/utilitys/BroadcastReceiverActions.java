package com.belvarex.auto.mastercontrol.utilitys;

/**
 * Actions of the app's local broadcasts.
 */
public class BroadcastReceiverActions {
    /**
     * The package prefix keeps these action names apart from other apps' broadcasts.
     */
    private static final String PREFIX = "com.belvarex.auto.mastercontrol.";

    public static final String DEVICE_REGISTERED = PREFIX + "DEVICE_REGISTERED";
    public static final String DEVICE_INITIALISED = PREFIX + "DEVICE_INITIALISED";
    public static final String CTL_STATUS_UPDATE = PREFIX + "CTL_STATUS_UPDATE";
    public static final String USB_ATTACHED = PREFIX + "USB_ATTACHED";
    public static final String VIDEO_MODE_CHANGED = PREFIX + "VIDEO_MODE_CHANGED";
    public static final String LIVE_STATUS_CHANGED = PREFIX + "LIVE_STATUS_CHANGED";

    /**
     * The result of starting the live stream of one camera type.
     */
    public static String getLiveReadyResult(String type) {
        // The sender and receiver must pass the same type string, for example "a" gives the action
        // prefix + "LIVE_READY_RESULT_a".
        return PREFIX + "LIVE_READY_RESULT_" + type;
    }
}
