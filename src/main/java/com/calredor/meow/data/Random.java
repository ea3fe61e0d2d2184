/*
 * Maps the top-level result object to one partner. Missing keys give 0 or empty strings, except
 * avatar, which is null when absent.
 */
package com.calredor.meow.data;

import com.calredor.meow.requests.ApiResponse;

import org.json.JSONObject;

/**
 * A random partner for a new game.
 */
public class Random {
    public int id;
    public String social;
    public String avatar;
    public String name;
    public String locale;

    public static Random parse(ApiResponse response) {
        // The partner's fields sit directly in the result, not inside an array as with Friend.
        JSONObject item = response.jsonResult;
        Random random = new Random();
        random.id = item.optInt("id");
        random.social = item.optString("social");
        random.avatar = item.optString("avatar", null);
        random.name = item.optString("name");
        random.locale = item.optString("locale");
        return random;
    }
}
