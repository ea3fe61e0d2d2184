/*
 * Opens MeowActivity directly when App.SSID holds a session. Otherwise it shows the sign-in screen
 * and tries at once only when started with ACTION_MAIN. login needs a Facebook user id and sends
 * an AuthRequest. On code -1 it stores the invite timeout, post flag and session id in App, keeps
 * the name in AuthToken and opens the game. Any other code shows a failure message, and the button
 * can try again.
 */
package com.calredor.meow.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calredor.meow.App;
import com.calredor.meow.R;
import com.calredor.meow.data.Auth;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.AuthRequest;
import com.calredor.meow.ui.social.AuthToken;

/**
 * Launcher: goes on to the game with a saved session, otherwise signs in with the Facebook account
 * of the device; the button tries again. Opened otherwise (as by Log out) it waits for the button.
 */
public class AuthActivity extends MonitoredActivity {
    private TextView mStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a session, the layout is never set and mStatus stays null, so the return is what
        // keeps the later lines from running.
        if (!TextUtils.isEmpty(App.SSID)) {
            openGame();
            return;
        }
        setContentView(R.layout.ac_auth);
        mStatus = (TextView) findViewById(R.id.tvAuthStatus);
        findViewById(R.id.btnAuthLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            login();
        }
    }

    private void login() {
        mStatus.setText(R.string.app_loading);
        // Without a Facebook token there is no user id to send, so no request is made.
        if (AuthToken.getInstance().getUserId() == null) {
            showMessage(R.string.auth_no_account);
            return;
        }
        new AuthRequest(getApplicationContext()).callback(new ApiHandler() {
            @Override
            public void success(ApiResponse response) {
                // Kept as ApiRequest.reAuth keeps them
                Auth data = Auth.parse(response);
                App.saveInvitesTimeout(getApplicationContext(), data.invite_timeout);
                App.saveNeedPost(getApplicationContext(), data.post);
                App.saveSSID(getApplicationContext(), data.ssid);
                AuthToken.getInstance().setSocialName(data.name);
                openGame();
            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                showMessage(R.string.auth_failed);
            }
        }).exec();
    }

    private void showMessage(int message) {
        mStatus.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void openGame() {
        startActivity(new Intent(getApplicationContext(), MeowActivity.class));
        // finish removes this screen, so Back from the game does not return to it.
        finish();
    }
}
