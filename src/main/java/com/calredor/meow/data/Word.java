/*
 * Turns a words response into a LinkedList of id and text pairs.
 */
package com.calredor.meow.data;

import com.calredor.meow.requests.ApiResponse;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Word {
    public int id;
    public String text;

    /**
     * Reads the "words" array in the server's order.
     */
    public static LinkedList<Word> parse(ApiResponse response) {
        LinkedList<Word> list = new LinkedList<Word>();
        JSONArray items = response.jsonResult.optJSONArray("words");
        // A response without a "words" array gives an empty list, not null.
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                Word word = new Word();
                // An absent id gives 0, and absent text gives an empty string.
                word.id = item.optInt("id");
                word.text = item.optString("text");
                list.add(word);
            }
        }
        return list;
    }
}
