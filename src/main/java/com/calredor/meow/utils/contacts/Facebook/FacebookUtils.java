/*
 * Wraps Facebook Graph API calls for the current access token: fetching friends, sending
 * app-request invites in batches, and building wall-post fields. Each request runs asynchronously,
 * and deliver turns the Graph answer into an ApiResponse message for the caller's ApiHandler.
 * Invites are sent in batches of at most MAX_USERS_TO_INVITE_AT_ONCE ids, each batch starting only
 * after the previous one has returned.
 */
package com.calredor.meow.utils.contacts.Facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.calredor.meow.R;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.ui.social.AuthToken;

import java.util.ArrayList;

import org.json.JSONObject;

public class FacebookUtils {

    /**
     * Largest number of ids put into one apprequests call; getFacebookFriendsIds splits larger
     * lists on this size.
     */
    private static final int MAX_USERS_TO_INVITE_AT_ONCE = 50;

    public static void requestFriendsInApp(ApiHandler handler) {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                    }
                });
        request.executeAsync();
    }

    /**
     * Asks for the invitable friends list; the response goes to the handler through deliver on
     * completion.
     */
    public static void requestFriends(final ApiHandler handler) {
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/invitable_friends",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        deliver(handler, response);
                    }
                });
        request.executeAsync();
    }

    /**
     * Splits ids by position: 120 ids give the first 50 in sendIds and the other 70 in leftIds; 30
     * ids give all 30 in sendIds and an empty leftIds.
     */
    private static InviteIds getFacebookFriendsIds(ArrayList<Long> friendsIds) {
        InviteIds invites = new InviteIds();
        for (int i = 0; i < friendsIds.size(); i++) {
            if (i < MAX_USERS_TO_INVITE_AT_ONCE) {
                invites.sendIds.add(friendsIds.get(i));
            } else {
                invites.leftIds.add(friendsIds.get(i));
            }
        }
        return invites;
    }

    /**
     * Sends app requests to the first 50 ids, then to the rest in the same way, and tells the
     * handler after the last one or the first failure.
     */
    public static void sendFacebookInvites(final Context context, ArrayList<Long> friendsIds, final ApiHandler handler) {
        // With 120 ids the chain is three requests: 50, then 50 of the remaining 70, then the last
        // 20, after which deliver runs once with the final response.
        final InviteIds invites = getFacebookFriendsIds(friendsIds);
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/apprequests",
                prepareInviteParams(context, invites.sendIds),
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        // A response without JSON ends the chain at once, so the handler hears of
                        // the first failed batch and later batches are never sent.
                        if (response.getJSONObject() != null && !invites.leftIds.isEmpty()) {
                            sendFacebookInvites(context, invites.leftIds, handler);
                        } else {
                            deliver(handler, response);
                        }
                    }
                }).executeAsync();
    }

    /**
     * Hands the Graph answer to the handler as an ApiResponse; an error comes without JSON and
     * reaches fail.
     */
    private static void deliver(ApiHandler handler, GraphResponse response) {
        JSONObject json = response.getJSONObject();
        // The message has what = 0 and carries a null body when the response had no JSON.
        handler.sendMessage(Message.obtain(null, 0, new ApiResponse(json == null ? null : json.toString())));
    }

    /**
     * Title and message both use the caption string; "to" is the ids joined by commas, so [1, 2,
     * 3] becomes "1,2,3", and "data" embeds the current user's id in the ref field.
     */
    private static Bundle prepareInviteParams(Context context, ArrayList<Long> friendsIds) {
        Bundle params = new Bundle();
        params.putString("title", context.getString(R.string.post_caption));
        params.putString("message", context.getString(R.string.post_caption));
        params.putString("new_style_message", "true");
        params.putString("data", "{\"type\":\"invite\",\"page\":\"Dating\",\"ref\":\"likegift:" + AuthToken.getInstance().getUserId() + "\"}");
        params.putString("to", TextUtils.join(",", friendsIds));
        return params;
    }

    public static void sendWallPost(final Context context, FacebookUser user) {
        Bundle params = new Bundle();
        // Set the Id of the user to wall-post to
        params.putString("to", String.valueOf(user.getId()));
        // Set the message
        String description = String.format(context.getString(R.string.post_description), AuthToken.getInstance().getSocialName());

        params.putString("caption", context.getString(R.string.post_caption));
        params.putString("link", context.getString(R.string.landing_page_url));
        params.putString("picture", context.getString(R.string.logo_url));
        // The formatted description, with the user's social name filled in, is used for both the
        // description and the message fields.
        params.putString("description", description);
        params.putString("message", description);

        params.putString("new_style_message", "true");
    }

    /**
     * One batch: sendIds go out in the current request, leftIds are handed to the next recursive
     * call.
     */
    private static class InviteIds {
        ArrayList<Long> sendIds = new ArrayList<>();
        ArrayList<Long> leftIds = new ArrayList<>();
    }

}
