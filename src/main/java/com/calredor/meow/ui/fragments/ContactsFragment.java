/*
 * Shows a searchable list of Facebook friends and Android contacts, and sends an invite when a row
 * is tapped. onCreateView builds a ContactsAdapter and wires up a text filter and an item click
 * listener. The first time, the adapter loads the contacts itself; after that it reuses the list
 * it reported through its loaded callback. A tap is routed by the item's runtime type: Facebook
 * friends go through inviteByServer or inviteByFacebook depending on Data.post, and Android
 * contacts go through an InviteContactsRequest. Each successful invite marks the row via
 * ContactsAdapter.checkItem and adds the user to mInvited, which blocks repeat invites to that
 * user.
 */
package com.calredor.meow.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calredor.framework.views.TypeFaceButton;
import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.InviteContactsRequest;
import com.calredor.meow.requests.InviteRequest;
import com.calredor.meow.ui.activity.MeowActivity;
import com.calredor.meow.ui.adapters.ContactsAdapter;
import com.calredor.meow.ui.views.SizeChangableLayout;
import com.calredor.meow.utils.Utils;
import com.calredor.meow.utils.contacts.Android.Contact;
import com.calredor.meow.utils.contacts.Facebook.FacebookUser;
import com.calredor.meow.utils.contacts.Facebook.FacebookUtils;
import com.calredor.meow.utils.contacts.IContactUser;

import java.util.ArrayList;
import java.util.Collections;

public class ContactsFragment extends TrackedFragment implements View.OnClickListener {
    private ContactsAdapter mAdapter;
    /**
     * Static, so it is shared by every instance of this fragment and outlives view recreation.
     * Item clicks skip any user already in it, using IContactUser equality through contains.
     */
    public static ArrayList<IContactUser> mInvited = new ArrayList<IContactUser>();
    /**
     * Null until the adapter's loaded callback fires. Once it is set, later onCreateView calls on
     * this instance build the adapter from it instead of loading again.
     */
    private ArrayList<IContactUser> allFriends;
    /**
     * Kept as a field so the size listener below can toggle its visibility.
     */
    private TypeFaceButton inviteAll;

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_contacts, null);
        inviteAll = (TypeFaceButton) rootView.findViewById(R.id.btnInviteAll);
        ((SizeChangableLayout) rootView.findViewById(R.id.friendsContainer)).
                setOnSizeChangedListener(new SizeChangableLayout.OnSizeChangedListener() {

                    @Override
                    public void onSizeChanged(int w, int h, int oldw, int oldh) {
                        // Only a taller height than before shows the button; a shrink or an
                        // unchanged height hides it. For example, h=800 after oldh=500 shows it,
                        // and h=500 after oldh=800 hides it.
                        if(h>oldh){
                            inviteAll.setVisibility(View.VISIBLE);
                        } else {
                            inviteAll.setVisibility(View.INVISIBLE);
                        }
                    }
                });

        inviteAll.setOnClickListener(this);

        final View loader = rootView.findViewById(R.id.tvLoading);

        final ListView listView = (ListView) rootView.findViewById(R.id.lvContactsList);

        // On first creation the loader and list view are handed to the adapter, which loads the
        // contacts and reports them back. On later creations the cached list is used directly, so
        // the loader is hidden at once.
        if (allFriends == null) {
            //Если запущен адаптер впервый раз
            mAdapter = new ContactsAdapter(getActivity(), loader, listView, new ContactsAdapter.OnContactsLoadedListener() {
                @Override
                public void onContactsLoaded(ArrayList<IContactUser> contacts) {
                    allFriends = contacts;
                }
            });
        } else {
            mAdapter = new ContactsAdapter(getActivity(), allFriends);
            loader.setVisibility(View.GONE);
        }
        listView.setAdapter(mAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final IContactUser user = (IContactUser) parent.getItemAtPosition(position);
                if (!mInvited.contains(user)) { // Exclude already invited
                    // Items that are neither FacebookUser nor Contact fall through and nothing
                    // happens.
                    if (user instanceof FacebookUser) {
                        // Facebook friend
                        if (Data.post) {
                            inviteByServer(view, user);
                        } else {
                            inviteByFacebook(view, user);
                        }
                    } else if (user instanceof Contact) {
                        //Android contact
                        InviteContactsRequest request = new InviteContactsRequest(getActivity(), (Contact) user);
                        request.callback(new ApiHandler() {
                            @Override
                            public void success(ApiResponse response) throws NullPointerException {
                                // The row is marked and the user recorded only on success. On
                                // failure a toast is shown and the user stays eligible for another
                                // tap.
                                ContactsAdapter.checkItem(view);
                                mInvited.add(user);
                            }

                            @Override
                            public void fail(int codeError, ApiResponse response) throws NullPointerException {
                                Toast.makeText(getActivity(), R.string.app_server_error, Toast.LENGTH_LONG).show();
                            }
                        }).exec();
                    }
                }
            }


        });

        final EditText searchView = (EditText) rootView.findViewById(R.id.searchFriends);

        Utils.hideSoftKeyboard(getActivity(), searchView);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Filters on every change, reading the adapter back from the list view, which is the
            // one set above.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((ContactsAdapter) listView.getAdapter()).getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rootView;
    }

    /**
     * Shows a progress bar on the row, then sends a one-element id list through FacebookUtils.
     * Success checks the row and records the user. Failure unchecks the row with checkItem(item,
     * false) and leaves the user out of mInvited, so the row can be tapped again.
     */
    private void inviteByFacebook(final View item, final IContactUser user) {
        ContactsAdapter.showProgressBar(item);
        FacebookUtils.sendFacebookInvites(getActivity(), new ArrayList<Long>(Collections.singletonList(user.getId())), new ApiHandler() {
            @Override
            public void success(ApiResponse response) throws NullPointerException {
                Toast.makeText(getActivity(), R.string.invites_sended, Toast.LENGTH_SHORT).show();
                ContactsAdapter.checkItem(item);
                mInvited.add(user);
            }

            @Override
            public void fail(int codeError, ApiResponse response) throws NullPointerException {
                ContactsAdapter.checkItem(item, false);
                Toast.makeText(getActivity(), R.string.invites_not_sended, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Casts to FacebookUser, so callers must pass one; its id is sent as a string. The outcome
     * handling matches inviteByFacebook, plus an analytics event with value 1 on success and 0 on
     * failure.
     */
    private void inviteByServer(final View item, final IContactUser user) {
        InviteRequest inviteRequest = new
                InviteRequest(((FacebookUser) user).id.toString(), getActivity());
        ContactsAdapter.showProgressBar(item);

        inviteRequest.callback(new ApiHandler() {
            @Override
            public void success(ApiResponse response) throws NullPointerException {
                Toast.makeText(getActivity(), R.string.invites_sended, Toast.LENGTH_SHORT).show();
                ContactsAdapter.checkItem(item);
                mInvited.add(user);
                EasyTracker.getTracker().sendEvent("Invites", "FacebookServerPost", "Success", 1L);
            }

            @Override
            public void fail(int codeError, ApiResponse response) throws NullPointerException {
                ContactsAdapter.checkItem(item, false);
                Toast.makeText(getActivity(), R.string.invites_not_sended, Toast.LENGTH_SHORT).show();
                EasyTracker.getTracker().sendEvent("Invites", "FacebookServerPost", "Error", 0L);
            }
        }).exec();
    }


    @Override
    public void onClick(View v) {
        // Only the invite-all button is handled; it opens the popup built by
        // MeowActivity.createPopup, and any other id is ignored.
        switch (v.getId()) {
            case R.id.btnInviteAll:
                MeowActivity.createPopup(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
