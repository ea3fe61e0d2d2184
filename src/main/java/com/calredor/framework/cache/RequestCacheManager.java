/*
 * Stores the raw text of each ApiResponse in a private preferences file, keyed by its service
 * name. A later setCache for the same service replaces the earlier text, and getCache returns null
 * for a service never stored.
 */
package com.calredor.framework.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.calredor.meow.requests.ApiResponse;

/**
 * Keeps the last response of each service, under the service's name.
 */
public class RequestCacheManager {
    private static final String PREFS = "com.calredor.framework.cache";
    private final SharedPreferences mPreferences;

    public RequestCacheManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getCache(String service) {
        return mPreferences.getString(service, null);
    }

    public void setCache(ApiResponse response) {
        mPreferences.edit().putString(response.service, response.toString()).apply();
    }
}
