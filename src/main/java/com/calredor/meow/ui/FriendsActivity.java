/*
 * Shows the user's friends: onCreate sets up fonts and views, then starts an unfiltered
 * FriendRequest. When it succeeds, one FriendsGroupItem is added for each parsed Friend and the
 * loading label gives way to the list. All rows share one click listener. For a friend who has the
 * app, it stores the Friend in Data under the social id and opens the record or guess screen,
 * depending on round_state. For any other friend it sends an InviteRequest and, if the invite
 * completes, marks that row as invited.
 */
package com.calredor.meow.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.data.Invite;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.FriendRequest;
import com.calredor.meow.requests.InviteRequest;
import com.calredor.meow.ui.activity.GuessActivity;
import com.calredor.meow.ui.activity.RecordActivity;

import java.util.ArrayList;

public class FriendsActivity extends Activity {

    Typeface mFontGrossKunst;
    Typeface mFontNeucha;

    private ViewGroup mFriendsGroup;
    private TextView mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_friends);

        // The fonts are loaded from assets once per screen and applied to the labels here.
        mFontGrossKunst = Typeface.createFromAsset(getAssets(), "GrossKunst-Italic.otf");
        mFontNeucha = Typeface.createFromAsset(getAssets(), "Neucha.otf");

        mLoading = (TextView) findViewById(R.id.tvFriendsLoading);
        mLoading.setTypeface(mFontNeucha);
        mFriendsGroup = (ViewGroup) findViewById(R.id.loFriendsGroup);
        ((TextView)findViewById(R.id.tvFriendsLabel)).setTypeface(mFontGrossKunst);

        // The views are looked up before the request starts, so the callbacks can use them as soon
        // as the reply arrives.
        getFriends();
    }

    private void getFriends() {
        FriendRequest request =
                new FriendRequest(getApplicationContext());
        request.callback(new ApiHandler() {
            @Override
            public void success(ApiResponse response) {

                ArrayList<Friend> list = Friend.parse(response);
                // On an empty list no rows are added, but the group is still made visible and the
                // loading label hidden.
                if (list.size() > 0) {
                    for (Friend item : list) {
                        mFriendsGroup.addView(new FriendsGroupItem(
                                getApplicationContext(),
                                item,
                                mFriendsItemClickListener
                        )
                        );
                    }
                }
                mLoading.setVisibility(View.INVISIBLE);
                mFriendsGroup.setVisibility(View.VISIBLE);
            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                // On failure only the loading label is hidden; the friends group keeps its
                // previous visibility.
                Toast.makeText(FriendsActivity.this, getString(R.string.friends_not_found), Toast.LENGTH_SHORT).show();
                mLoading.setVisibility(View.INVISIBLE);
            }
        }).exec();
    }

    private View.OnClickListener mFriendsItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Every FriendsGroupItem sets this id on itself, which is how the shared listener
            // recognises a friend row.
            if(view.getId() == R.id.loFriendItem) {
                Friend friend = ((FriendsGroupItem)view).getFriend();
                if(friend.app) {
                    // The Friend is stored under its social id, the same id the next screen
                    // receives through its intent extra.
                    Data.set(friend.social, friend);
                    Intent intent = null;
                    // состояние раунда: 0 - записать, 1 - угадать, 3 - ожидание хода друга
                    switch (friend.round_state) {
                        case 0:
                            intent = new Intent(getApplicationContext(), RecordActivity.class);
                            intent.putExtra(RecordActivity.INTENT_SOCIAL_ID, friend.social);
                            break;
                        case 1:
                            intent = new Intent(getApplicationContext(), GuessActivity.class);
                            intent.putExtra(GuessActivity.INTENT_SOCIAL_ID, friend.social);
                            break;
                        // The round is waiting for the friend's move, so the tap does nothing. The
                        // row already hides its arrow in this state.
                        case 3:
                            return;
                    }
                    startActivity(intent);
                    // The list screen closes, so going back does not return to a list whose round
                    // states are now out of date.
                    finish();
                } else {
                        // Friends who do not have the app get an invite instead.
                        sendInvite(view, friend.social);
                }
            }

        }
    };

    private void sendInvite(final View view, String social) {
        // Skips friends already invited, when the list was built or by an earlier click.
        if (((FriendsGroupItem)view).isInvited()) return;
        InviteRequest request =
                new InviteRequest(social, getApplicationContext());
        request.callback(new ApiHandler() {
            @Override
            public void success(ApiResponse response) {
                Invite invite = Invite.parse(response);
                // The row is marked invited only when the reply says the invite completed;
                // otherwise no message is shown.
                if (invite.completed) {
                    Toast.makeText(FriendsActivity.this, "invite has been sent", Toast.LENGTH_SHORT).show();
                    ((FriendsGroupItem)view).setState(true);
                }
            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                Toast.makeText(FriendsActivity.this, "invite fail", Toast.LENGTH_SHORT).show();
            }
        }).exec();
    }
}
