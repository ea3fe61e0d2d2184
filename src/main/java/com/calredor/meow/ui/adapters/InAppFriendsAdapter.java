/*
 * Shows a filterable list of the in-app friends whose round_state is 0. It shows the cached
 * FriendRequest response first, then refreshes from the network. setListData parses a response,
 * keeps only state-0 friends and also points filteredContacts at the result, so both the cache
 * path and the network path feed the visible list through it. Loading progress is reported through
 * ListLoadingListener. The constructor runs before any listener can be attached, so
 * setListLoadingListener reports a finished load itself when cached data is already there.
 */
package com.calredor.meow.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.calredor.framework.cache.RequestCacheManager;
import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.FriendRequest;
import com.calredor.meow.utils.FileManager;

import java.util.ArrayList;

public class InAppFriendsAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater mInflater;
    private Context mContext;
    /**
     * Holds only state-0 friends from setListData; ContactsFilter always searches this list.
     */
    private ArrayList<Friend> mFriendsList;
    private ImageLoader mImageLoader;
    private RequestCacheManager mRequestCacheManager;
    /**
     * The rows actually shown. It may be the same object as mFriendsList or a filtered copy of it.
     */
    private ArrayList<Friend> filteredContacts;
    private ListLoadingListener mLoadingListener;
    private ContactsFilter filter = new ContactsFilter();


    public InAppFriendsAdapter(Context context) {
        mContext = context;
        mFriendsList = new ArrayList<Friend>();
        mInflater = LayoutInflater.from(context);
        mImageLoader = FileManager.getImageLoader();
        mRequestCacheManager = new RequestCacheManager(context);
        filteredContacts = new ArrayList<Friend>();
        // The listener is still null here, so the finish call in loadCache and the start call in
        // loadData are both skipped.
        loadCache();
        loadData();
    }

    /**
     * A missing or empty cache leaves both lists empty until loadData succeeds.
     */
    private void loadCache() {
        String cache = mRequestCacheManager.getCache(FriendRequest.SERVICE_NAME);
        if (!TextUtils.isEmpty(cache)) {
            mFriendsList = setListData(new ApiResponse(cache));
            if (mLoadingListener != null) {
                mLoadingListener.onLoadingFinish();
            }
        }
    }

    /**
     * Replaces any earlier listener.
     */
    public void setListLoadingListener(ListLoadingListener listLoadingListener) {
        mLoadingListener = listLoadingListener;
        /* Если кэше что-то было списка ожидаем здесь */
        if (mFriendsList != null && mFriendsList.size() > 0) {
            mLoadingListener.onLoadingFinish();
        }
    }


    @Override
    public int getCount() {
        return filteredContacts.size();
    }

    @Override
    public Friend getItem(int i) {
        return filteredContacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Every list this adapter shows comes from setListData or a filter over its output, so rows
     * reaching the switch have round_state 0. setTag at the end stores the holder for both new and
     * reused views.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_contact, null);
            holder = new ViewHolder();
            holder.avatar = (NetworkImageView) view.findViewById(R.id.ivAvatar);
            holder.name = (TextView) view.findViewById(R.id.tvName);
            holder.state = (TextView) view.findViewById(R.id.tvText);
            holder.arrow = view.findViewById(R.id.ivArrow);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        Friend item = getItem(i);
        if (item != null) {
            holder.avatar.setImageUrl(item.avatar, mImageLoader);
            holder.name.setText(item.name);

        }
        switch (item.round_state) {
            case 0:
                view.setClickable(false);
                holder.state.setText(mContext.getString(R.string.meow_current_doit));
                holder.arrow.setVisibility(View.VISIBLE);
                break;

            case 1:
                view.setClickable(false);
                holder.state.setText(mContext.getString(R.string.meow_current_ready));
                holder.arrow.setVisibility(View.VISIBLE);
                break;

            case 3:
                view.setClickable(true);
                holder.state.setText(mContext.getString(R.string.meow_current_wating));
                holder.arrow.setVisibility(View.INVISIBLE);
                break;

            default:
                break;

        }
        view.setTag(holder);
        return view;
    }

    /**
     * onLoadingStart fires only when nothing is loaded yet. Both callbacks call mLoadingListener
     * directly, so it needs to be set before the response arrives.
     */
    public void loadData() {
        final FriendRequest request;
        if ((mFriendsList == null || mFriendsList.size() == 0) && mLoadingListener != null) mLoadingListener.onLoadingStart();

        request = new FriendRequest(FriendRequest.T_APP, mContext);
        request.callback(new ApiHandler() {
            @Override
            public void success(ApiResponse response) {
                // Caches the raw response so the next constructor can show it before the network
                // answers.
                mRequestCacheManager.setCache(response);
                mFriendsList = setListData(response);
                // setListData already set filteredContacts, and this makes it the same object as
                // mFriendsList, dropping any active filter result.
                filteredContacts = mFriendsList;
                mLoadingListener.onLoadingFinish();
                notifyDataSetChanged();
            }

            @Override
            public void fail(int codeError, ApiResponse response) {
                Toast.makeText(mContext, mContext.getString(R.string.friends_not_found), Toast.LENGTH_SHORT).show();
                // Hands the failed request to the listener.
                mLoadingListener.onLoadingError(request);
            }
        }).exec();

    }

    /**
     * Parsed states [0, 3, 0, 1] keep two friends. Calling it also replaces the visible list as a
     * side effect.
     */
    private ArrayList<Friend> setListData(ApiResponse response) {
        ArrayList<Friend> friends = Friend.parse(response);
        ArrayList<Friend> toRecord = new ArrayList<Friend>();
        for (Friend aData : friends) {
            if (aData.round_state == 0) {
                toRecord.add(aData);
            }
        }

        filteredContacts = toRecord;
        return toRecord;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class ViewHolder {
        NetworkImageView avatar;
        TextView name;
        TextView state;
        View arrow;
    }

    /**
     * Matches a case-insensitive substring of the friend's name over mFriendsList. An empty
     * constraint publishes mFriendsList itself.
     */
    public class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults Result = new FilterResults();
            // if constraint is empty return the original names
            if (constraint.length() == 0) {
                Result.values = mFriendsList;
                Result.count = mFriendsList.size();
                return Result;
            }
            ArrayList<Friend> Filtered_Names = new ArrayList<Friend>();
            String filterString = constraint.toString().toLowerCase();

            String filterableString;

            for (Friend aData : mFriendsList) {
                filterableString = aData.name;
                if (filterableString.toLowerCase().contains(filterString)) {
                    Filtered_Names.add(aData);
                }
            }
            Result.values = Filtered_Names;
            Result.count = Filtered_Names.size();

            return Result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredContacts = (ArrayList<Friend>) results.values;
            notifyDataSetChanged();
        }
    }
}
