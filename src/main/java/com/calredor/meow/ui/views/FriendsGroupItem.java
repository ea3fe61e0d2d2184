/*
 * A list row for one Friend, built in code by inflating friends_group_item into this FrameLayout
 * and filling in the avatar, name and status line. The avatar loads from the friend's URL through
 * FileManager's shared image loader, and its badge shows the friend's succession count. The status
 * text and checkbox depend on whether the friend uses the app, their round state and their invite
 * flag. The row keeps the Friend object itself, so setState changes the invite flag seen by anyone
 * else holding that object.
 */
package com.calredor.meow.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.utils.FileManager;

public class FriendsGroupItem extends FrameLayout {
    private Friend mFriend;
    private CheckBox mArrow;

    public FriendsGroupItem(Context context, Friend friend, View.OnClickListener mOnClickListener) {
        super(context);
        mFriend = friend;
        setId(R.id.loFriendItem);
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        setOnClickListener(mOnClickListener);
        // Inflated without a parent, so the layout's own root params are dropped and addView gives
        // it FrameLayout's default match-parent params.
        View v = LayoutInflater.from(context).inflate(R.layout.friends_group_item, null, false);
        addView(v);
        Typeface neucha = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_neucha));
        AvatarFrame ivFriendsItemAvatar = (AvatarFrame) v.findViewById(R.id.ivFriendsItemAvatar);
        ivFriendsItemAvatar.setImageUrl(mFriend.avatar, FileManager.getImageLoader());
        // rounds is a plain field with no redraw call, so the badge shows on the avatar's next
        // draw.
        ivFriendsItemAvatar.rounds = mFriend.succession;

        TextView name = (TextView)v.findViewById(R.id.tvFriendsItemName);
        name.setTypeface(neucha);
        name.setText(mFriend.name);

        TextView statusGame = (TextView)v.findViewById(R.id.tvFriendsItemStatusGame);
        statusGame.setTypeface(neucha);

        mArrow = (CheckBox) v.findViewById(R.id.ivFriendsItemArrow);

        // App users get the waiting text with the arrow hidden when round_state is 3, and the play
        // text otherwise. Others get the invited text with the checkbox checked, or the invite
        // text with the checkbox left as inflated.
        if(mFriend.app) {
            if(mFriend.round_state == 3) {
                statusGame.setText(context.getString(R.string.friends_play_waiting));
                // INVISIBLE keeps the arrow's space, so rows stay aligned.
                mArrow.setVisibility(View.INVISIBLE);
            } else {
                statusGame.setText(context.getString(R.string.friends_play_game));
            }
        } else {
            if(friend.invited) {
                statusGame.setText(context.getString(R.string.friends_invited_meow));
                mArrow.setChecked(true);
            }
            else statusGame.setText(context.getString(R.string.friends_invite_meow));
        }
    }

    public Friend getFriend() {return mFriend;}
    public boolean isInvited() {return mFriend.invited;}
    /**
     * Sets the checkbox and mFriend.invited, so isInvited reports a new invite too.
     */
    public void setState(boolean invited) {mArrow.setChecked(invited); mFriend.invited = invited;}
}
