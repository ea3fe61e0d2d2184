/*
 * Draws one row of the friends list for a single Friend: the avatar with its round count, the name
 * and a status line. The status text and the arrow checkbox depend on whether the friend has the
 * app, on round_state and on invited. The row keeps the same Friend object that FriendsActivity
 * reads, and setState changes it in place, so isInvited reflects both the parsed data and later
 * successful invites.
 */
package com.calredor.meow.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.ui.views.AvatarFrame;
import com.calredor.meow.utils.FileManager;

public class FriendsGroupItem extends FrameLayout {

    private Friend mFriend;
    private CheckBox mArrow;

    public FriendsGroupItem(Context context, Friend friend, OnClickListener mOnClickListener) {
        super(context);
        mFriend = friend;
        // Every row gets this same id; the activity's listener checks for it before casting the
        // view.
        setId(R.id.loFriendItem);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.meow_group_item_selector);
        setOnClickListener(mOnClickListener);
        View view = LayoutInflater.from(context).inflate(R.layout.friends_group_item, null, false);
        addView(view);
        // The font is loaded from assets again for each row.
        Typeface mFontNeucha = Typeface.createFromAsset(context.getAssets(), "Neucha.otf");
        TextView tvItemName;
        TextView tvGameStatus;

        AvatarFrame avatar = (AvatarFrame) view.findViewById(R.id.ivFriendsItemAvatar);
        avatar.setImageUrl(mFriend.avatar, FileManager.getImageLoader());
        // The avatar receives the friend's succession as its round count.
        avatar.rounds = mFriend.succession;

        tvItemName = (TextView) view.findViewById(R.id.tvFriendsItemName);
        tvItemName.setTypeface(mFontNeucha);
        tvItemName.setText(mFriend.name);

        tvGameStatus = (TextView) view.findViewById(R.id.tvFriendsItemStatusGame);
        tvGameStatus.setTypeface(mFontNeucha);

        mArrow = (CheckBox) view.findViewById(R.id.ivFriendsItemArrow);

        // There are four cases: in the app and waiting (round_state 3) shows the waiting text and
        // hides the arrow; in the app otherwise shows the play text; not in the app and invited
        // shows the invited text and a checked arrow; otherwise shows the invite text.
        if (mFriend.app) {
            // 3 - ожидание хода друга
            if (mFriend.round_state == 3) {
                tvGameStatus.setText(context.getString(R.string.friends_play_waiting));
                mArrow.setVisibility(View.INVISIBLE);
            } else {
                tvGameStatus.setText(context.getString(R.string.friends_play_game));
            }
        } else {
            if (friend.invited) {
                tvGameStatus.setText(context.getString(R.string.friends_invited_meow));
                mArrow.setChecked(true);
            } else {
                tvGameStatus.setText(context.getString(R.string.friends_invite_meow));
            }
        }
    }

    public Friend getFriend() {
        return mFriend;
    }

    /**
     * Reads the flag as parsed from the server, or as setState last set it.
     */
    public boolean isInvited() {
        return mFriend.invited;
    }

    /**
     * Changes the shared Friend directly, so any other holder of this object sees the new invited
     * value.
     */
    public void setState(boolean isInvited) {
        mArrow.setChecked(isInvited);
        mFriend.invited = isInvited;
    }
}
