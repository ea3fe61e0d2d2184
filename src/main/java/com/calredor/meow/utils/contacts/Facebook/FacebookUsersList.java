/*
 * A list of contacts built from the "data" array of a Graph API response, with a helper that pulls
 * out every friend's id for sending invites.
 */
package com.calredor.meow.utils.contacts.Facebook;

import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.utils.contacts.IContactUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookUsersList extends ArrayList<IContactUser> {
    /**
     * A missing "data" array gives an empty list; a JSONException on some element stops the loop
     * and keeps the items parsed before it.
     */
    public static FacebookUsersList parse(ApiResponse response) {
        FacebookUsersList list = new FacebookUsersList();
        JSONArray items = response.jsonResult.optJSONArray("data");
        if (items != null) {
            try {
                for (int i = 0; i < items.length(); i++) {
                    list.add(FacebookUser.parseItem(items.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public ArrayList<Long> getIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            // Casts each element, so every item must be a FacebookUser, as parse produces; any
            // other IContactUser added to the list throws ClassCastException here.
            ids.add(((FacebookUser) get(i)).id);
        }
        return ids;
    }
}
