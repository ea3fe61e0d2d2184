/*
 * Stand-in for the Facebook SDK's AccessToken, a sign-in service: the account signed in on this
 * device comes from the settings facebook.user_id and facebook.access_token; none set (or an
 * empty user id), none signed in.
 */
package com.facebook;

public class AccessToken {
    private final String mUserId;
    private final String mToken;

    private AccessToken(String userId, String token) {
        mUserId = userId;
        mToken = token;
    }

    public static AccessToken getCurrentAccessToken() {
        String userId = System.getProperty("facebook.user_id");
        return userId == null || userId.isEmpty() ? null : new AccessToken(userId, System.getProperty("facebook.access_token", ""));
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }
}
