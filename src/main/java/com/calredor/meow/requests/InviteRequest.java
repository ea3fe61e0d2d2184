/*
 * Builds the "invite" request, which names in data the social id of the one friend to invite.
 */
package com.calredor.meow.requests;

import android.content.Context;

import com.calredor.meow.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteRequest extends ApiRequest {

    private static final String service = "invite";
    private final String social;

    public InviteRequest(String social, Context context) {
        super(context);
        this.social = social;
    }

    @Override
    public String toString() {
        JSONObject request = new JSONObject();

        try {
            request.put("service", service);
            request.put("ssid", ssid);

            JSONObject data = new JSONObject();
            // With org.json, putting a null value removes the key, so a null social leaves data as
            // {}.
            data.put("social", social);
            request.put("data", data);

        } catch (JSONException e) {
            Debug.log(this, "Wrong request compiling: " + e);
        }
        return request.toString();
    }

}
