/*
 * Counts app starts in its own preferences file and, from the fifth counted start on, shows a
 * dialog built from the caller's layout and style, with three buttons wired back to this object.
 * showIfNecessary must run before onClick, since onClick dismisses the dialog it created. Rate now
 * opens the store page for this package and stops all later prompts, Later sets the count back to
 * zero, and Never only stops prompts.
 */
package com.calredor.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.calredor.meow.R;

/**
 * Asks the player to rate the app once in LAUNCHES_UNTIL_PROMPT starts, until he rates it or
 * declines for good.
 */
public class RateDialog implements View.OnClickListener {
    private static final String PREFS = "com.calredor.framework.rate";
    private static final String LAUNCHES = "launches";
    private static final String DONT_SHOW = "dont_show";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    private final Activity mActivity;
    private final int mLayout;
    private final int mStyle;
    private final SharedPreferences mPreferences;
    private Dialog mDialog;

    public RateDialog(Activity activity, int layout, int style) {
        mActivity = activity;
        mLayout = layout;
        mStyle = style;
        mPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Counts this start and shows the dialog when the count is reached.
     */
    public void showIfNecessary() {
        // Once DONT_SHOW is set, the start is not even counted.
        if (mPreferences.getBoolean(DONT_SHOW, false)) {
            return;
        }
        // With 4 stored, this start makes 5, which meets LAUNCHES_UNTIL_PROMPT and opens the
        // dialog. If the dialog closes without a button press, the count stays at 5 or more, so
        // each later start shows it again.
        int launches = mPreferences.getInt(LAUNCHES, 0) + 1;
        mPreferences.edit().putInt(LAUNCHES, launches).apply();
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            mDialog = new Dialog(mActivity, mStyle);
            mDialog.setContentView(mLayout);
            // The layout must contain all three button ids, because each lookup result is used
            // directly.
            mDialog.findViewById(R.id.btnRateNow).setOnClickListener(this);
            mDialog.findViewById(R.id.btnRateLater).setOnClickListener(this);
            mDialog.findViewById(R.id.btnRateNever).setOnClickListener(this);
            mDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRateNow:
                mPreferences.edit().putBoolean(DONT_SHOW, true).apply();
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + mActivity.getPackageName())));
                break;
            case R.id.btnRateLater:
                // The count starts again
                mPreferences.edit().putInt(LAUNCHES, 0).apply();
                break;
            case R.id.btnRateNever:
                mPreferences.edit().putBoolean(DONT_SHOW, true).apply();
                break;
        }
        // This runs after every branch and relies on the mDialog that showIfNecessary set.
        mDialog.dismiss();
    }
}
