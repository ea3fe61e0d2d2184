package com.calredor.meow;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calredor.meow.data.Auth;
import com.calredor.meow.data.Friend;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.AuthRequest;
import com.calredor.meow.requests.FriendRequest;
import com.calredor.meow.utils.Http;

import gameserver.GameServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the game server stand-in, with nobody signed in until a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected GameServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing these properties lets the next test start without a Facebook account.
        System.clearProperty("facebook.user_id");
        System.clearProperty("facebook.access_token");
        System.clearProperty("facebook.graph.url");
    }

    protected static void account(String userId, String token) {
        System.setProperty("facebook.user_id", userId);
        System.setProperty("facebook.access_token", token);
    }

    /**
     * Signs Anna in: her Facebook account, and a session saved as the app saves it.
     */
    protected void signIn() {
        account("1001", "anna-token");
        // The request runs on the test thread, so the server must already be started.
        Auth auth = Auth.parse(new ApiResponse(Http.httpTPRequest(Data.API_URL, new AuthRequest(app).toString())));
        App.saveInvitesTimeout(app, auth.invite_timeout);
        App.saveNeedPost(app, auth.post);
        App.saveSSID(app, auth.ssid);
    }

    /**
     * Opens a round screen with the friend as the games list hands him on.
     */
    protected Intent play(String social, Class<?> screen) {
        FriendRequest request = new FriendRequest(app);
        request.ssid = App.SSID;
        for (Friend friend : Friend.parse(new ApiResponse(Http.httpTPRequest(Data.API_URL, request.toString())))) {
            if (friend.social.equals(social)) {
                // Only a friend whose social id matches is stored. An unknown social id leaves
                // nothing set.
                Data.set(social, friend);
            }
        }
        return new Intent(app, screen).putExtra("intent_social", social);
    }

    /**
     * Runs the main thread until the condition holds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // This is a real-time limit of 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Volley's image answers wait 100 ms on the main looper, so its clock moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep gives the server and request threads time to answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected Intent waitForStartedActivity() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array to be
        // handed out.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
