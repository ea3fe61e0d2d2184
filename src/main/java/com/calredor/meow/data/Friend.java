package com.calredor.meow.data;

import com.calredor.meow.requests.ApiResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A friend and the state of the round with him.
 */
public class Friend {
    public int id;
    public String social;
    public String avatar;
    public String name;
    public String locale;
    /**
     * Guessed rounds in a row
     */
    public int succession;
    /**
     * состояние раунда: 0 - записать, 1 - угадать, 3 - ожидание хода друга
     */
    public int round_state;
    /**
     * Path of the friend's sound, relative to Data.API_URL
     */
    public String round_link;
    /**
     * The friend has the app
     */
    public boolean app;
    public boolean invited;

    /**
     * Reads the "friends" array; a response without it gives an empty list.
     */
    public static ArrayList<Friend> parse(ApiResponse response) {
        // The list keeps the server's order.
        ArrayList<Friend> list = new ArrayList<Friend>();
        JSONArray items = response.jsonResult.optJSONArray("friends");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                Friend friend = new Friend();
                // Missing numbers read as 0, so a friend without round_state is in state 0,
                // "record".
                friend.id = item.optInt("id");
                friend.social = item.optString("social");
                // Null, not empty, when there is no avatar. The other strings default to empty.
                friend.avatar = item.optString("avatar", null);
                friend.name = item.optString("name");
                friend.locale = item.optString("locale");
                friend.succession = item.optInt("succession");
                friend.round_state = item.optInt("round_state");
                friend.round_link = item.optString("round_link");
                // A missing field reads as false.
                friend.app = item.optBoolean("app");
                friend.invited = item.optBoolean("invited");
                list.add(friend);
            }
        }
        return list;
    }
}
