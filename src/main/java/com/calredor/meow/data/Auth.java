package com.calredor.meow.data;

import com.calredor.meow.requests.ApiResponse;

/**
 * Session given by the auth service: the session id, whether invites go through the server
 * (post), and the time in ms between two invite popups.
 */
public class Auth {
    public String ssid;
    public boolean post;
    public long invite_timeout;
    public String name;

    /**
     * Missing fields take the optX defaults: empty ssid and name, false post, 0 timeout.
     */
    public static Auth parse(ApiResponse response) {
        Auth auth = new Auth();
        auth.ssid = response.jsonResult.optString("ssid");
        auth.post = response.jsonResult.optBoolean("post");
        auth.invite_timeout = response.jsonResult.optLong("invite_timeout");
        auth.name = response.jsonResult.optString("name");
        return auth;
    }
}
