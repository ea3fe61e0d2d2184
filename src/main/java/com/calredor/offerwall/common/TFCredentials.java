/*
 * Looks up the device's advertising id on a background thread and caches it in static fields that
 * getAdId() and isVerified() read later. The id is dropped when the user has limited ad tracking.
 * If the limit flag is still set afterwards and a publisher id was given, one stat request is sent
 * and marked in shared preferences so later runs skip it. Every initialize overload ends in the
 * threaded one, whose listener runs only after the cached id and flag are updated.
 */
package com.calredor.offerwall.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;

/**
 * Common class for advertisement credentials;
 */
public class TFCredentials {
    private static final String PREFS = "com.calredor.offerwall_prefs";
    private static final String ALREADY_SENT_STAT = PREFS + "_stat_sent";
    /**
     * Exclusive bound for the random r query value, so r lies in 0 to 1499.
     */
    private static final int MAX_RAND_FOR_STAT = 1500;
    /**
     * Cached id; it stays null until a worker thread stores a lookup result, and a failed lookup
     * sets it back to null.
     */
    private static String mAdId;
    /**
     * Starts true, so if the lookup throws before any ad info is read, the id counts as limited
     * and the stat may still be sent.
     */
    private static boolean mLimitAdTrackingEnabled = true;

    /**
     * Initializing advertising id
     *
     * @param context   - current context
     * @param publisher - publisher id
     */
    public static void initialize(final Context context, final String publisher) {
        initializeAdId(context, publisher);
    }

    /**
     * Initializing advertising id without callback
     *
     * @param context - current context
     */
    public static void initialize(final Context context) {
        initialize(context, null, null);
    }

    /**
     * Initializing advertising id with callback
     *
     * @param context  - current context
     * @param listener - OnInitializeListener, which dispatches an event of initialization finish
     */
    public static void initialize(final Context context, OnInitializeListener listener) {
        initialize(context, null, listener);
    }

    /**
     * Initializing advertising id with callback
     *
     * @param context   - current context
     * @param publisher - publisher id
     * @param listener  - OnInitializeListener, which dispatches an event of initialization finish
     */
    public static void initialize(final Context context, final String publisher,
                                  final OnInitializeListener listener) {

        // The ad id lookup blocks on Google Play services and is not allowed on the main thread,
        // so it runs on a new thread and initialize returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The class lock keeps overlapping initializations from interleaving the id, the
                // flag and the read-then-mark of the sent stat.
                synchronized (TFCredentials.class) {
                    TFLogger.d("Obtaining ad id");
                    mAdId = getAdId(context);
                    if (mAdId == null) {
                        TFLogger.d("Ad id is null");
                    }
                    sendNoAdIdStat(context, publisher);
                }
                if (listener != null) {
                    // The listener is called on this worker thread, which gets a Looper so it
                    // can create Handlers. Looper.loop() runs outside the class lock and
                    // returns once what the listener posted has run, so the thread ends.
                    Looper.prepare();
                    listener.onInitialized();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Looper.myLooper().quit();
                        }
                    });
                    Looper.loop();
                }
            }
        }).start();
    }

    /**
     * Obtaining advertising id
     *
     * @param context - current context
     */
    private static void initializeAdId(final Context context, final String publisher) {
        initialize(context, publisher, null);
    }

    /**
     * Returns the cached id when it is non-empty, without touching Google Play services or the
     * limit flag. Otherwise it does a blocking lookup and returns null on an exception, on missing
     * info, or when tracking is limited. It never writes mAdId itself.
     */
    public static String getAdId(Context context) {
        String adId;
        if (!TextUtils.isEmpty(mAdId)) {
            adId = mAdId;
        } else {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                TFLogger.d("Exception while obtaining ad id");
                return null;
            }
            if (adInfo != null) {
                adId = adInfo.getId();
                mLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                // An id from a user who limited ad tracking is thrown away, leaving null.
                if (mLimitAdTrackingEnabled) {
                    TFLogger.d("Limit tracking isn't enabled");
                    adId = null;
                }
            } else {
                TFLogger.d("Ad info = null");
                adId = null;
            }
        }
        return adId;
    }

    public static String getAdId() {
        return mAdId;
    }

    /**
     * True only when the cached id is non-empty, so it stays false until a background
     * initialization has stored a usable id.
     */
    public static boolean isVerified() {
        boolean credentialsVerified = true;
        if (TextUtils.isEmpty(mAdId)) {
            credentialsVerified = false;
        }
        if (!credentialsVerified) {
            TFLogger.d("Can not retrieve advertising id or device id");
        }
        return credentialsVerified;
    }

    private static void sendNoAdIdStat(Context context, String publisher) {
        // A null publisher, which the overloads without one pass, skips the stat entirely.
        if (publisher != null && mLimitAdTrackingEnabled) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS,
                    Context.MODE_PRIVATE);
            // The stored flag defaults to false, so the first run with a limited or missing id
            // sends the request and then marks it; apply() writes the mark in the background.
            final boolean statNoAdIdAlreadySent = prefs.getBoolean(ALREADY_SENT_STAT, false);
            if (!statNoAdIdAlreadySent) {
                sendNoAdIdStatRequest(publisher);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(ALREADY_SENT_STAT, true);
                editor.apply();
            }
        }
    }

    private static void sendNoAdIdStatRequest(String publisher) {
        // Runs on the initialization worker thread; the client is closed in finally whether or not
        // execute succeeds.
        AndroidHttpClient client = AndroidHttpClient.newInstance("android");
        try {
            String statUrl = getNoAdIdUrl(publisher);
            HttpGet request = new HttpGet(statUrl);
            client.execute(request);
            TFLogger.d(statUrl);
        } catch (IOException ex) {
            TFLogger.e(ex);
        } finally {
            client.close();
        }
    }

    /**
     * The x parameter holds the publisher in a small JSON object: for publisher abc it is
     * {"plc":"abc"} before appendQueryParameter percent-encodes it, and r is a fresh random number
     * below MAX_RAND_FOR_STAT.
     */
    private static String getNoAdIdUrl(String publisher) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("http")
                .authority("stats-api.example")
                .appendPath("stats")
                .appendPath("clicks")
                .appendQueryParameter("n", "offerwall_no_ad_id")
                .appendQueryParameter("c", "1")
                .appendQueryParameter("r", Integer.toString(new Random().nextInt(MAX_RAND_FOR_STAT)))
                .appendQueryParameter("x", String.format(Locale.ENGLISH, "{\"plc\":\"%s\"}", publisher));
        return uriBuilder.build().toString();
    }

    /**
     * Interface to listen credentials initialization. Useful for showing offerwall
     * as soon as all credentials are initialized
     */
    public interface OnInitializeListener {
        /**
         * Called once on the worker thread after the id lookup and stat step finish, not on the
         * main thread.
         */
        void onInitialized();
    }
}
