/*
 * Main screen of the app: it loads the player's current games from the server and shows them in a
 * list, and it offers the ways to start a new game or log out. The list is refreshed in onResume,
 * after any activity started from here returns, and on a new-turn broadcast while the screen is
 * visible. onResume registers that receiver and onPause unregisters it, guarded by a shared flag.
 * The find, settings and invite popups are opened from button listeners. onStart shows the invite
 * popup only after a timeout has passed since the time stored in shared preferences.
 */
package com.calredor.meow.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.calredor.framework.RateDialog;
import com.calredor.meow.App;
import com.calredor.meow.Data;
import com.calredor.meow.R;
import com.calredor.meow.c2dm.C2DMUtils;
import com.calredor.meow.data.Friend;
import com.calredor.meow.data.Random;
import com.calredor.meow.requests.ApiHandler;
import com.calredor.meow.requests.ApiResponse;
import com.calredor.meow.requests.FriendRequest;
import com.calredor.meow.requests.RandomRequest;
import com.calredor.meow.ui.adapters.CurrentGamesAdapter;
import com.calredor.meow.ui.social.AuthToken;
import com.calredor.meow.utils.Debug;
import com.calredor.meow.utils.Http;
import com.calredor.meow.utils.contacts.Android.Contact;
import com.calredor.meow.utils.contacts.Android.ContactsUtils;
import com.calredor.meow.utils.contacts.Facebook.FacebookUsersList;
import com.calredor.meow.utils.contacts.Facebook.FacebookUtils;
import com.calredor.meow.utils.contacts.IContactUser;

import java.util.ArrayList;
import java.util.Calendar;

public class MeowActivity extends MonitoredActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult ignores them and refreshes
     * for every result.
     */
    public final static int REQUEST_RECORD = 100;
	public final static int REQUEST_GUESS = 101;
    /**
     * Shared-preferences key holding the time, in milliseconds, when the invite popup was last
     * shown.
     */
    public final static String LAST_POPUP_TIME = "LAST_POPUP_TIME";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_meow);
        Debug.log("SOCIAL::",AuthToken.getInstance().getSocialNet());
		C2DMUtils.init(this);

		Data.post = App.loadNeedPost(this);
		// Both fonts are loaded once here and reused by the popups, which are built later on first
		// use, so those popups depend on onCreate having run.
		mFontGrossKunst = Typeface.createFromAsset(getAssets(), getString(R.string.font_gross_kunst_italic));
		mFontNeucha = Typeface.createFromAsset(getAssets(), getString(R.string.font_neucha));

		retry = (RelativeLayout)findViewById(R.id.amRetry);
		// The retry panel stays hidden until a games request fails.
		retry.setVisibility(View.GONE);

		mLoading = (TextView)findViewById(R.id.tvMeowLoading);
		mLoading.setTypeface(mFontNeucha);
		mLoading.setText(getString(R.string.app_loading));

		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		findViewById(R.id.btnMeowMusic).setOnClickListener(mOnControlClickListener);
		findViewById(R.id.btnMeowSettings).setOnClickListener(mOnControlClickListener);

		Button btnStart = (Button)findViewById(R.id.btnMeowStart);
        btnStart.setOnClickListener(mOnControlClickListener);
		btnStart.setTypeface(mFontGrossKunst);
		
		TextView tvCurrent = (TextView)findViewById(R.id.tvMeowCurrent);
		tvCurrent.setTypeface(mFontGrossKunst);

		mCurrentGroup = (ViewGroup)findViewById(R.id.loMeowCurrentGroup);

		// One progress dialog, reused by every random-opponent request in getRandom.
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.app_loading));

		mGamesList = (ListView)findViewById(R.id.meowListView);

		// RateDialog decides for itself whether to appear; this only asks it to check.
		new RateDialog(this, R.layout.popup_rate, R.style.Popup).showIfNecessary();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Both times are in milliseconds, so the timeout is compared as milliseconds. For example,
		// with a timeout of 86400000, a popup shown at T appears again at the first onStart at or
		// after T+86400000, and that time becomes the new start point.
		if (getCurrentTime() - getLastPopupShowedTime() >= App.loadTimeout(this)) {
			createPopup(this);
			savePopupShowedTime(getCurrentTime());
		}
	}
	
	private void savePopupShowedTime(long timeMillis) {
		SharedPreferences preferences = getSharedPreferences(Data.SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		// apply() updates the in-memory preferences at once and writes to disk later, so a read
		// right after this call already sees the new value.
		preferences.edit().putLong(LAST_POPUP_TIME, timeMillis).apply();
	}
	
	private long getCurrentTime() {
		return Calendar.getInstance().getTimeInMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // When offline, only a toast is shown: the receiver is not registered and the list keeps
        // its last contents.
        if (!Http.isOnline(this)) {
            Toast.makeText(this, getString(R.string.app_internet_off), Toast.LENGTH_SHORT).show();
        } else {
            // The flag stops a second registration and lets onPause skip unregisterReceiver when
            // onResume was offline. Unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            if (!mUpdateReceiverRegistered) {
                registerReceiver(mGamesUpdateReceiver, new IntentFilter(C2DMUtils.ACTION_NEW_GAME_TURN));
                mUpdateReceiverRegistered = true;
            }
            update();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();

        if (mUpdateReceiverRegistered) {
            unregisterReceiver(mGamesUpdateReceiver);
            mUpdateReceiverRegistered = false;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including a cancelled one, triggers a refresh, because the started game
        // screens may have changed the list of games.
        update();
	}

	private void update() {
		// The loading label appears only while the current-games group has no child views, so a
		// refresh over a filled list does not show it again.
		if (mCurrentGroup.getChildCount() < 1) {
			mLoading.setText(getString(R.string.app_loading));
			mLoading.setVisibility(View.VISIBLE);
		}
		// There is no row-level spinner for a whole-screen refresh, so both row views are null.
		getFriends(null, null);
	}

	/**
	 * pb and b come from a list row through UpdateListener; they are toggled back only when both
	 * are non-null, and they are restored on success and on failure alike.
	 */
	private void getFriends(final ProgressBar pb, final ImageButton b) {
		final FriendRequest friendRequest = new FriendRequest(getApplicationContext());
		friendRequest.filter = FriendRequest.T_GAME;
		friendRequest.callback(new ApiHandler() {

			@Override
			public void success(ApiResponse response) {
				retry.setVisibility(View.GONE);
                if (pb != null && b != null) {
                    pb.setVisibility(View.GONE);
                    b.setVisibility(View.VISIBLE);
                }
				ArrayList<Friend> friendList = Friend.parse(response);

				// An empty result hides the current-games group but still goes on to build or
				// update the adapter.
				if (friendList.size() == 0) {
					mCurrentGroup.setVisibility(View.GONE);
				} else {
					mCurrentGroup.setVisibility(View.VISIBLE);
				}

				mLoading.setVisibility(View.GONE);

				// The adapter is created once, with callbacks that route play intents and per-row
				// refreshes back to this activity. Later responses replace its data only when
				// hasChanges reports a difference.
				if (mAdapter == null) {
					mAdapter = new CurrentGamesAdapter(MeowActivity.this, friendList, new OnPlayClickListener() {
                        @Override
                        public void onPlayClick(Intent intent, int requestCode) {
                            // A null intent from the adapter is ignored and no activity starts.
                            if (intent != null) {
                                startActivityForResult(intent, requestCode);
                            }
                        }
                    }, new UpdateListener() {
                        @Override
                        public void update(ProgressBar pb, ImageButton b) {
                            getFriends(pb, b);
                        }
                    });
					mGamesList.setAdapter(mAdapter);
				} else if (mAdapter.hasChanges(friendList)) {
					mAdapter.setData(friendList);
				}
				// Shown again after a failed refresh hid it, also when the games are unchanged.
				mGamesList.setVisibility(View.VISIBLE);
			}

			@Override
			public void fail(int codeError, ApiResponse response) {
				// On failure, all list views are hidden and only the retry panel is shown.
				mLoading.setVisibility(View.GONE);
				mCurrentGroup.setVisibility(View.GONE);
				mGamesList.setVisibility(View.GONE);
				retry.setVisibility(View.VISIBLE);
				// The listener is set again on each failure. It reruns the same request object,
				// whose callback is this same handler, so a row's pb and b captured by the first
				// call are restored again after the retry.
				retry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						retry.setVisibility(View.GONE);
						mCurrentGroup.setVisibility(View.VISIBLE);
						mLoading.setVisibility(View.VISIBLE);
						friendRequest.exec();
					}
				});
                if (pb != null && b != null) {
                    pb.setVisibility(View.GONE);
                    b.setVisibility(View.VISIBLE);
                }
			}
		}).exec();
	}

    /**
     * Static so that any activity can show it; the analytics label carries the calling class's
     * simple name. Each call builds and shows a new dialog.
     */
    public static void createPopup(final Activity activity) {
        EasyTracker.getTracker()
                .sendEvent("Invites", "InviteAllPopup", "ShowFrom" + activity.getClass().getSimpleName(), 0L);

        final Dialog dialog = new Dialog(activity, R.style.Popup);
        dialog.setContentView(R.layout.invites_popup);
        final CheckBox fbCheckbox = (CheckBox) dialog.findViewById(R.id.ipFbCheckbox);
        final CheckBox contactsCheckbox = (CheckBox) dialog.findViewById(R.id.ipContactsCheckbox);

        TextView inviteViaSnText = (TextView) dialog.findViewById(R.id.inviteViaSn);
        // A social network equal to "fb" picks the Facebook label; any other value picks the VK
        // label.
        inviteViaSnText.setText(AuthToken.getInstance().getSocialNet().equals("fb") ? R.string.invite_via_facebook : R.string.invite_via_vk);

        dialog.findViewById(R.id.ipBtnNext).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both checkboxes can be checked, and then both invite flows run independently.
                // The first success closes the dialog, and the other checks isShowing before
                // cancelling.
                if (fbCheckbox.isChecked()) {
                    FacebookUtils.requestFriends(new ApiHandler() {

                        @Override
                        public void success(final ApiResponse response) throws NullPointerException {
                            // Parsing and sending run on the activity's UI thread, where the
                            // nested handler's toast and dialog calls then also run.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    final ArrayList<Long> ids = FacebookUsersList.parse(response).getIds();
                                    FacebookUtils.sendFacebookInvites(activity, ids, new ApiHandler() {

                                        @Override
                                        public void success(ApiResponse response) throws NullPointerException {
                                            // A null response gives no toast and no event, but the
                                            // dialog is still closed.
                                            if (response != null) {
                                                Toast.makeText(dialog.getContext(), R.string.invites_sended, Toast.LENGTH_LONG).show();
                                                EasyTracker.getTracker().sendEvent("Invites", "FacebookRequests", "Success", (long) ids.size());
                                            }
                                            if (dialog.isShowing()) {
                                                dialog.cancel();
                                            }
                                        }

                                        @Override
                                        public void fail(int codeError, ApiResponse response) throws NullPointerException {
                                            // On failure the dialog stays open, so the user can
                                            // press Next again.
                                            Toast.makeText(dialog.getContext(), R.string.invites_not_sended, Toast.LENGTH_LONG).show();
                                            EasyTracker.getTracker().sendEvent("Invites", "FacebookRequests", "Error_" + codeError, 0L);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void fail(int codeError, ApiResponse response) throws NullPointerException {
                        }
                    });
                }
                if (contactsCheckbox.isChecked()) {
                    ContactsUtils.getContactsList(activity.getContentResolver(), new ContactsUtils.ContactsHandler() {

                        @Override
                        public void onContactsObtained(ArrayList<IContactUser> contactsList) {
                            final ArrayList<Contact> contacts = new ArrayList<Contact>();
                            // Each contact is cast to Contact; an IContactUser of another class
                            // would throw ClassCastException here.
                            for (IContactUser contactUser : contactsList) {
                                contacts.add((Contact) contactUser);
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ContactsUtils.sendContactInvites(activity, contacts, new ApiHandler() {

                                        @Override
                                        public void success(ApiResponse response) throws NullPointerException {
                                            // A successful contact invite closes the dialog
                                            // without a toast, unlike the Facebook branch.
                                            if (dialog.isShowing()) {
                                                dialog.cancel();
                                            }
                                            EasyTracker.getTracker().sendEvent("Invites", "ContactsInvite", "Success", (long) contacts.size());
                                        }

                                        @Override
                                        public void fail(int codeError, ApiResponse response) throws NullPointerException {
                                            // On failure only an analytics event is sent and the
                                            // dialog stays open.
                                            EasyTracker.getTracker().sendEvent("Invites", "ContactsInvite", "Fail", 0L);
                                        }
                                    });
                                }
                            });
                        }
                    });

                }

            }
        });
        dialog.findViewById(R.id.ipCloseButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

	/**
	 * Requests a random opponent and copies its fields into a new Friend. That Friend is stored in
	 * Data under its social id, and RecordActivity is started with only that id. mDialogFind must
	 * already exist, which holds because only the find popup's random button calls this.
	 */
	private void getRandom() {
		mProgress.show();
		RandomRequest randomRequest = new RandomRequest(getApplicationContext());
		randomRequest.callback(new ApiHandler() {

			@Override
			public void success(ApiResponse response) {
				Random random = Random.parse(response);

				mFriend = new Friend();
				mFriend.id = random.id;
				mFriend.social = random.social;
				mFriend.avatar = random.avatar;
				mFriend.name = random.name;
				mFriend.locale = random.locale;

				// Stored before the activity starts, since the intent carries only the social id
				// and not the Friend itself.
				Data.set(mFriend.social, mFriend);

				Intent intent = new Intent(getApplicationContext(), RecordActivity.class);
				intent.putExtra(RecordActivity.INTENT_SOCIAL_ID, mFriend.social);
                startActivityForResult(intent, REQUEST_RECORD);

				// Both dialogs are cancelled only after the record screen has been started; on
				// failure a toast replaces that step.
				mProgress.cancel();
                mDialogFind.cancel();
			}

			@Override
			public void fail(int codeError, ApiResponse response) {
				mProgress.cancel();
				Toast.makeText(MeowActivity.this, getString(R.string.friends_not_found), Toast.LENGTH_SHORT).show();
                mDialogFind.cancel();
			}
		}).exec();
	}
	
	/**
	 * Built once and then reused, so fonts and listeners are set only on the first call.
	 */
	private void showPopupFind() {
		if (mDialogFind != null)
			mDialogFind.show();
		else {
			mDialogFind = new Dialog(this, R.style.Popup);
			mDialogFind.setContentView(R.layout.popup_find);

			TextView tvPopupTitle = (TextView)mDialogFind.findViewById(R.id.tvPopupFindTitle);
			tvPopupTitle.setTypeface(mFontGrossKunst);

			TextView tvPopupLabel = (TextView)mDialogFind.findViewById(R.id.tvPopupFindLabel);
			tvPopupLabel.setTypeface(mFontNeucha);

			Button btnPopupSocNet = (Button)mDialogFind.findViewById(R.id.btnPopupFindNet);
			btnPopupSocNet.setOnClickListener(mOnPopupFindClickListener);
			btnPopupSocNet.setTypeface(mFontGrossKunst);

			Button btnPopupRandom = (Button)mDialogFind.findViewById(R.id.btnPopupFindRandom);
			btnPopupRandom.setOnClickListener(mOnPopupFindClickListener);
			btnPopupRandom.setTypeface(mFontGrossKunst);

			mDialogFind.show();
		}		
	}
	
	// The first start is stored as the time to wait from, so the first popup waits a full timeout
	private long getLastPopupShowedTime() {
		SharedPreferences prefs = getSharedPreferences(Data.SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (!prefs.contains(LAST_POPUP_TIME)) {
			savePopupShowedTime(getCurrentTime());
		}
		// The default is never used: a missing key was written just above, and apply() makes it
		// visible at once.
		return prefs.getLong(LAST_POPUP_TIME, Calendar.getInstance().getTimeInMillis());
	}
	
	/**
	 * The same lazy pattern as the find popup: the settings dialog is built on the first call and
	 * only shown again later.
	 */
	private void showPopupSettings() {
		if (mDialogLogout != null)
			mDialogLogout.show();
		else {
			mDialogLogout = new Dialog(this, R.style.Popup);
			mDialogLogout.setContentView(R.layout.popup_settings);

			TextView tvSettingsTitle = (TextView)mDialogLogout.findViewById(R.id.tvPopupSettingsTitle);
			tvSettingsTitle.setTypeface(mFontGrossKunst);

			Button btnPopupLogout = (Button)mDialogLogout.findViewById(R.id.btnSettingsLogout);
			btnPopupLogout.setOnClickListener(mOnPopupLogoutClickListener);
			btnPopupLogout.setTypeface(mFontGrossKunst);

			mDialogLogout.show();
		}
	}
	
	Typeface mFontGrossKunst;
	Typeface mFontNeucha;

	private RelativeLayout retry;
	private TextView mLoading;

	private ProgressDialog mProgress;
	private NotificationManager mNotificationManager;

	private ViewGroup mCurrentGroup;
	private ListView mGamesList;
	private CurrentGamesAdapter mAdapter;

	private Friend mFriend;

	/**
	 * True only between a registration in onResume and the next onPause.
	 */
	boolean mUpdateReceiverRegistered = false;
	private BroadcastReceiver mGamesUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates arrive only while the activity is registered. The visibility check also
			// skips them when the activity cannot be seen, and then the notification is kept.
			if (isActivityVisible()) {
                // The notification is cancelled because the new turn is about to be shown in the
                // list.
                mNotificationManager.cancel(C2DMUtils.NOTIFICATION_ID);
                update();
            }
		}
	};

    /**
     * Each control needs a connection. Start and music both open the find popup and differ only in
     * the analytics label.
     */
    private View.OnClickListener mOnControlClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Http.isOnline(MeowActivity.this)) {
                Toast.makeText(MeowActivity.this, getString(R.string.app_internet_off), Toast.LENGTH_SHORT).show();
            } else {
                switch (v.getId()) {
                    case R.id.btnMeowStart:
                        EasyTracker.getTracker().sendEvent("Popups", "ShowPopupFind", "createGameButton", 0L);
                        showPopupFind();
                        break;
                    case R.id.btnMeowMusic:
                        EasyTracker.getTracker().sendEvent("Popups", "ShowPopupFind", "musicLogo", 0L);
                        showPopupFind();
                        break;
                    case R.id.btnMeowSettings:
                        EasyTracker.getTracker().sendEvent("Popups", "ShowPopupSettings", null, 0L);
                        showPopupSettings();
                        break;
                }
            }

        }
    };
	
	// Buttons of the find popup
	private View.OnClickListener mOnPopupFindClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            if (!Http.isOnline(MeowActivity.this)) {
                Toast.makeText(MeowActivity.this, getString(R.string.app_internet_off), Toast.LENGTH_SHORT).show();
            } else {
                switch (v.getId()) {
                    case R.id.btnPopupFindNet:
                        EasyTracker.getTracker().sendEvent("Game", "CreateNewGame", "Friends", 0L);
                        // The friends branch closes the popup itself; the random branch leaves
                        // that to getRandom's callbacks.
                        if (mDialogFind != null && mDialogFind.isShowing()) {
                            mDialogFind.cancel();
                        }
                        startActivity(new Intent(getApplicationContext(), CreateGameActivity.class));
                        break;
                    case R.id.btnPopupFindRandom:
                        EasyTracker.getTracker().sendEvent("Game", "CreateNewGame", "Random", 0L);
                        getRandom();
                        break;
                }
            }
		}
	};

	/**
	 * Logging out clears the stored session id, closes the dialog and returns to the auth screen.
	 * finish() does not stop this method, so startActivity still runs after it.
	 */
	private View.OnClickListener mOnPopupLogoutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			EasyTracker.getTracker().sendEvent("Buttons", "Logout", null, 0L);
			if (AuthToken.getInstance().getSocialNet().equals("fb")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
					}
				}).start();
			}
			App.removeSSID(getApplicationContext());
            mDialogLogout.cancel();
			finish();
			startActivity(new Intent(getApplicationContext(), AuthActivity.class));
		}
	};

    /**
     * Implemented here and given to the adapter, so that rows start their game screens through
     * this activity's startActivityForResult.
     */
    public interface OnPlayClickListener {
        public void onPlayClick(Intent intent, int code);
    }

    private Dialog mDialogFind;
    private Dialog mDialogLogout;

	/**
	 * Implemented here so that a row can refresh the whole games list while showing its own
	 * progress bar in place of its button.
	 */
	public static interface UpdateListener{
		public void update(ProgressBar pb, ImageButton b);
	}

}
