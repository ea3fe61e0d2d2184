package com.calredor.meow.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class TrackedFragment extends Fragment {
}
