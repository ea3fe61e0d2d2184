package com.calredor.offerwall.publisher;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calredor.offerwall.common.TFCredentials;
import com.calredor.offerwall.common.TFLogger;

/**
 * Static holder for the SDK settings that the offerwall activity reads when it builds its URL.
 */
public class TFOfferwallSDK {
    public static final String SHOW_ACTIONBAR = "showActionbar";
    public static final String TITLE = "title";
    private static String mPublisherId;
    private static String mUserId;
    private static String mCountryCode;
    private static boolean mIsInitialized = false;
    private static Target mTarget;

    /**
     * Initializing sdk and getting all necessary credentials
     *
     * @param context       - current context
     * @param userId        - user id, can be empty or null if publisher don't provide this user information.
     * @param publisherId   - publisher id, can't be empty or null
     * @param initListener  - OnInitializeListener, which dispatches an event of initialization finish
     */
    public static void initialize(final Context context, String userId, String publisherId,
                                  TFCredentials.OnInitializeListener initListener) {
        // A publisher id is required. Null or empty throws before any state changes.
        if (TextUtils.isEmpty(publisherId)) {
            throw new IllegalArgumentException("Argument publisherId can not be empty or null");
        }
        mPublisherId = publisherId;
        mUserId = userId;
        // Credentials load in the background. mIsInitialized is set right away, so canShowOffers
        // can still return false until the ad id arrives.
        TFCredentials.initialize(context, mPublisherId, initListener);
        // The country code comes from the device locale and may be empty. In that case the
        // activity leaves it out of the URL.
        mCountryCode = context.getResources().getConfiguration().locale.getCountry();
        mIsInitialized = true;
    }

    /**
     * Initializing sdk and getting all necessary credentials
     * without credentials initialization callback
     *
     * @param context     - current context
     * @param userId      - user id, can be empty or null if publisher don't provide this user information.
     * @param publisherId - publisher id, can't be empty or null
     */
    public static void initialize(final Context context, String userId, String publisherId) {
        TFOfferwallSDK.initialize(context, userId, publisherId, null);
    }

    /**
     * Set targeting (age and sex) passed to the offerwall
     *
     * @param target - targeting parameters
     */
    public static void setTarget(Target target) {
        mTarget = target;
    }

    /**
     * Open offerwall activity with default preferences;
     *
     * @param context - current context
     */
    public static void showOffers(Context context) {
        TFOfferwallSDK.showOffers(context, false, null);
    }

    /**
     * Open offerwall activity with user customized preferences;
     *
     * @param context        - current context
     * @param showActionBar  - boolean value to show (or not) action bar in offerwall activity
     * @param titleActionBar - string value for title in action bar
     */
    public static void showOffers(Context context, boolean showActionBar, String titleActionBar) {
        // Does nothing beyond logging when the SDK is uninitialized or no ad id is available yet.
        if (canShowOffers()) {
            context.startActivity(getIntent(context, showActionBar, titleActionBar));
        } else {
            TFLogger.d("Sorry, but we can not show offerwall on this device.");
        }
    }

    /**
     * Check if offerwall can be shown or not
     *
     * @return boolean value
     */
    public static boolean canShowOffers() {
        // Both conditions must hold: initialize was called, and a non-empty advertising id has
        // been obtained.
        return isInitialized() && TFCredentials.isVerified();
    }

    private static Intent getIntent(Context context, boolean showActionBar, String title) {
        Intent intent = new Intent(context, TFOfferwallActivity.class);
        intent.putExtra(TFOfferwallSDK.SHOW_ACTIONBAR, showActionBar);
        intent.putExtra(TFOfferwallSDK.TITLE, title);
        return intent;
    }

    public static String getUserId() {
        return mUserId;
    }

    public static String getPublisherId() {
        return mPublisherId;
    }

    public static String getCountryCode() {
        return mCountryCode;
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    public static Target getTarget() {
        return mTarget;
    }

    /**
     * Targeting sent as the age and sex query parameters. Fields are zero by default, and isEmpty
     * treats age 0 with sex 0 as unset.
     */
    public static class Target {
        /**
         * Values used for sex. FEMALE is 0, so a target with only FEMALE and age 0 counts as empty
         * and is not sent.
         */
        public static int MALE = 1;
        public static int FEMALE = 0;

        public int age;
        public int sex;

        public Target setAge(int age) {
            this.age = age;
            return this;
        }

        public Target setSex(int sex) {
            this.sex = sex;
            return this;
        }

        public boolean isEmpty() {
            return age == 0 && sex == 0;
        }
    }

}
