/*
 * Lists the player's friends from a FriendRequest reply and routes a tap on a friend either into a
 * game turn or into an invite. Each reply entry becomes a FriendsGroupItem row that shares one
 * click listener. For a friend who has the app, the Friend object is stored in Data under its
 * social id, and that same id is passed as an intent extra, so the next activity can look the
 * object up. A friend without the app gets an InviteRequest instead. The loading label stays until
 * the friend request either succeeds or fails.
 */
package com.calredor.meow.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.data.Invite;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.FriendRequest;
import com.calredor.meow.requests.InviteRequest;
import com.calredor.meow.ui.views.FriendsGroupItem;

import java.util.ArrayList;

public class FriendsActivity extends MonitoredActivity {
    /**
     * Both typefaces are built from asset paths held in string resources, and onCreate applies
     * them to the header, loading and label texts.
     */
    Typeface mFontGrossKunst;
    Typeface mFontNeucha;

    private ViewGroup mFriendsGroup;
    private TextView mLoading;

    /**
     * Shared by every friend row; it reacts only to views with the friend-item id, which it casts
     * to FriendsGroupItem to get the row's Friend.
     */
    private View.OnClickListener mFriendsItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.loFriendItem) {

                Friend friend = ((FriendsGroupItem) v).getFriend();
                if (friend.app) {
                    // Data holds the Friend under its social id; RecordActivity and GuessActivity
                    // receive only that id, so the entry must be stored before they start.
                    Data.set(friend.social, friend);
                    Intent intent = null;
                    // round_state picks the next screen: 0 opens RecordActivity and 1 opens
                    // GuessActivity, each after an analytics event, and this activity then
                    // finishes. Any other value, 3 included, does nothing, although the friend has
                    // still been stored in Data.
                    switch (friend.round_state) {
                        case 0:
                            EasyTracker.getTracker().sendEvent("Game", "FriendsPlay", "CanSet", 0L);
                            intent = new Intent(getApplicationContext(), RecordActivity.class);
                            intent.putExtra(RecordActivity.INTENT_SOCIAL_ID, friend.social);
                            startActivity(intent);
                            finish();
                            break;
                        case 1:
                            EasyTracker.getTracker().sendEvent("Game", "FriendsPlay", "CanGuess", 0L);
                            intent = new Intent(getApplicationContext(), GuessActivity.class);
                            intent.putExtra(GuessActivity.INTENT_SOCIAL_ID, friend.social);
                            startActivity(intent);
                            finish();
                            break;
                        case 3:
                            break;
                        default:
                            break;
                    }

                } else {
                    // A friend without the app cannot play, so the tap turns into an invite for
                    // that friend's social id.
                    sendInvite(v, friend.social);
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_friends);

        mFontGrossKunst = Typeface.createFromAsset(getAssets(), getString(R.string.font_gross_kunst_italic));
        mFontNeucha = Typeface.createFromAsset(getAssets(), getString(R.string.font_neucha));

        TextView mHeader = (TextView) findViewById(R.id.friendsTitle);
        mHeader.setTypeface(mFontNeucha);

        mLoading = (TextView) findViewById(R.id.tvFriendsLoading);
        mLoading.setTypeface(mFontNeucha);

        mFriendsGroup = (ViewGroup) findViewById(R.id.loFriendsGroup);

        TextView tvLabel = (TextView) findViewById(R.id.tvFriendsLabel);
        tvLabel.setTypeface(mFontGrossKunst);

        // The friend list is fetched once, when the activity is created.
        getFriends();
    }


    private void getFriends() {
        FriendRequest friendRequest = new FriendRequest(getApplicationContext());
        friendRequest.callback(new ApiHandler() {

            @Override
            public void success(ApiResponse response) {
                // Each parsed friend becomes one row. When the list is empty, no rows are added,
                // but the loading label is still hidden and the empty group is still shown.
                ArrayList<Friend> friendList = Friend.parse(response);
                if (friendList.size() > 0) {
                    for (Friend item : friendList) {
                        mFriendsGroup.addView(new FriendsGroupItem(getApplicationContext(), item, mFriendsItemClickListener));
                    }
                }
                mLoading.setVisibility(View.INVISIBLE);
                mFriendsGroup.setVisibility(View.VISIBLE);
            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                Toast.makeText(FriendsActivity.this, getString(R.string.friends_not_found), Toast.LENGTH_SHORT).show();
                mLoading.setVisibility(View.INVISIBLE);
            }
        }).exec();
    }


    /**
     * No request is sent when the row reports isInvited. The row is marked with setState(true)
     * only when the reply's completed flag is set; a failed request or an incomplete reply leaves
     * the row as it was, so it can be tapped again.
     */
    private void sendInvite(final View view, String id) {
        if (!((FriendsGroupItem) view).isInvited()) {
            InviteRequest inviteRequest = new InviteRequest(id, getApplicationContext());
            inviteRequest.callback(new ApiHandler() {

                @Override
                public void success(ApiResponse response) {
                    Invite invite = Invite.parse(response);
                    // A success reply without completed set produces no toast and no event.
                    if (invite.completed) {
                        EasyTracker.getTracker().sendEvent("Game", "Invite", "Send", 1L);
                        Toast.makeText(FriendsActivity.this, "invite has been sent", Toast.LENGTH_SHORT).show();
                        ((FriendsGroupItem) view).setState(true);
                    }
                }

                @Override
                public void fail(int codeError, ApiResponse response) {
                    EasyTracker.getTracker().sendEvent("Game", "Invite", "Error", 1L);
                    Toast.makeText(FriendsActivity.this, "invite fail", Toast.LENGTH_SHORT).show();
                }
            }).exec();
        }
    }

}
