/*
 * Holds one Facebook friend parsed from a Graph JSON item and exposes it through the shared
 * contact interface. parseItem fills the public fields; equality compares ids only.
 */
package com.calredor.meow.utils.contacts.Facebook;

import com.calredor.meow.utils.Debug;
import com.calredor.meow.utils.contacts.IContactUser;

import org.json.JSONObject;

public class FacebookUser implements IContactUser {
    public Long id;
    public String name;
    public String photoUrl;

    /**
     * optLong and optString give 0 and "" for missing keys. If "picture" or "data" is absent,
     * optJSONObject returns null and the chained call throws; the catch logs it and returns the
     * user with id and name set and photoUrl null.
     */
    public static FacebookUser parseItem(JSONObject item) {
        FacebookUser user = new FacebookUser();
        try {
            user.id = item.optLong("id");
            user.name = item.optString("name");
            user.photoUrl = item
                    .optJSONObject("picture")
                    .optJSONObject("data")
                    .optString("url");
        } catch (Exception e) {
            Debug.log("Guess.class", "Wrong response parsing: " + e);
        }
        return user;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getPhoto() {
        return this.photoUrl;
    }

    @Override
    public boolean equals(Object user) {
        // Two FacebookUser objects with the same id are equal, whatever their names or photos.
        return user instanceof FacebookUser && ((FacebookUser)user).getId().equals(this.getId());

    }
}
