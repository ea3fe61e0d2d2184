/*
 * Checks that a C2DM push broadcast reloads the resumed main screen's list without posting
 * notification 1001, and posts it once the screen is paused; before that the screen must have
 * asked to register with the app's sender.
 */
package com.calredor.meow;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calredor.meow.ui.activity.MeowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ServerTest {

    @Test
    public void pushedTurnRefreshesTheVisibleMainScreenAndStaysNotifiedWhenHidden() throws Exception {
        signIn();
        ActivityController<MeowActivity> controller = Robolectric.buildActivity(MeowActivity.class).setup();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
        assertEquals(app.getString(R.string.c2dm_sender), registration.getStringExtra("sender"));
        ListView list = controller.get().findViewById(R.id.meowListView);
        // The list must have loaded once, so the row check below sees the refresh the push causes.
        waitUntil(() -> list.getAdapter() != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Dmitri records a sound for Anna
        server.game(1, 4).put("recorder", 4);

        app.sendBroadcast(push);
        waitUntil(() -> ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvText)).getText()
                .toString().equals(app.getString(R.string.meow_current_ready)));
        assertNull(shadowOf(notifications).getNotification(1001));

        // Once paused, the same push is expected to notify instead of refreshing.
        controller.pause();
        app.sendBroadcast(push);
        // Runs the main-thread work the broadcast queued before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(1001));
    }
}
