/*
 * Lists ongoing games, one row per Friend, with the status text and button visibility chosen by
 * round_state. Tapping play checks connectivity, stores the friend in Data under its social id,
 * and builds a guess intent (state 1) or a record intent (state 0). It hands that intent and its
 * request code to the OnPlayClickListener. Tapping update swaps the button for a progress bar and
 * gives both views to the UpdateListener. Callers can use hasChanges to compare a freshly loaded
 * list with the current one before calling setData.
 */
package com.calredor.meow.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.calredor.framework.views.TypeFaceTextView;
import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.ui.activity.GuessActivity;
import com.calredor.meow.ui.activity.MeowActivity;
import com.calredor.meow.ui.activity.RecordActivity;
import com.calredor.meow.ui.views.AvatarFrame;
import com.calredor.meow.utils.FileManager;
import com.calredor.meow.utils.Http;

import java.util.ArrayList;

public class CurrentGamesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Friend> friends;
    private Context context;
    private ImageLoader mImageLoader;
    private MeowActivity.OnPlayClickListener playClickListener;
    private MeowActivity.UpdateListener onUpdateListener;

    public CurrentGamesAdapter(Context context, ArrayList<Friend> friends,
                               MeowActivity.OnPlayClickListener listener,
                               MeowActivity.UpdateListener updateListener) {
        this.friends = friends;
        this.context = context;
        this.playClickListener = listener;
        this.onUpdateListener = updateListener;
        mInflater = LayoutInflater.from(context);
        mImageLoader = FileManager.getImageLoader();
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    /**
     * Always returns null, so callers get nothing from getItem; rows read friends directly by
     * position.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Replaces the list reference rather than copying, then redraws all rows.
     */
    public void setData(ArrayList<Friend> friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }

    /**
     * Compares position by position, checking only name and round_state. [A(0), B(1)] against
     * [A(0), B(3)] returns true at index 1, and the same friends in a different order also count
     * as a change. Differing sizes return true without comparing entries.
     */
    public boolean hasChanges(ArrayList<Friend> games) {
        if (friends.size() == games.size()) {
            for (int i = 0; i < friends.size(); i++) {
                if (!friends.get(i).name.equals(games.get(i).name) ||
                        friends.get(i).round_state != games.get(i).round_state) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Friend friend = friends.get(i);
        final ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.meow_group_item, viewGroup, false);
            holder = new ViewHolder(view);
            holder.name = (TextView) view.findViewById(R.id.tvName);
            holder.avatar = (AvatarFrame) view.findViewById(R.id.ivAvatar);
            holder.play = (ImageButton) view.findViewById(R.id.btnMeowItemPlay);
            holder.bar = (ProgressBar) view.findViewById(R.id.pbUpdateLoader);
            holder.update = (ImageButton) view.findViewById(R.id.btnMeowItemUpdate);
            // Attached only when the row is inflated. It captures that view's own holder, which
            // stays tied to the view through its tag when the view is recycled.
            holder.update.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.bar.setVisibility(View.VISIBLE);
                    holder.update.setVisibility(View.GONE);

                    onUpdateListener.update(holder.bar, holder.update);
                }
            });
            holder.status = (TypeFaceTextView) view.findViewById(R.id.tvText);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set again on every bind because a recycled view now shows a different friend.
        setListener(holder.play, friend);

        holder.avatar.setImageUrl(friend.avatar, mImageLoader);
        holder.avatar.rounds = friend.succession;
        holder.name.setText(friend.name);
        // Hiding the bar on each bind clears a spinner left on a recycled view by an earlier
        // update tap.
        holder.bar.setVisibility(View.GONE);

        // States 0 and 1 show play, and 3 shows update. Any other value leaves the status text and
        // button visibility of the recycled row.
        switch (friend.round_state) {
            case 0:
                holder.status.setText(context.getString(R.string.meow_current_doit));
                holder.play.setVisibility(View.VISIBLE);
                holder.update.setVisibility(View.INVISIBLE);
                break;

            case 1:
                holder.status.setText(context.getString(R.string.meow_current_ready));
                holder.play.setVisibility(View.VISIBLE);
                holder.update.setVisibility(View.INVISIBLE);
                break;

            case 3:
                holder.status.setText(context.getString(R.string.meow_current_wating));
                holder.play.setVisibility(View.INVISIBLE);
                holder.update.setVisibility(View.VISIBLE);
                break;

            default:
                break;

        }

        return view;
    }

    private void setListener(ImageButton play, final Friend friend) {
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Http.isOnline(context)) {
                    Toast.makeText(context, context.getString(R.string.app_internet_off),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The listener is only attached to the play button, so this id case is the one
                    // that fires.
                    switch (v.getId()) {
                        case R.id.btnMeowItemPlay:
                            Data.set(friend.social, friend);

                            int requestCode = 0;
                            Intent intent = null;
                            // States 0 and 1 start the record or guess screen with its request
                            // code. Any other state passes a null intent and code 0 to the
                            // listener.
                            switch (friend.round_state) {
                                case 1:
                                    EasyTracker.getTracker().sendEvent("Game", "GamesList", "Guess", 0L);
                                    requestCode = MeowActivity.REQUEST_GUESS;
                                    intent = new Intent(context, GuessActivity.class);
                                    intent.putExtra(GuessActivity.INTENT_SOCIAL_ID, friend.social);
                                    break;

                                case 0:
                                    EasyTracker.getTracker().sendEvent("Game", "GamesList", "Record", 0L);
                                    requestCode = MeowActivity.REQUEST_RECORD;
                                    intent = new Intent(context, RecordActivity.class);
                                    intent.putExtra(RecordActivity.INTENT_SOCIAL_ID, friend.social);
                                    break;


                            }
                            // Called even when the state matched neither case, with a null intent
                            // and code 0.
                            playClickListener.onPlayClick(intent, requestCode);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Its constructor tags the row view with itself, and getView fills the fields afterwards.
     */
    private class ViewHolder {
        TextView name;
        AvatarFrame avatar;
        ProgressBar bar;
        ImageButton update;
        ImageButton play;
        TypeFaceTextView status;

        public ViewHolder(View convertView) {
            convertView.setTag(this);
        }
    }
}
