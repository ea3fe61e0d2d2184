/*
 * Builds the auth service request, which, unlike the other requests here, carries no ssid. The
 * constructor copies the network, user id and token from AuthToken and the locale and client
 * details from Data, and toString nests them under data.
 */
package com.calredor.meow.requests;

import android.content.Context;

import com.calredor.meow.Data;
import com.calredor.meow.ui.social.AuthToken;
import com.calredor.meow.utils.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest extends ApiRequest {

    private static final String service = "auth";

    public String platform;
    public String sid;
    public String token;
    public String locale;
    public String clienttype;
    public String clientversion;
    public String clientdevice;
    public String clientid;

    /**
     * Filled from the signed-in account and the client constants.
     */
    public AuthRequest(Context context) {
        super(context);
        // Values are captured at construction, so a token that changes afterwards does not reach
        // this object.
        AuthToken authToken = AuthToken.getInstance();
        platform = authToken.getSocialNet();
        // The user id and token are null when no Facebook token exists. JSONObject.put with a null
        // value removes the key, so the request then has no sid or token.
        sid = authToken.getUserId();
        token = authToken.getTokenKey();
        locale = Data.LOCALE;
        clienttype = Data.CLIENT_TYPE;
        clientversion = Data.CLIENT_VERSION;
        clientdevice = Data.CLIENT_DEVICE;
        // This value is filled in App.onCreate from the device's ANDROID_ID setting.
        clientid = Data.CLIENT_ID;
    }

    @Override
    public String toString() {
        JSONObject request = new JSONObject();

        try {
            request.put("service", service);
            JSONObject data = new JSONObject();
            data.put("platform", platform);
            data.put("sid", sid);
            data.put("token", token);
            data.put("locale", locale);
            data.put("clienttype", clienttype);
            data.put("clientversion", clientversion);
            data.put("clientdevice", clientdevice);
            data.put("clientid", clientid);
            request.put("data", data);

        } catch (JSONException e) {
            // Only logged, so a failed put leaves the later fields out of the request.
            Debug.log(this, "Wrong request compiling: " + e);
        }
        return request.toString();
    }

}
