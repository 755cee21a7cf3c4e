/*
 * Reads and writes the app's settings in one private preferences file, each setting under its own
 * key. Writes use apply, so a new value is visible to the next read at once and reaches disk in
 * the background. Every call goes through App.getInstance(), so App.onCreate must have run first.
 */
package com.belvarex.auto.mastercontrol.utilitys;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvarex.auto.mastercontrol.App;
import com.belvarex.auto.mastercontrol.R;
import com.belvarex.auto.mastercontrol.consts.VideoModeEnum;

/**
 * The app's settings, kept in its SharedPreferences.
 */
public class SettingUtils {
    private static final String PREFERENCES = "settings";
    private static final String SECRET = "secret";
    private static final String REGISTERED = "registered";
    private static final String CLOSE_BY_USER = "close_by_user";
    private static final String VIDEO_MODE = "video_mode";
    private static final String SERVER_URL = "server_url";

    private static SharedPreferences preferences() {
        return App.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getSecret() {
        // null until a secret has been stored.
        return preferences().getString(SECRET, null);
    }

    public static void setSecret(String secret) {
        preferences().edit().putString(SECRET, secret).apply();
    }

    public static boolean isRegistered() {
        return preferences().getBoolean(REGISTERED, false);
    }

    public static void setRegistered(boolean registered) {
        preferences().edit().putBoolean(REGISTERED, registered).apply();
    }

    /**
     * The class has no setter for this key, so it reads false until the key is stored.
     */
    public static boolean isCloseByUser() {
        return preferences().getBoolean(CLOSE_BY_USER, false);
    }

    public static int getVideoMode() {
        // Falls back to LEFT_RIGHT, and with that mode MainActivity hides preview C.
        return preferences().getInt(VIDEO_MODE, VideoModeEnum.LEFT_RIGHT);
    }

    public static void setVideoMode(int videoMode) {
        preferences().edit().putInt(VIDEO_MODE, videoMode).apply();
    }

    public static String getServerUrl() {
        // Falls back to the default_server_url string resource; ServiceUtil builds a new service
        // whenever the returned value changes.
        return preferences().getString(SERVER_URL, App.getInstance().getString(R.string.default_server_url));
    }

    public static void setServerUrl(String serverUrl) {
        preferences().edit().putString(SERVER_URL, serverUrl).apply();
    }
}
