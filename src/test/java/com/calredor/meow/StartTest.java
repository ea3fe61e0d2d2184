/*
 * Checks how the app starts from its launcher activity against the game server: an account signs
 * in and opens MeowActivity, a saved session goes there directly, no account or a wrong token
 * keeps the auth screen with a message, and a request on an ended session gets a new one and is
 * repeated.
 */
package com.calredor.meow;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.FriendRequest;
import com.calredor.meow.ui.activity.AuthActivity;
import com.calredor.meow.ui.activity.MeowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends ServerTest {

    /**
     * Builds whichever activity the manifest marks as launcher, via its class name.
     */
    private Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
    }

    @Test
    public void launcherSignsInWithTheAccountAndOpensTheGame() throws Exception {
        account("1001", "anna-token");
        assertTrue(app instanceof App);

        Activity launcher = launch();

        assertTrue(launcher instanceof AuthActivity);
        assertEquals(MeowActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertFalse(App.SSID.isEmpty());
        // Saved from the auth answer: 86400000 ms is 24 hours, the invite_timeout of data.json,
        // and post is false for this person.
        assertEquals(86400000L, App.loadTimeout(app));
        assertFalse(App.loadNeedPost(app));
    }

    @Test
    public void savedSessionGoesStraightToTheGame() throws Exception {
        // No account is set, since stopServer clears the properties, so reaching the game shows
        // this saved session was used.
        App.saveSSID(app, "saved");

        Activity launcher = launch();

        assertEquals(MeowActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withoutAccountOrWithARefusedOneItSaysSoAndStays() throws Exception {
        Activity launcher = launch();

        String noAccount = app.getString(R.string.auth_no_account);
        assertEquals(noAccount, ((TextView) launcher.findViewById(R.id.tvAuthStatus)).getText().toString());
        assertEquals(noAccount, ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.isFinishing());

        // This token differs from person 1001's, so the server's auth answers code 1 and no
        // session is saved.
        account("1001", "stolen-token");
        launcher.findViewById(R.id.btnAuthLogin).performClick();
        TextView status = launcher.findViewById(R.id.tvAuthStatus);
        waitUntil(() -> status.getText().toString().equals(app.getString(R.string.auth_failed)));
        assertTrue(App.SSID.isEmpty());
    }

    @Test
    public void expiredSessionIsRenewedAndTheRequestRepeated() {
        signIn();
        String expired = App.SSID;
        server.expireSessions();
        ApiResponse[] answer = new ApiResponse[1];

        new FriendRequest("GAME", app).callback(new ApiHandler() {
            @Override
            public void success(ApiResponse response) {
                answer[0] = response;
            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                answer[0] = response;
            }
        }).exec();
        waitUntil(() -> answer[0] != null);

        // -1 is the code the server gives a served request, so the request was repeated after
        // renewal rather than failing with 3.
        assertEquals(-1, answer[0].code);
        // Three people share a game with player 1 in data.json, the list the GAME filter returns.
        assertEquals(3, answer[0].jsonResult.optJSONArray("friends").length());
        assertNotEquals(expired, App.SSID);
    }
}
