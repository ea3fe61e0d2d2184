package com.calredor.meow.ui.activity;

import android.app.Activity;

/**
 * Knows whether it is on screen, between onResume and onPause.
 */
public class MonitoredActivity extends Activity {
    private boolean mVisible;

    @Override
    protected void onResume() {
        super.onResume();
        // True only between onResume and onPause; false before the first onResume.
        mVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVisible = false;
    }

    public boolean isActivityVisible() {
        return mVisible;
    }
}
