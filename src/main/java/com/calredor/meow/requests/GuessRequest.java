/*
 * Builds the guess service request with the inherited ssid and the id and word fields, for example
 * {"service":"guess","ssid":…,"data":{"id":7,"word":3}}.
 */
package com.calredor.meow.requests;

import android.content.Context;

import com.calredor.meow.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class GuessRequest extends ApiRequest {

    private static final String service = "guess";

    public int id;
    public int word;

    public GuessRequest(Context context) {
        super(context);
    }

    @Override
    public String toString() {
        JSONObject request = new JSONObject();

        // A JSONException is only logged, and the partial JSON is still returned.
        try {
            request.put("service", service);
            request.put("ssid", ssid);
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("word", word);
            request.put("data", data);

        } catch (JSONException e) {
            Debug.log(this, "Wrong request compiling: " + e);
        }
        return request.toString();
    }

}
