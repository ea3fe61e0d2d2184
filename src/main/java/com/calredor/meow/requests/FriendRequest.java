/*
 * Builds the body of the "friends" service request: service name, session ssid and a data object
 * that carries the filter only when one is set.
 */
package com.calredor.meow.requests;

import android.content.Context;

import com.calredor.meow.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequest extends ApiRequest {

    public static final String SERVICE_NAME = "friends";

    /**
     * Possible filter values
     */
    public static final String T_APP = "APP";
    public static final String T_GAME = "GAME";

    /**
     * When left null, data is sent as an empty object {}.
     */
    public String filter;

    public FriendRequest(Context context) {
        super(context);
    }

    public FriendRequest(String filter, Context context) {
        super(context);
        this.filter  = filter;
    }

    @Override
    public String toString() {
        JSONObject request = new JSONObject();

        try {
            request.put("service", SERVICE_NAME);
            request.put("ssid", ssid);
            JSONObject data = new JSONObject();
            if (filter != null) {
                data.put("filter", filter);
            }
            request.put("data", data);

        } catch (JSONException e) {
            // If a put fails, the error is only logged and the partly built object is still
            // returned.
            Debug.log(this, "Wrong request compiling: " + e);
        }
        return request.toString();
    }

}
