/*
 * Reads whether the server reports an invite as completed; a missing "completed" key gives false.
 */
package com.calredor.meow.data;

import com.calredor.meow.requests.ApiResponse;

public class Invite {
    public boolean completed;

    public static Invite parse(ApiResponse response) {
        Invite invite = new Invite();
        invite.completed = response.jsonResult.optBoolean("completed");
        return invite;
    }
}
