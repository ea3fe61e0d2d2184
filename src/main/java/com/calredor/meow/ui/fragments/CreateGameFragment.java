/*
 * Lists the user's in-app friends with a search box and starts the right game screen when one is
 * tapped. The adapter is created once in onCreate and kept across view recreation. onCreateView
 * attaches a loading listener that switches between the loader, the list and a retry panel, and
 * the retry panel re-executes the request that failed. A tap stores the friend in Data under its
 * social value and opens RecordActivity or GuessActivity according to round_state, then finishes
 * the hosting activity.
 */
package com.calredor.meow.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.data.Friend;
import com.calredor.meow.requests.ApiRequest;
import com.calredor.meow.ui.activity.GuessActivity;
import com.calredor.meow.ui.activity.RecordActivity;
import com.calredor.meow.ui.adapters.InAppFriendsAdapter;
import com.calredor.meow.ui.adapters.ListLoadingListener;
import com.calredor.meow.utils.Utils;

public class CreateGameFragment extends TrackedFragment {
    private InAppFriendsAdapter mAdapter;
    private EditText searchView;
    private RelativeLayout retry;


    public CreateGameFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so mAdapter already exists when the view is built.
        // The null check keeps an existing adapter instead of replacing it.
        if (mAdapter == null) {
            mAdapter = new InAppFriendsAdapter(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_create_game, null);

        final View loader = rootView.findViewById(R.id.tvLoading);
        final ListView lv = (ListView) rootView.findViewById(R.id.lvFriendsList);
        // Both the loader and the retry panel start hidden; the loading listener shows them only
        // when the adapter reports a start or an error.
        loader.setVisibility(View.GONE);

        retry = (RelativeLayout) rootView.findViewById(R.id.fcgRetry);

        retry.setVisibility(View.GONE);

        // Set again on each view creation so the callbacks act on the current view's loader, list
        // and retry panel rather than those of an earlier view.
        mAdapter.setListLoadingListener(new ListLoadingListener() {
            @Override
            public void onLoadingStart() {
                loader.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFinish() {
                loader.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingError(final ApiRequest request) {
                loader.setVisibility(View.GONE);
                retry.setVisibility(View.VISIBLE);
                // The click listener is replaced on every error, so a retry always re-executes the
                // most recent failed request, then hides the panel and shows the loader again.
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        request.exec();
                        retry.setVisibility(View.GONE);
                        loader.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(mFriendsItemClickListener);

        searchView = (EditText) rootView.findViewById(R.id.searchInApp);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Filters on every change through the adapter read back from the list view, which is
            // mAdapter set above.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((InAppFriendsAdapter) lv.getAdapter()).getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Utils.hideSoftKeyboard(getActivity(), searchView);

        return rootView;
    }

    private AdapterView.OnItemClickListener mFriendsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Data.set runs before the switch, so the friend is stored as current even when the
            // tap ends up ignored.
            Friend friend = (Friend) parent.getItemAtPosition(position);

            // Select this friend as current in Data
            Data.set(friend.social, friend);

            // Choose an activity
            Intent intent = null;
            FragmentActivity activity = getActivity();

            // round_state 0 opens RecordActivity and 1 opens GuessActivity, each given the
            // friend's social value as an extra. State 3 returns early and leaves this activity
            // open.
            switch (friend.round_state) {
                case 0:
                    EasyTracker.getTracker().sendEvent("Game", "FriendsPlay", "CanSet", 0L);
                    intent = new Intent(activity, RecordActivity.class);
                    intent.putExtra(RecordActivity.INTENT_SOCIAL_ID, friend.social);
                    break;
                case 1:
                    EasyTracker.getTracker().sendEvent("Game", "FriendsPlay", "CanGuess", 0L);
                    intent = new Intent(activity, GuessActivity.class);
                    intent.putExtra(GuessActivity.INTENT_SOCIAL_ID, friend.social);
                    break;
                case 3:
                    return;
                default:
                    break;
            }

            startActivity(intent);

            // Finishing the host takes it off the back stack, so pressing Back in the game screen
            // does not return here.
            activity.finish();
        }
    };


}
