/*
 * On start, fills the server address and device id in Data, restores the saved session id into the
 * static SSID and initialises Recycle. The static save and remove methods write to the app's
 * shared preferences file, and for the session id also to SSID, so code that reads App.SSID sees
 * the change at once. getContext returns a context only after onCreate has run.
 */
package com.calredor.meow;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.calredor.meow.ui.Recycle;

/**
 * Keeps the session and the settings that the auth service gives, in the shared preferences.
 */
public class App extends Application {
    private static final String PREF_SSID = "ssid";
    private static final String PREF_NEED_POST = "need_post";
    private static final String PREF_INVITES_TIMEOUT = "invites_timeout";

    /**
     * Идентификатор сессии, пустой без авторизации
     */
    public static String SSID = "";
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Data.API_URL = getString(R.string.api_url);
        Data.CLIENT_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty string means no session, and AuthActivity opens the game directly only when
        // this is not empty.
        SSID = getPreferences(this).getString(PREF_SSID, "");
        Recycle.init(this);
    }

    public static Context getContext() {
        return sContext;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Data.SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
    }

    public static void saveSSID(Context context, String ssid) {
        // The static field is set before the asynchronous apply, so readers in this process get
        // the new value immediately.
        SSID = ssid;
        getPreferences(context).edit().putString(PREF_SSID, ssid).apply();
    }

    public static void removeSSID(Context context) {
        // Resetting to the empty string, rather than null, keeps the no-session check in
        // AuthActivity working.
        SSID = "";
        getPreferences(context).edit().remove(PREF_SSID).apply();
    }

    public static void saveNeedPost(Context context, boolean post) {
        getPreferences(context).edit().putBoolean(PREF_NEED_POST, post).apply();
    }

    public static boolean loadNeedPost(Context context) {
        return getPreferences(context).getBoolean(PREF_NEED_POST, false);
    }

    public static void saveInvitesTimeout(Context context, long timeout) {
        getPreferences(context).edit().putLong(PREF_INVITES_TIMEOUT, timeout).apply();
    }

    /**
     * Returns the stored invite timeout, or 0 when none has been saved.
     */
    public static long loadTimeout(Context context) {
        return getPreferences(context).getLong(PREF_INVITES_TIMEOUT, 0);
    }
}
