package com.calredor.meow.requests;

import org.json.JSONObject;

/**
 * Server answer: {"service": name, "code": -1, "result": {...}}. A body without "result" (as from
 * the Graph API) is itself the result; a null or unreadable body gives code 0.
 */
public class ApiResponse {
    /**
     * -1 - ошибки нет, 3 - сессия устарела
     */
    public int code = -1;
    public String service;
    public JSONObject jsonResult = new JSONObject();
    private final String mResponse;

    public ApiResponse(String response) {
        mResponse = response;
        try {
            JSONObject json = new JSONObject(response);
            // A body without a code field reads as -1, success.
            code = json.optInt("code", -1);
            service = json.optString("service", null);
            // Without a result object the whole body is used as the result.
            JSONObject result = json.optJSONObject("result");
            jsonResult = result != null ? result : json;
        } catch (Exception e) {
            // Any failure to parse leaves service null and jsonResult an empty object, so the
            // parsers read only defaults.
            code = 0;
        }
    }

    @Override
    public String toString() {
        // The raw body, as RequestCacheManager stores it.
        return mResponse;
    }
}
