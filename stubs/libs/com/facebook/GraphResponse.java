/*
 * Stand-in for the Facebook SDK's GraphResponse, a social service: the answer's JSON, null when
 * the request failed.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJson;

    GraphResponse(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }
}
