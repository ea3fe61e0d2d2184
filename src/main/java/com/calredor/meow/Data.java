package com.calredor.meow;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

/**
 * Client constants and the objects that one screen hands to the next by key.
 */
public class Data {
    /**
     * Game server address, set by App from the api_url setting
     */
    public static String API_URL;
    /**
     * Read once when the class loads, so a later change of the device language is seen only after
     * the process restarts.
     */
    public static final String LOCALE = Locale.getDefault().getLanguage();
    public static final String CLIENT_TYPE = "android";
    public static final String CLIENT_VERSION = "1.0";
    public static final String CLIENT_DEVICE = Build.MODEL;
    /**
     * Filled by App.onCreate from ANDROID_ID; null before that.
     */
    public static String CLIENT_ID;
    public static final String SHARED_PREFERENCES_TAG = "com.calredor.meow";
    /**
     * Invites to Facebook friends go through the server
     */
    public static boolean post;

    /**
     * Static and never cleared, so values stay until they are replaced or the process ends. get
     * gives null for an unknown key.
     */
    private static final HashMap<String, Object> sData = new HashMap<String, Object>();

    public static void set(String key, Object value) {
        sData.put(key, value);
    }

    public static Object get(String key) {
        return sData.get(key);
    }
}
