/*
 * Exercises the main screen: the list of current games with one row per friend in the guess,
 * record or waiting state, refreshing a waiting row, failing and retrying against a stopped
 * server, starting offline, logging out to the sign-in screen, and the rate dialog's start
 * counter. Outages are made by stopping server and starting a fresh GameServer, and games are
 * changed on the server mid-test so that the next fetch differs.
 */
package com.calredor.meow;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calredor.meow.ui.activity.AuthActivity;
import com.calredor.meow.ui.activity.MeowActivity;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeowActivityTest extends ServerTest {

    private MeowActivity start() {
        signIn();
        return Robolectric.buildActivity(MeowActivity.class).setup().get();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view on each call, so calling it again after a refresh shows the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void currentGamesShowTheRoundOfEachFriend() {
        MeowActivity activity = start();
        ListView list = activity.findViewById(R.id.meowListView);
        waitUntil(() -> list.getAdapter() != null);

        // Three rows, one per state: ready to guess, ready to record and waiting.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvMeowLoading).getVisibility());
        View guess = row(list, 0);
        assertEquals("Boris", text(guess, R.id.tvName));
        assertEquals(app.getString(R.string.meow_current_ready), text(guess, R.id.tvText));
        assertEquals(View.VISIBLE, guess.findViewById(R.id.btnMeowItemPlay).getVisibility());
        assertEquals(app.getString(R.string.meow_current_doit), text(row(list, 1), R.id.tvText));
        View waiting = row(list, 2);
        assertEquals(app.getString(R.string.meow_current_wating), text(waiting, R.id.tvText));
        // A waiting row hides the play button but keeps its space (INVISIBLE, not GONE) and shows
        // the refresh button instead.
        assertEquals(View.INVISIBLE, waiting.findViewById(R.id.btnMeowItemPlay).getVisibility());
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.btnMeowItemUpdate).getVisibility());
        // The avatar is checked on the laid-out child at index 0 rather than on a fresh row, and
        // the wait ends once a bitmap is set on it.
        ImageView avatar = list.getChildAt(0).findViewById(R.id.ivAvatar);
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
    }

    @Test
    public void waitingRowRefreshesWhenTheFriendHasPlayed() throws Exception {
        MeowActivity activity = start();
        ListView list = activity.findViewById(R.id.meowListView);
        waitUntil(() -> list.getAdapter() != null);
        View waiting = row(list, 2);
        // Dmitri records a sound for Anna
        server.game(1, 4).put("recorder", 4);

        waiting.findViewById(R.id.btnMeowItemUpdate).performClick();
        // The loader shows right after the click, before the response arrives.
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.pbUpdateLoader).getVisibility());
        waitUntil(() -> text(row(list, 2), R.id.tvText).equals(app.getString(R.string.meow_current_ready)));

        // Once the refresh is done, the same row view hides its loader and shows the refresh
        // button again.
        assertEquals(View.GONE, waiting.findViewById(R.id.pbUpdateLoader).getVisibility());
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.btnMeowItemUpdate).getVisibility());
    }

    @Test
    public void serverDownShowsRetryAndRetryShowsTheGamesAgain() throws Exception {
        signIn();
        server.stop();
        // The server is stopped before the screen is built, so the first load fails.
        ActivityController<MeowActivity> controller = Robolectric.buildActivity(MeowActivity.class).setup();
        MeowActivity activity = controller.get();
        View retry = activity.findViewById(R.id.amRetry);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        // On failure the list is hidden entirely and only retry is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.meowListView).getVisibility());

        server = new GameServer().start();
        retry.performClick();
        ListView list = activity.findViewById(R.id.meowListView);
        waitUntil(() -> list.getAdapter() != null);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, retry.getVisibility());

        // A refresh fails too, then the retry finds the same games
        server.stop();
        // Pause then resume reloads the games, and this load fails against the stopped server even
        // though games were shown before.
        controller.pause().resume();
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        server = new GameServer().start();
        retry.performClick();
        View loading = activity.findViewById(R.id.tvMeowLoading);
        // The loading label hiding marks the end of the retried load.
        waitUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void offlineItOnlySaysSo() {
        signIn();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device count as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MeowActivity activity = Robolectric.buildActivity(MeowActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_internet_off), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnMeowSettings).performClick();

        // Offline, the settings button opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutDropsTheSessionAndOpensSignInThatWaitsForTheButton() throws Exception {
        MeowActivity activity = start();

        activity.findViewById(R.id.btnMeowSettings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btnSettingsLogout).performClick();

        // Logout clears App.SSID, closes the dialog, finishes this screen and starts AuthActivity.
        assertTrue(App.SSID.isEmpty());
        assertFalse(settings.isShowing());
        assertTrue(activity.isFinishing());
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
        // The sleep and idle give any automatic sign-in time to run; none may happen, so the
        // status stays empty, nothing starts and SSID stays empty.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(auth.getWindow().getDecorView(), R.id.tvAuthStatus));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(auth.isFinishing());
        assertTrue(App.SSID.isEmpty());

        auth.findViewById(R.id.btnAuthLogin).performClick();
        // Only the button press signs in again, opening the main screen and setting SSID.
        assertEquals(MeowActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
        assertFalse(App.SSID.isEmpty());
    }

    @Test
    public void rateDialogShowsOnTheFifthStartUntilDeclined() {
        signIn();
        // Starts one to four show no dialog; the fifth shows the rate dialog.
        for (int start = 1; start < 5; start++) {
            Robolectric.buildActivity(MeowActivity.class).setup();
            assertNull(ShadowDialog.getLatestDialog());
        }
        Robolectric.buildActivity(MeowActivity.class).setup();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());

        // Later: the count starts again
        rate.findViewById(R.id.btnRateLater).performClick();
        assertFalse(rate.isShowing());
        ActivityController<MeowActivity> next = Robolectric.buildActivity(MeowActivity.class).setup();
        // After Later the count restarts, so this start adds no dialog; four more starts reach
        // five again.
        assertTrue(ShadowDialog.getLatestDialog() == rate);
        for (int start = 2; start <= 5; start++) {
            next = Robolectric.buildActivity(MeowActivity.class).setup();
        }
        rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());

        // Never: it does not come back
        rate.findViewById(R.id.btnRateNever).performClick();
        for (int start = 1; start <= 5; start++) {
            Robolectric.buildActivity(MeowActivity.class).setup();
        }
        // After Never, five more starts open no new dialog.
        assertTrue(ShadowDialog.getLatestDialog() == rate);
    }
}
