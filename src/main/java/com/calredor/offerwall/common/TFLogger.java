/*
 * Thin wrappers over Android Log under one fixed tag; the DEBUG flag, set to true here, gates all
 * three.
 */
package com.calredor.offerwall.common;

import android.util.Log;

/**
 * Special class for logging
 */
public class TFLogger {
    private static boolean DEBUG = true;
    private static final String TAG = "TFOfferwall";

    public static void d(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public static void e(String msg) {
        if (DEBUG) Log.e(TAG, msg);
    }

    public static void e(Exception ex) {
        if (DEBUG) Log.e(TAG, ex.toString());
    }
}
