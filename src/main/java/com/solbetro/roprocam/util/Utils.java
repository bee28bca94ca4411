package com.solbetro.roprocam.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide state and the preferences, all kept in one SharedPreferences file.
 */
public class Utils {

    /** When true, SplashScreen copies logcat into a file. */
    public static boolean isLogcatMode = false;

    /** The network id the phone was on at launch. */
    public static int connectId = -1;

    public static final int LuDeviceType_none = 0;
    public static final int LuDeviceType_wifi = 1;
    public static int g_deviceType = LuDeviceType_none;

    public static final String curDeviceSSIDPrefence = "curDeviceSSID";
    public static final String curDeviceVersionPrefence = "curDeviceVersion";
    public static final String supportGPSPrefence = "supportGPS";
    public static final String lastDeviceTypePrefence = "lastDeviceType";
    public static final String pushIdPrefence = "pushId";
    /** The camera's address on its own WiFi. */
    public static final String deviceIpPrefence = "deviceIp";
    private static final String defaultDeviceIp = "192.168.1.254";

    private static final String PREFERENCE_FILE = "magnawifi";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when none is stored (the camera's address defaults to defaultDeviceIp). */
    public static String getValueFromPrefrence(Context context, String key) {
        return preferences(context).getString(key, deviceIpPrefence.equals(key) ? defaultDeviceIp : "");
    }

    public static void setValueToPrefrence(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
