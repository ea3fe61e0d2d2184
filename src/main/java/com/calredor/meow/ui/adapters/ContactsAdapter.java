/*
 * Shows a list of contacts merged from two sources, Facebook friends from FacebookUtils and phone
 * contacts from ContactsUtils, sorted by name and filterable by name. The loading constructor
 * starts both loads at once. Each result is posted to the list view's thread and appended to both
 * mItems and filteredContacts, and whichever load lands second sorts the lists, swaps the progress
 * view for the list and calls the listener. getView draws rows from filteredContacts, and
 * ContactsFilter replaces that list with the entries of mItems that match. The static checkItem
 * and showProgressBar helpers switch a row between its arrow, progress and check icons.
 */
package com.calredor.meow.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calredor.meow.R;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.ui.fragments.ContactsFragment;
import com.calredor.meow.ui.views.AvatarFrame;
import com.calredor.meow.utils.FileManager;
import com.calredor.meow.utils.contacts.Android.Contact;
import com.calredor.meow.utils.contacts.Android.ContactsUtils;
import com.calredor.meow.utils.contacts.Facebook.FacebookUser;
import com.calredor.meow.utils.contacts.Facebook.FacebookUsersList;
import com.calredor.meow.utils.contacts.Facebook.FacebookUtils;
import com.calredor.meow.utils.contacts.IContactUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactsAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * mItems holds every loaded entry, and filterable matching always runs over it;
     * filteredContacts is the list getCount, getItem and getView actually read.
     */
    private ArrayList<IContactUser> mItems = new ArrayList<IContactUser>();
    private ArrayList<IContactUser> filteredContacts = new ArrayList<IContactUser>();
    /**
     * The two flags record which async load has been merged, so the runnable that runs while the
     * other flag is already set performs the finishing steps.
     */
    private boolean mFacebookListLoaded = false;
    private boolean mContactsListLoaded = false;
    private ContactsFilter filter = new ContactsFilter();


    /**
     * Hides nothing itself: progressLoader stays visible and list keeps its current visibility
     * until both loads have been merged, because only the second arrival switches them.
     */
    public ContactsAdapter(Context context, final View progressLoader, final View list, final OnContactsLoadedListener onContactsLoadedListener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;

        progressLoader.setVisibility(View.VISIBLE);

        FacebookUtils.requestFriends(new ApiHandler() {
            @Override
            public void success(ApiResponse response) throws NullPointerException {
                loaded(FacebookUsersList.parse(response));
            }

            @Override
            public void fail(int codeError, final ApiResponse response) throws NullPointerException {
                // Ends the load as a success with no Facebook friends does.
                loaded(new ArrayList<IContactUser>());
            }

            private void loaded(final ArrayList<IContactUser> facebookList) {
                // Posting to the list view puts both merge runnables on the same main-thread
                // queue, so they run one after another and the flag checks see each other's
                // writes.
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against a repeated delivery appending the Facebook entries a
                        // second time.
                        if (!mFacebookListLoaded) {
                            mItems.addAll(facebookList);
                            filteredContacts.addAll(facebookList);
                        }
                        // True only when the phone contacts were merged first, which makes this
                        // the final load.
                        if (mContactsListLoaded) {
                            sortItems();
                            progressLoader.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();
                            onContactsLoadedListener.onContactsLoaded(mItems);

                        }
                        // The flag is set after the check above, so this runnable's decision
                        // depends only on the other load's state.
                        mFacebookListLoaded = true;
                    }
                });
            }

        });

        ContactsUtils.getContactsList(context.getContentResolver(), new ContactsUtils.ContactsHandler() {
            @Override
            public void onContactsObtained(final ArrayList<IContactUser> contactsList) {
                list.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same merge as the Facebook branch, with the roles of the two flags
                        // reversed.
                        if (!mContactsListLoaded) {
                            mItems.addAll(contactsList);
                            filteredContacts.addAll(contactsList);
                        }
                        if (mFacebookListLoaded) {
                            sortItems();
                            progressLoader.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                            notifyDataSetChanged();
                            onContactsLoadedListener.onContactsLoaded(mItems);
                        }
                        mContactsListLoaded = true;
                    }
                });
            }
        });
    }


    /**
     * Sorts the caller's list in place and keeps a reference to it. filteredContacts stays the
     * empty list from its initializer, so no rows show until the filter publishes results.
     */
    public ContactsAdapter(Context context, ArrayList<IContactUser> contacts) {
        mItems = contacts;
        sortItems();
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Both lists are sorted because they are separate list objects after loading.
     * compareToIgnoreCase puts "alice" before "Bob", where a plain compareTo would put "Bob"
     * first.
     */
    private void sortItems() {
        Collections.sort(mItems, new Comparator<IContactUser>() {
            @Override
            public int compare(IContactUser lhs, IContactUser rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        Collections.sort(filteredContacts, new Comparator<IContactUser>() {
            @Override
            public int compare(IContactUser lhs, IContactUser rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
    }

    @Override
    public int getCount() {
        return filteredContacts.size();
    }

    @Override
    public IContactUser getItem(int position) {
        return filteredContacts.get(position);
    }

    /**
     * The id is the row position, so it changes whenever the filter changes the visible list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A reused row gets its holder back from the view tag that the ViewHolder constructor sets. An
     * entry that is neither FacebookUser nor Contact keeps the icon and label left by the recycled
     * row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final IContactUser item = getItem(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_contact, null, false);
            holder = new ViewHolder(convertView);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.photo = (AvatarFrame) convertView.findViewById(R.id.ivAvatar);
            holder.contactType = (TextView) convertView.findViewById(R.id.tvText);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(item.getName());

        FileManager.loadAvatar(mContext, item, holder.photo);

        if (item instanceof FacebookUser) {
            holder.contactType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fb, 0, 0, 0);
            holder.contactType.setText(R.string.facebook);
        } else if (item instanceof Contact) {
            holder.contactType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_contacts, 0, 0, 0);
            holder.contactType.setText(R.string.contacts);
        }
        // Runs after the source label is set, so for an invited entry the invited text replaces
        // the Facebook or contacts label.
        checkItem(convertView, ContactsFragment.mInvited.contains(item));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public static void checkItem(View view) {
        checkItem(view, true);
    }

    /**
     * Shows only the spinner; a later checkItem call hides it again.
     */
    public static void showProgressBar(View view) {
        view.findViewById(R.id.icProgress).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ivArrow).setVisibility(View.GONE);
        view.findViewById(R.id.ivCheck).setVisibility(View.GONE);
    }

    /**
     * The unchecked branch leaves tvText alone, so the source label written in getView stays.
     */
    public static void checkItem(View view, boolean isChecked) {
        if (isChecked) {
            view.findViewById(R.id.icProgress).setVisibility(View.GONE);
            view.findViewById(R.id.ivArrow).setVisibility(View.GONE);
            view.findViewById(R.id.ivCheck).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tvText)).setText(R.string.friends_invited_meow);
        } else {
            view.findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.icProgress).setVisibility(View.GONE);
            view.findViewById(R.id.ivCheck).setVisibility(View.GONE);
        }
    }

    /**
     * The constructor stores the holder as the view's tag, and getView fills the fields
     * afterwards.
     */
    private static class ViewHolder {
        TextView name;
        TextView contactType;
        AvatarFrame photo;

        public ViewHolder(View convertView) {
            convertView.setTag(this);
        }
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread. A
     * constraint of "an" keeps "Anna" and "Dylan" but not "Bob".
     */
    public class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults Result = new FilterResults();
            // if constraint is empty return the original names
            if (constraint.length() == 0) {
                // An empty constraint returns mItems itself, so after publishing, filteredContacts
                // and mItems are the same list object.
                Result.values = mItems;
                Result.count = mItems.size();
                return Result;
            }
            ArrayList<IContactUser> Filtered_Names = new ArrayList<IContactUser>();
            String filterString = constraint.toString().toLowerCase();
            String filterableString;
            for (IContactUser aData : mItems) {
                filterableString = aData.getName();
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
            filteredContacts = (ArrayList<IContactUser>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the full merged list mItems, not the filtered one.
     */
    public interface OnContactsLoadedListener {
        void onContactsLoaded(ArrayList<IContactUser> friends);
    }
}
