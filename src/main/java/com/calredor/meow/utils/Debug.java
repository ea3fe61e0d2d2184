package com.calredor.meow.utils;

import android.util.Log;

/**
 * Logging; a tag may be any object, whose class name is then used.
 */
public class Debug {
    private static final String TAG = "Meow";

    public static void log(Object tag, String message) {
        // A String tag is used as it is, and any other object gives its simple class name. A null
        // message logs as "null".
        Log.d(tag instanceof String ? (String) tag : tag.getClass().getSimpleName(), String.valueOf(message));
    }

    public static void logJson(String tag, String prefix, String json) {
        Log.d(tag, prefix + json);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
