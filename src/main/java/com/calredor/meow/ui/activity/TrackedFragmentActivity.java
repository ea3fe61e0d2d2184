package com.calredor.meow.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that hold fragments.
 */
public class TrackedFragmentActivity extends FragmentActivity {
}
