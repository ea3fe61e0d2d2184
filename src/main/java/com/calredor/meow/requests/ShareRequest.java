/*
 * Builds the share service request carrying the inherited ssid and a single id under data.
 */
package com.calredor.meow.requests;

import android.content.Context;

import com.calredor.meow.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareRequest extends ApiRequest {

    private static final String service = "share";

    public int id;

    public ShareRequest(Context context) {
        super(context);
    }

    @Override
    public String toString() {
        JSONObject request = new JSONObject();

        try {
            request.put("service", service);
            request.put("ssid", ssid);
            JSONObject data = new JSONObject();
            // An id left unset is sent as 0, for example
            // {"service":"share","ssid":…,"data":{"id":0}}.
            data.put("id", id);
            request.put("data", data);

        } catch (JSONException e) {
            Debug.log(this, "Wrong request compiling: " + e);
        }
        return request.toString();
    }

}
