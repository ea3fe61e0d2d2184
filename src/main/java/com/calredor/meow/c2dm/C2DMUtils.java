package com.calredor.meow.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calredor.meow.R;

/**
 * Push messages about new turns, through Android Cloud to Device Messaging.
 */
public class C2DMUtils {
    /**
     * Broadcast by C2DMReceiver after each push.
     */
    public static final String ACTION_NEW_GAME_TURN = "com.calredor.meow.action.NEW_GAME_TURN";
    public static final int NOTIFICATION_ID = 1001;

    /**
     * Asks the push service to register this app; messages then come to C2DMReceiver.
     */
    public static void init(Context context) {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTER");
        registration.setPackage("com.google.android.gsf");
        // This broadcast PendingIntent tells the push service which app is registering.
        registration.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        // The sender id comes from resources.
        registration.putExtra("sender", context.getString(R.string.c2dm_sender));
        context.startService(registration);
    }
}
