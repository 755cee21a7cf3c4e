package com.belvarex.auto.mastercontrol.push;

import android.util.Log;

/**
 * The device's alias at the push service, which addresses its commands to that alias.
 */
public class PushUtil {
    private static final String TAG = "PushUtil";

    private static String alias;

    public static void setAlias(String alias) {
        PushUtil.alias = alias;
        Log.d(TAG, "推送别名: " + alias);
    }

    public static boolean isAliasRegistered() {
        // True only once an alias has been set in this process. Nothing here confirms it with the
        // push service.
        return alias != null;
    }
}
