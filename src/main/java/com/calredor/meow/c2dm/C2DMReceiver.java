/*
 * Turns every received broadcast into a fixed new-turn notification that opens AuthActivity and
 * cancels itself when tapped. It then sends ACTION_NEW_GAME_TURN within this package. Because the
 * notification always uses NOTIFICATION_ID, a second message replaces the first instead of adding
 * another.
 */
package com.calredor.meow.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calredor.meow.R;
import com.calredor.meow.ui.activity.AuthActivity;

/**
 * A pushed message is a new turn: it is shown as notification 1001 and told to the main screen.
 */
public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, AuthActivity.class), 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.push_new_turn_title))
                .setContentText(context.getString(R.string.push_new_turn_text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(C2DMUtils.NOTIFICATION_ID, notification);
        // setPackage limits the broadcast to receivers in this app.
        context.sendBroadcast(new Intent(C2DMUtils.ACTION_NEW_GAME_TURN).setPackage(context.getPackageName()));
    }
}
