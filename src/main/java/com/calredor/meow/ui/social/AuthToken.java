package com.calredor.meow.ui.social;

import com.facebook.AccessToken;

/**
 * The social account that the player signs in with: the Facebook account of the device.
 */
public class AuthToken {
    private static final AuthToken sInstance = new AuthToken();
    private String mSocialName;

    public static AuthToken getInstance() {
        return sInstance;
    }

    /**
     * Always Facebook; AuthRequest sends it as the platform.
     */
    public String getSocialNet() {
        return "fb";
    }

    /**
     * Null when no account is signed in.
     */
    public String getUserId() {
        // Read on each call, so a sign-in or sign-out is seen at once.
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getUserId();
    }

    public String getTokenKey() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    public String getSocialName() {
        return mSocialName;
    }

    /**
     * Held only in memory; null until AuthActivity signs in.
     */
    public void setSocialName(String socialName) {
        mSocialName = socialName;
    }
}
